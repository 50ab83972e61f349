// Stand-in for pl.droidsonroids.gif.InputSource (android-gif-drawable), written for this project's
// callers: where GIF bytes come from.
package pl.droidsonroids.gif;

import android.content.res.AssetManager;
import android.support.annotation.NonNull;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Only file and asset sources exist here, and each reads its whole input into memory; the real
 * library also offers byte-array, stream, resource and URI sources.
 */
public abstract class InputSource {

    InputSource() {
    }

    @NonNull
    abstract byte[] read() throws IOException;

    public static final class FileSource extends InputSource {

        private final File mFile;

        public FileSource(@NonNull File file) {
            mFile = file;
        }

        @NonNull
        @Override
        byte[] read() throws IOException {
            return FileUtils.readFileToByteArray(mFile);
        }
    }

    static final class AssetSource extends InputSource {

        private final AssetManager mAssetManager;
        private final String mAssetName;

        AssetSource(@NonNull AssetManager assetManager, @NonNull String assetName) {
            mAssetManager = assetManager;
            mAssetName = assetName;
        }

        @NonNull
        @Override
        byte[] read() throws IOException {
            try (InputStream in = mAssetManager.open(mAssetName)) {
                return IOUtils.toByteArray(in);
            }
        }
    }
}
