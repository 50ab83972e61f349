// Stand-in for com.github.hiteshsondhi88.libffmpeg.FFmpeg (FFmpeg-Android-Java), written for this
// project's callers: runs the host's ffmpeg executable instead of a bundled Android binary.
package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FFmpeg {

    private static FFmpeg sInstance;

    private final Context mContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private boolean mRunning;

    private FFmpeg(@NonNull Context context) {
        // Kept as given: the Application may call this before its base context is attached.
        mContext = context;
    }

    public static synchronized FFmpeg getInstance(@NonNull Context context) {
        if (sInstance == null) {
            sInstance = new FFmpeg(context);
        }
        return sInstance;
    }

    /**
     * Runs "ffmpeg" with these arguments on a worker thread (working directory: the app's files
     * dir, stdin closed) and reports to the handler on the main thread.
     */
    public void execute(@NonNull String[] cmd, @NonNull final FFmpegExecuteResponseHandler handler)
            throws FFmpegCommandAlreadyRunningException {
        synchronized (this) {
            if (mRunning) {
                throw new FFmpegCommandAlreadyRunningException("FFmpeg command is already running");
            }
            mRunning = true;
        }
        final File workingDir = mContext.getFilesDir();
        final List<String> command = new ArrayList<>();
        command.add("ffmpeg");
        // An empty cmd array is not rejected in this stub: the bare "ffmpeg" still runs, and its
        // nonzero exit reaches the handler through onFailure, whereas the library's execute throws
        // IllegalArgumentException for an empty command.
        command.addAll(Arrays.asList(cmd));
        post(new Runnable() {
            @Override
            public void run() {
                handler.onStart();
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                runCommand(command, workingDir, handler);
            }
        }, "ffmpeg").start();
    }

    private void runCommand(List<String> command, File workingDir, final FFmpegExecuteResponseHandler handler) {
        final StringBuilder output = new StringBuilder();
        boolean success;
        try {
            final Process process = new ProcessBuilder(command)
                    .directory(workingDir)
                    .redirectErrorStream(true)
                    .start();
            // Closed stdin: ffmpeg never waits for an answer (for example to "Overwrite? [y/N]").
            process.getOutputStream().close();
            final BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (output.length() > 0) {
                        output.append('\n');
                    }
                    output.append(line);
                    final String progress = line;
                    post(new Runnable() {
                        @Override
                        public void run() {
                            handler.onProgress(progress);
                        }
                    });
                }
            } finally {
                reader.close();
            }
            success = process.waitFor() == 0;
        } catch (IOException e) {
            output.append(e.toString());
            success = false;
        } catch (InterruptedException e) {
            output.append(e.toString());
            success = false;
        }
        synchronized (this) {
            mRunning = false;
        }
        final boolean succeeded = success;
        final String message = output.toString();
        post(new Runnable() {
            @Override
            public void run() {
                if (succeeded) {
                    handler.onSuccess(message);
                } else {
                    handler.onFailure(message);
                }
                handler.onFinish();
            }
        });
    }

    private void post(Runnable runnable) {
        mMainHandler.post(runnable);
    }
}
