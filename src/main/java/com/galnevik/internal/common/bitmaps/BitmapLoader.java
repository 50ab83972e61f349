/*
 * Opens image streams for Universal Image Loader from network, content and file uris, wrapping
 * them in the project's stream classes.
 */
package com.galnevik.internal.common.bitmaps;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.galnevik.internal.common.java.BufferedSourceInputStream;
import com.galnevik.internal.common.java.ResponseInputStream;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

@Keep
@KeepPublicProtectedClassMembers
public final class BitmapLoader extends BaseImageDownloader {

    public BitmapLoader(Context context) {
        super(context);
    }

    public BitmapLoader(Context context, int connectTimeout, int readTimeout) {
        super(context, connectTimeout, readTimeout);
    }

    @Override
    protected InputStream getStreamFromNetwork(String imageUri, Object extra) throws IOException {
        // An absent or non-Integer extra, or Integer 0, passes true to fromUrl; any other Integer
        // passes false.
        return ResponseInputStream.fromUrl(imageUri, !(extra instanceof Integer) || (Integer) extra == 0);
    }

    @Override
    protected final InputStream getStreamFromContent(String imageUri, Object extra) throws FileNotFoundException {
        Uri uri = Uri.parse(imageUri);
        ContentResolver res = context.getContentResolver();
        // Opens the content uri through the context's ContentResolver; a missing item surfaces as
        // FileNotFoundException.
        return BufferedSourceInputStream.fromStream(res.openInputStream(uri));
    }

    @Override
    protected final InputStream getStreamFromFile(String imageUri, Object extra) throws IOException {
        // Strips the file scheme prefix to get the path.
        return BufferedSourceInputStream.fromFile(new File(ImageDownloader.Scheme.FILE.crop(imageUri)));
    }

}
