// Stand-in for com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException
// (FFmpeg-Android-Java), written for this project's callers.
package com.github.hiteshsondhi88.libffmpeg.exceptions;

/** Thrown by FFmpeg.execute while an earlier command is still running. */
public class FFmpegCommandAlreadyRunningException extends Exception {

    public FFmpegCommandAlreadyRunningException(String message) {
        super(message);
    }
}
