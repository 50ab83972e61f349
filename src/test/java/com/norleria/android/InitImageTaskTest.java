/*
 * Runs InitImageTask directly against the server of BackendTestBase and checks the InitImageRef
 * its listener receives. One test covers a first upload of a selfie written to photo.jpeg; the
 * other covers a re-render that the server answers with 500.
 */
package com.norleria.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import pl.droidsonroids.gif.GifDrawable;

public class InitImageTaskTest extends BackendTestBase {

    @Test
    public void uploadedSelfieComesBackAsAnAnimatedPreview() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        try (FileOutputStream out = context.openFileOutput("photo.jpeg", Context.MODE_PRIVATE)) {
            out.write(Photos.selfie(480, 640));
        }
        AtomicReference<InitImageTask.InitImageRef> result = new AtomicReference<>();
        // the task holds its listener weakly, as PreviewFragment's field is held
        InitImageTask.InitImageCompleteListener listener = result::set;
        new InitImageTask(context, null, 0, 0, 0, 0, 0, 0, 0, 0, "", listener, null, null).execute(null, "style");
        // Naming listener in the condition keeps that local reachable until the result arrives, so
        // the weakly held listener is not collected first.
        waitFor(() -> result.get() != null && listener != null);

        InitImageTask.InitImageRef ref = result.get();
        assertEquals(InitImageTask.TaskResultCode.OK, ref.resCode);
        // imageUID has the form digits_digits, the form the re-render test passes as 1_1.
        assertTrue(ref.imageUID.matches("\\d+_\\d+"));
        assertEquals("male", ref.mGender);
        // Two or more frames means the preview is animated rather than a single still image.
        assertTrue(new GifDrawable(ref.mGifData).getNumberOfFrames() >= 2);
    }

    @Test
    public void aReRenderTheServerFailsIsANetworkError() throws Exception {
        // Only requests matching op=preview&id= fail.
        mBackend.answer("op=preview&id=", 500, "busy");
        AtomicReference<InitImageTask.InitImageRef> result = new AtomicReference<>();
        InitImageTask.InitImageCompleteListener listener = result::set;
        // This call passes an image id and the gender male.
        new InitImageTask(RuntimeEnvironment.getApplication(), null, 0, 1, 0, 0, 0, 0, 0, 0, "1_1", listener, null, "male").execute("male", "style");
        waitFor(() -> result.get() != null && listener != null);

        assertEquals(InitImageTask.TaskResultCode.NETWORK_ERROR, result.get().resCode);
    }
}
