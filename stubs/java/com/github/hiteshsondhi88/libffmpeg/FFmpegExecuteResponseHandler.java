// Stand-in for com.github.hiteshsondhi88.libffmpeg.FFmpegExecuteResponseHandler
// (FFmpeg-Android-Java), written for this project's callers.
package com.github.hiteshsondhi88.libffmpeg;

/** Callbacks of one FFmpeg.execute run, all on the main thread, in this order: onStart, any
 * number of onProgress (one per output line), onSuccess or onFailure, onFinish. */
public interface FFmpegExecuteResponseHandler {

    void onStart();

    /** One line of ffmpeg's output. */
    void onProgress(String message);

    /** ffmpeg exited with 0; the message is its whole output. */
    void onSuccess(String message);

    /** ffmpeg failed or could not start; the message is its output or the start error. */
    void onFailure(String message);

    void onFinish();
}
