package com.galnevik.internal.common;

public final class R {

    @SuppressWarnings("unused")
    public static final class styleable {

        /**
         * Attributes that can be used with a LoadingImageView.
         */
        public static final int[] LoadingImageView = {
                0x7f010109, 0x7f01010a, 0x7f01010b
        };
        /**
         * <p>This symbol is the offset where the {@link com.galnevik.internal.common.R.attr#imageAspectRatioAdjust}
         * attribute's value can be found in the {@link #LoadingImageView} array.
         */
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
        /**
         * <p>This symbol is the offset where the {@link com.galnevik.internal.common.R.attr#imageAspectRatio}
         * attribute's value can be found in the {@link #LoadingImageView} array.
         */
        public static final int LoadingImageView_imageAspectRatio = 1;
        /**
         * <p>This symbol is the offset where the {@link com.galnevik.internal.common.R.attr#circleCrop}
         * attribute's value can be found in the {@link #LoadingImageView} array.
         */
        public static final int LoadingImageView_circleCrop = 2;


        /**
         * Attributes that can be used with a RecyclerView.
         *
         * @see #RecyclerView_android_orientation
         * @see #RecyclerView_android_descendantFocusability
         * @see #RecyclerView_layoutManager
         * @see #RecyclerView_spanCount
         * @see #RecyclerView_reverseLayout
         * @see #RecyclerView_stackFromEnd
         */
        public static final int[] RecyclerView = {
                0x010100c4, 0x010100f1, 0x7f010126, 0x7f010127,
                0x7f010128, 0x7f010129
        };
        /**
         * <p>This symbol is the offset where the {@link android.R.attr#orientation}
         * attribute's value can be found in the {@link #RecyclerView} array.
         *
         * @attr name android:orientation
         */
        public static final int RecyclerView_android_orientation = 0;
        /**
         * <p>This symbol is the offset where the {@link android.R.attr#descendantFocusability}
         * attribute's value can be found in the {@link #RecyclerView} array.
         *
         * @attr name android:descendantFocusability
         */
        public static final int RecyclerView_android_descendantFocusability = 1;
        /**
         * <p>This symbol is the offset where the {@link com.galnevik.internal.common.R.attr#layoutManager}
         * attribute's value can be found in the {@link #RecyclerView} array.
         */
        public static final int RecyclerView_layoutManager = 2;
        /**
         * <p>This symbol is the offset where the {@link com.galnevik.internal.common.R.attr#spanCount}
         * attribute's value can be found in the {@link #RecyclerView} array.
         */
        public static final int RecyclerView_spanCount = 3;
        /**
         * <p>This symbol is the offset where the {@link com.galnevik.internal.common.R.attr#reverseLayout}
         * attribute's value can be found in the {@link #RecyclerView} array.
         */
        public static final int RecyclerView_reverseLayout = 4;
        /**
         * <p>This symbol is the offset where the {@link com.galnevik.internal.common.R.attr#stackFromEnd}
         * attribute's value can be found in the {@link #RecyclerView} array.
         */
        public static final int RecyclerView_stackFromEnd = 5;


        /**
         * Attributes that can be used with a SignInButton.
         *
         * @see #SignInButton_buttonSize
         * @see #SignInButton_colorScheme
         * @see #SignInButton_scopeUris
         */
        public static final int[] SignInButton = {
                0x7f010143, 0x7f010144, 0x7f010145
        };
        /**
         * <p>This symbol is the offset where the {@link com.galnevik.internal.common.R.attr#buttonSize}
         * attribute's value can be found in the {@link #SignInButton} array.
         */
        public static final int SignInButton_buttonSize = 0;
        /**
         * <p>This symbol is the offset where the {@link com.galnevik.internal.common.R.attr#colorScheme}
         * attribute's value can be found in the {@link #SignInButton} array.
         */
        public static final int SignInButton_colorScheme = 1;
        /**
         * <p>This symbol is the offset where the {@link com.galnevik.internal.common.R.attr#scopeUris}
         * attribute's value can be found in the {@link #SignInButton} array.
         */
        public static final int SignInButton_scopeUris = 2;


    }

    public static final class string {
        public static final int app_name = 0x7f090040;

        public static final int common_google_play_services_enable_button = 0x7f090024;
        public static final int common_google_play_services_enable_text = 0x7f090025;
        public static final int common_google_play_services_enable_title = 0x7f090026;
        public static final int common_google_play_services_install_button = 0x7f090027;
        public static final int common_google_play_services_install_text = 0x7f090028;
        public static final int common_google_play_services_install_title = 0x7f090029;
        public static final int common_google_play_services_notification_ticker = 0x7f09002a;
        public static final int common_google_play_services_unknown_issue = 0x7f09002b;
        public static final int common_google_play_services_unsupported_text = 0x7f09002c;
        public static final int common_google_play_services_update_button = 0x7f09002d;
        public static final int common_google_play_services_update_text = 0x7f09002e;
        public static final int common_google_play_services_update_title = 0x7f09002f;
        public static final int common_google_play_services_updating_text = 0x7f090030;
        public static final int common_google_play_services_wear_update_text = 0x7f090031;
        public static final int common_open_on_phone = 0x7f090032;

