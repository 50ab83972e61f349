/*
 * Inflates the keyboard layout once in onCreate, returns that same view as the input view, and
 * feeds it the window token and the current editor's package name. The token arrives through a
 * custom InputMethodImpl whose attachToken calls back into the service. The editor package is set
 * in onStartInput and cleared in onFinishInput. Both values pass through invalidate helpers that
 * act only while the view exists, so the view gets the token whether it arrives before or after
 * inflation.
 */
package com.norleria.android.keyboard;

import android.inputmethodservice.AbstractInputMethodService;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import com.norleria.android.R;

import java.lang.ref.WeakReference;

public final class InputMethodService extends android.inputmethodservice.InputMethodService  {
    @NonNull
    private final InputMethodInterface mInputMethodInterface = new InputMethodInterface(this);
    @Nullable
    private KeyboardView mKeyBoardView = null;
    @Nullable
    private IBinder mToken = null;
    @Nullable
    private String mEditorPackageName = null;

    public InputMethodService() {
        super();
    }

    @Override
    public final void onCreate() {
        super.onCreate();

        mKeyBoardView = (KeyboardView) View.inflate(getApplicationContext(), R.layout.custom_kb, null);

        // Pushes a token that arrived before inflation; without this the view keeps a null token
        // and its next button does nothing.
        invalidateTokenAndKeyboard();
    }

    @Override
    public final void onDestroy() {
        mKeyBoardView.close();
        // Cleared so later invalidate calls skip the closed view.
        mKeyBoardView = null;
        super.onDestroy();
    }

    private void attachToken(@Nullable final IBinder token) {
        mToken = token;
        invalidateTokenAndKeyboard();
    }

    private void invalidateTokenAndKeyboard() {
        if (mToken != null && mKeyBoardView != null) {
            mKeyBoardView.attachToken(mToken);
        }
    }

    @Override
    public final void onStartInput(final EditorInfo attribute, final boolean restarting) {
        super.onStartInput(attribute, restarting);

        // The view uses this package as the target of its share intents.
        mEditorPackageName = attribute.packageName;

        invalidateEditorAndKeyboard();

        // Runs on every input start, rebuilding the grid from the current screen width and the
        // files on disk.
        mKeyBoardView.init();

    }

    @Override
    public final void onFinishInput() {
        mEditorPackageName = null;
        invalidateEditorAndKeyboard();
        super.onFinishInput();
    }

    private void invalidateEditorAndKeyboard() {
        if (mKeyBoardView != null) {
            mKeyBoardView.setEditorPackageName(mEditorPackageName);
        }
    }

    @Override
    public final View onCreateInputView() {
        // Always the single view inflated in onCreate, not a new one.
        return mKeyBoardView;
    }

    @Override
    public final AbstractInputMethodService.AbstractInputMethodImpl onCreateInputMethodInterface() {
        return mInputMethodInterface;
    }

    private final class InputMethodInterface extends android.inputmethodservice.InputMethodService.InputMethodImpl {
        @NonNull
        private final WeakReference<InputMethodService> mInputMethodService;

        InputMethodInterface(@NonNull final InputMethodService inputMethodService) {
            super();
            // Held weakly so this binder-facing object does not keep the service alive; once the
            // service is collected, only the superclass sees new tokens.
            mInputMethodService = new WeakReference<>(inputMethodService);
        }

        @Override
        public final void attachToken(@Nullable final IBinder token) {
            // The superclass call keeps the framework's own token handling; the service update is
            // extra.
            super.attachToken(token);

            final InputMethodService inputMethodService = mInputMethodService.get();
            if (inputMethodService == null) {
                return;
            }
            inputMethodService.attachToken(token);
        }
    }
}
