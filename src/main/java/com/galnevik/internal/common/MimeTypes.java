package com.galnevik.internal.common;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

@Keep
@KeepPublicProtectedClassMembers
public final class MimeTypes {

    private static final String WILDCARD = "*";

    private static final String APPLICATION = "application";
    private static final String AUDIO       = "audio";
    private static final String EXAMPLE     = "example";
    private static final String IMAGE       = "image";
    private static final String MESSAGE     = "message";
    private static final String MODEL       = "model";
    private static final String MULTIPART   = "multipart";
    private static final String TEXT        = "text";
    private static final String VIDEO       = "video";

    /**
     * Because these values come from a method call, they are not compile-time constants. Other
     * classes read them at run time rather than inlining them.
     */
    public static final
    String ANY             = createMimeTypeConstant(WILDCARD, WILDCARD);

    public static final
    String ANY_APPLICATION = createMimeTypeConstant(APPLICATION, WILDCARD);

    public static final
    String ANY_AUDIO       = createMimeTypeConstant(AUDIO, WILDCARD);

    public static final
    String ANY_EXAMPLE    = createMimeTypeConstant(EXAMPLE, WILDCARD);

    public static final
    String ANY_IMAGE       = createMimeTypeConstant(IMAGE, WILDCARD);

    public static final
    String ANY_MESSAGE     = createMimeTypeConstant(MESSAGE, WILDCARD);

    public static final
    String ANY_MODEL       = createMimeTypeConstant(MODEL, WILDCARD);

    public static final
    String ANY_MULTIPART   = createMimeTypeConstant(MULTIPART, WILDCARD);

    public static final
    String ANY_TEXT        = createMimeTypeConstant(TEXT, WILDCARD);

    public static final
    String ANY_VIDEO       = createMimeTypeConstant(VIDEO, WILDCARD);

    public static final
    String APPLICATION_ZIP = createMimeTypeConstant(APPLICATION, "zip");

    public static final
    String APPLICATION_JSON = createMimeTypeConstant(APPLICATION, "json");

    public static final
    String AUDIO_MP4       = createMimeTypeConstant(AUDIO, "mp4");

    public static final
    String AUDIO_MPEG      = createMimeTypeConstant(AUDIO, "mpeg");

    public static final
    String AUDIO_OGG       = createMimeTypeConstant(AUDIO, "ogg");

    public static final
    String AUDIO_WEBM      = createMimeTypeConstant(AUDIO, "webm");

    public static final
    String IMAGE_CRW       = createMimeTypeConstant(IMAGE, "x-canon-crw");

    public static final
    String IMAGE_BMP       = createMimeTypeConstant(IMAGE, "bmp");

    public static final
    String IMAGE_GIF       = createMimeTypeConstant(IMAGE, "gif");

    public static final
    String IMAGE_ICO       = createMimeTypeConstant(IMAGE, "vnd.microsoft.icon");

    public static final
    String IMAGE_JPEG      = createMimeTypeConstant(IMAGE, "jpeg");

    public static final
    String IMAGE_PNG       = createMimeTypeConstant(IMAGE, "png");

    public static final
    String TEXT_PLAIN      = createMimeTypeConstant(TEXT, "plain");

    public static final
    String MULTIPART_FORM_DATA = createMimeTypeConstant(MULTIPART, "form-data");

    /**
     * Throwing here blocks instantiation even through reflection, which could bypass the private
     * access.
     */
    private MimeTypes() {
        throw new AssertionError();
    }

    /**
     * Joins with a single slash and does no validation or case change; for example IMAGE and "png"
     * give "image/png".
     */
    private static String createMimeTypeConstant(final String mimeType, final String mimeSubType) {
        return mimeType + "/" + mimeSubType;
    }
}
