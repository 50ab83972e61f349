/*
 * Encodes a string for URLs in a given charset. It first reflectively invokes an encoder found
 * when the class loads, and uses java.net.URLEncoder when that encoder is unavailable or its call
 * fails.
 */
package com.galnevik.internal.common;

import android.support.annotation.NonNull;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

@Keep
@KeepPublicProtectedClassMembers
public final class URLEncoder {
    private static final Class<?> URL_ENCODER_CLASS = java.net.URLEncoder.class;
    private static final String URI_CODEC_CLASS_NAME = "libcore.net.UriCodec";
    private static final String URI_CODEC_FIELD_NAME = "ENCODER";
    private static final String URI_CODEC_METHOD_NAME = "encode";
    private static final Class<?>[] URI_CODEC_METHOD_PARAMS = {String.class, Charset.class};

    /**
     * Looked up once at class load time; encode checks both lookups for null before using them.
     */
    private static final Method ENCODE_METHOD = Reflection.getMethodForClass(
            URI_CODEC_CLASS_NAME,
            URI_CODEC_METHOD_NAME,
            URI_CODEC_METHOD_PARAMS);

    private static final Object ENCODER = Reflection.getStaticFieldOfClass(
            URL_ENCODER_CLASS,
            URI_CODEC_FIELD_NAME);

    public static String encode(@NonNull String s, @NonNull Charset enc) {
        if (ENCODER != null && ENCODE_METHOD != null) {
            try {
                // Any reflective failure drops through to the standard encoder instead of
                // propagating.
                return (String)ENCODE_METHOD.invoke(ENCODER, s, enc);
            } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                // Do nothing
            }
        }

        // Fall back to the standard encoder
        String value = null;
        try {
            // The charset is passed by name; if the standard encoder rejects it, encode returns
            // null.
            value = java.net.URLEncoder.encode(s, enc.name());
        } catch (UnsupportedEncodingException e) {
            // Do nothing
        }

        return value;
    }
}
