package com.norleria.android;

/**
 * Told which feature icon was picked in a StylesToolBarAdapter row: the icon id and the row type
 * ("hair", "glasses", "beard", "haircolor", "skincolor", "eyescolor", "gender").
 */
interface IStyleSelectListener {
    void onStyleSelect(long id, String type);
}
