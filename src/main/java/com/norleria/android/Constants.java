/*
 * Holds shared string constants and analytics helpers. SHARE_APPS_LIST fixes the package names of
 * messaging and social apps in one order, and the nested Analytics class turns category, action
 * and label strings into events sent through MyApplication.sendEvent. Neither class can be
 * instantiated.
 */
package com.norleria.android;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.galnevik.internal.common.Objects;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class Constants {
    /**
     * The list reads constants declared below it; this works because they are compile-time
     * constant strings inlined by the compiler, so none is still null here. The list is
     * unmodifiable and keeps the order shown.
     */
    public static final List<String> SHARE_APPS_LIST = Collections.unmodifiableList(Arrays.asList(Constants.SHARE_APP_MESSENGER,
	    Constants.SHARE_APP_FACEBOOK,
	    Constants.SHARE_APP_WHATSAPP,
	    Constants.SHARE_APP_VIBER,
	    Constants.SHARE_APP_SKYPE,
	    Constants.SHARE_APP_INSTAGRAM,
	    Constants.SHARE_APP_WECHAT,
	    Constants.SHARE_APP_VKONTAKTE,
	    Constants.SHARE_APP_TELEGRAM));

    public static final String SHARE_APP_MESSENGER = "com.facebook.orca";
    public static final String SHARE_APP_FACEBOOK = "com.facebook.katana";
    public static final String SHARE_APP_WHATSAPP = "com.whatsapp";
    public static final String SHARE_APP_VIBER = "com.viber.voip";
    public static final String SHARE_APP_SKYPE = "com.skype.raider";
    public static final String SHARE_APP_INSTAGRAM = "com.instagram.android";
    public static final String SHARE_APP_WECHAT = "com.tencent.mm";
    public static final String SHARE_APP_VKONTAKTE = "com.vkontakte.android";
    public static final String SHARE_APP_TELEGRAM = "org.telegram.messenger";
    public static final String GOOGLE_ANALYTICS_ID = "UA-00000000-0";
    private static final String TAG = "Constants";

    /**
     * Throws even when invoked through reflection, so no instance can ever exist.
     */
    private Constants() {
	throw new AssertionError();
    }

    /**
     * Category strings are private, so events reach those categories only through the helpers
     * below; the public action and label strings are for callers to pass in, e.g. logMake(app,
     * ACTION_SELECT_HAIR, 2).
     */
    public static final class Analytics {

	/**
	 * Format for the share action: logShare with styleId "7" and smileId "12" sends action
	 * "Style_7" with label "ID_12".
	 */
	private static final String ACTION_SMILE_STYLE = "Style_%s";
	private static final String CATEGORY_SMILE = "Smile";

	private static final String CATEGORY_FBSPEC = "FbSpecial";
	public static final String ACTION_FB_LIKE = "FbLike";

	private static final String CATEGORY_SHARE = "Share";
	public static final String ACTION_CAMERA_UPLOAD = "MakePhoto";
	public static final String ACTION_GALLERY_UPLOAD = "GalleryUpload";
	public static final String ACTION_SELECT_STYLE = "SelectStyle";
	public static final String ACTION_SHARE_URL = "SendURL";
	public static final String ACTION_RATE_APP = "Rate";
	public static final String ACTION_FIRST_OPEN = "FirstOpen";

	private static final String CATEGORY_SOCIAL = "Social";
	public static final String LABEL_OK = "ok";
	public static final String LABEL_CANCEL = "cancel";
	public static final String LABEL_SUCCESS = "success";
	public static final String LABEL_FAIL = "fail";
	public static final String LABEL_SAVE = "save";

	private static final String CATEGORY_MAKE = "MakeCollection";
	public static final String ACTION_MAKE_COLLECTION = "MakeCollection";
	public static final String ACTION_SELECT_GENDER = "Change-gender";
	public static final String ACTION_SELECT_SKIN_COLOR = "Change-skincolor";
	public static final String ACTION_SELECT_HAIR_COLOR = "Change-haircolor";
	public static final String ACTION_SELECT_HAIR = "Change-hair";
	public static final String ACTION_SELECT_EYES_COLOR = "Change-eyescolor";
	public static final String ACTION_SELECT_GLASSES = "Change-glasses";
	public static final String ACTION_SELECT_BEARD = "Change-beard";

	public static final String ACTION_SHARE_FROM_FB = "ShareFromFb";
	private static final String CATEGORY_COLLECTIONS = "Collections";
	private static final String ACTION_CREATE = "create";
	private static final String ACTION_SELECT = "select";

	private static final String CATEGORY_KEYBOARD = "Keyboard";
	private static final String ACTION_KEYBOARD_ON = "On";

	private Analytics() {
	    throw new AssertionError();
	}

	/**
	 * Both collection helpers use category "Collections" and differ only in the action, "select"
	 * or "create".
	 */
	public static void logCollectionsSelect(@NonNull MyApplication application, @NonNull String value) {
	    application.sendEvent(CATEGORY_COLLECTIONS, ACTION_SELECT, value);
	}

	public static void logCollectionsCreate(@NonNull MyApplication application, @NonNull String value) {
	    application.sendEvent(CATEGORY_COLLECTIONS, ACTION_CREATE, value);
	}

	/**
	 * Accepts any object and converts it to the label with Objects.toString.
	 */
	public static void logMake(@NonNull MyApplication application, @NonNull String action, @NonNull Object value) {
	    application.sendEvent(CATEGORY_MAKE, action, Objects.toString(value));
	}

	public static void logShare(@NonNull MyApplication application, String styleId, String smileId) {
	    application.sendEvent(CATEGORY_SMILE, String.format(Locale.US, ACTION_SMILE_STYLE, styleId), "ID_" + smileId);
	}

	/**
	 * The action is always the literal "Appname" and the label is the package name, e.g. one of
	 * the SHARE_APP_* values.
	 */
	public static void logShareApp(@NonNull MyApplication application, String packageName) {
	    application.sendEvent(Analytics.CATEGORY_SHARE, "Appname", packageName);
	}

	/**
	 * A null value is passed on as a null label rather than being converted.
	 */
	public static void logSocial(@NonNull MyApplication application, @NonNull String action, @Nullable Object value) {
	    application.sendEvent(CATEGORY_SOCIAL, action, value != null ? Objects.toString(value) : null);
	}

	/**
	 * Sends no label, only category "Keyboard" and action "On".
	 */
	public static void logKeyboard(@NonNull MyApplication application) {
	    application.sendEvent(CATEGORY_KEYBOARD, ACTION_KEYBOARD_ON, null);
	}

	/**
	 * Action and value are passed through unchanged and may both be null.
	 */
	public static void logFbSpecial(@NonNull MyApplication application, @Nullable String action, @Nullable String value) {
	    application.sendEvent(CATEGORY_FBSPEC, action, value);
	}
    }
}
