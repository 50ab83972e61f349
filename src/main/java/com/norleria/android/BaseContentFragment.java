/*
 * Abstract base for content fragments that gives typed access to the application object and an
 * empty back-press hook for subclasses.
 */
package com.norleria.android;

import android.os.Bundle;

import com.galnevik.internal.baseui.BaseFragment;

public abstract class BaseContentFragment extends BaseFragment {

    static final String COLLECTIONS_DIR_NAME = "smiles_collections";

    protected final MyApplication getApplication(){
        // Only valid while attached, since getActivity() returns null after detach.
        return (MyApplication) getActivity().getApplication();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast throws ClassCastException unless the host activity is a MainActivity.
        MainActivity activity = (MainActivity) getActivity();
    }

    protected void onBackPressed(){
    }
}
