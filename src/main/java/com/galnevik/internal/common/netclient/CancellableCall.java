/*
 * Wraps an OkHttp Call so that cancelling an Android CancellationSignal cancels the call, while
 * the other Call methods pass straight through. The signal holds only a weak reference back to the
 * wrapper, and a successful execute detaches the listener.
 */
package com.galnevik.internal.common.netclient;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.CancellationSignal;
import android.support.annotation.NonNull;

import java.io.IOException;
import java.lang.ref.WeakReference;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicClassMembers;

@Keep
@KeepPublicClassMembers
public final class CancellableCall implements Call {

    private final Call mCall;
    private final CancellationSignal mCancellationSignal;

    /**
     * The listener is registered here. If the signal is already cancelled, Android invokes it
     * immediately, and the call is cancelled before it executes.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public CancellableCall(@NonNull Call call, @NonNull CancellationSignal cancellationSignal) {
        mCall = call;
        mCancellationSignal = cancellationSignal;

        // Cancelling the signal cancels the wrapped call
        mCancellationSignal.setOnCancelListener(new OnCancelListener(this));
    }

    @Override
    public final Request request() {
        return mCall.request();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public final Response execute() throws IOException {
        final Response response = mCall.execute();
        // Detaching after a normal return stops a later cancel of the signal from reaching the
        // finished call; if execute throws, the listener stays.
        mCancellationSignal.setOnCancelListener(null);
        return response;
    }

    @Override
    public final void enqueue(Callback responseCallback) {
        mCall.enqueue(responseCallback);
    }

    @Override
    public final void cancel() {
        mCall.cancel();
    }

    @Override
    public final boolean isExecuted() {
        return mCall.isExecuted();
    }

    @Override
    public final boolean isCanceled() {
        return mCall.isCanceled();
    }

    /** Will cancel {@link Call} by {@link CancellationSignal} */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static final class OnCancelListener implements CancellationSignal.OnCancelListener {

        /**
         * Weak, so the signal's listener does not keep the wrapper alive; once the wrapper is
         * collected, onCancel does nothing.
         */
        private final WeakReference<CancellableCall> mCancellableCall;

        OnCancelListener(@NonNull CancellableCall cancellableCall) {
            mCancellableCall = new WeakReference<CancellableCall>(cancellableCall);
        }

        @Override
        public final void onCancel() {
            final CancellableCall cancellableCall = mCancellableCall.get();
            if (cancellableCall != null) {
                cancellableCall.cancel();
            }
        }
    }
}