        public static final int common_signin_button_text = 0x7f090033;
        public static final int common_signin_button_text_long = 0x7f090034;


    }

    public static final class integer {
        public static final int google_play_services_version = 0x7f0b000b;
    }

    public static final class id {
        public static final int adjust_height = 0x7f10004e;
        public static final int adjust_width = 0x7f10004f;
        public static final int auto = 0x7f10002f;
        public static final int dark = 0x7f100058;
        public static final int icon_only = 0x7f100055;
        public static final int item_touch_helper_previous_elevation = 0x7f10000a;

        public static final int light = 0x7f100059;
        public static final int none = 0x7f10001e;

        public static final int standard = 0x7f100056;
        public static final int wide = 0x7f100057;
    }

    public static final class dimen {
        public static final int item_touch_helper_max_drag_scroll_per_frame = 0x7f0a00c7;
        public static final int item_touch_helper_swipe_escape_max_velocity = 0x7f0a00c8;
        public static final int item_touch_helper_swipe_escape_velocity = 0x7f0a00c9;
    }

    public static final class drawable {
        public static final int common_full_open_on_phone = 0x7f02008c;
        public static final int common_google_signin_btn_icon_dark = 0x7f02008d;
        public static final int common_google_signin_btn_icon_dark_disabled = 0x7f02008e;
        public static final int common_google_signin_btn_icon_dark_focused = 0x7f02008f;
        public static final int common_google_signin_btn_icon_dark_normal = 0x7f020090;
        public static final int common_google_signin_btn_icon_dark_pressed = 0x7f020091;
        public static final int common_google_signin_btn_icon_light = 0x7f020092;
        public static final int common_google_signin_btn_icon_light_disabled = 0x7f020093;
        public static final int common_google_signin_btn_icon_light_focused = 0x7f020094;
        public static final int common_google_signin_btn_icon_light_normal = 0x7f020095;
        public static final int common_google_signin_btn_icon_light_pressed = 0x7f020096;
        public static final int common_google_signin_btn_text_dark = 0x7f020097;
        public static final int common_google_signin_btn_text_dark_disabled = 0x7f020098;
        public static final int common_google_signin_btn_text_dark_focused = 0x7f020099;
        public static final int common_google_signin_btn_text_dark_normal = 0x7f02009a;
        public static final int common_google_signin_btn_text_dark_pressed = 0x7f02009b;
        public static final int common_google_signin_btn_text_light = 0x7f02009c;
        public static final int common_google_signin_btn_text_light_disabled = 0x7f02009d;
        public static final int common_google_signin_btn_text_light_focused = 0x7f02009e;
        public static final int common_google_signin_btn_text_light_normal = 0x7f02009f;
        public static final int common_google_signin_btn_text_light_pressed = 0x7f0200a0;


    }

    public static final class color {

        public static final int common_google_signin_btn_text_dark = 0x7f0e0097;
        public static final int common_google_signin_btn_text_dark_default = 0x7f0e0030;
        public static final int common_google_signin_btn_text_dark_disabled = 0x7f0e0031;
        public static final int common_google_signin_btn_text_dark_focused = 0x7f0e0032;
        public static final int common_google_signin_btn_text_dark_pressed = 0x7f0e0033;
        public static final int common_google_signin_btn_text_light = 0x7f0e0098;
        public static final int common_google_signin_btn_text_light_default = 0x7f0e0034;
        public static final int common_google_signin_btn_text_light_disabled = 0x7f0e0035;
        public static final int common_google_signin_btn_text_light_focused = 0x7f0e0036;
        public static final int common_google_signin_btn_text_light_pressed = 0x7f0e0037;

    }

    public static final class attr {
        public static final int buttonSize = 0x7f010143;
        public static final int circleCrop = 0x7f01010b;
        public static final int colorScheme = 0x7f010144;
        public static final int imageAspectRatio = 0x7f01010a;
        public static final int imageAspectRatioAdjust = 0x7f010109;
        public static final int layoutManager = 0x7f010126;
        public static final int reverseLayout = 0x7f010128;
        public static final int scopeUris = 0x7f010145;
        public static final int spanCount = 0x7f010127;
        public static final int stackFromEnd = 0x7f010129;

    }
}
