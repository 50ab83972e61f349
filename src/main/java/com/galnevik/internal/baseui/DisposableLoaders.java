/*
 * Runs one-shot background jobs through the support LoaderManager and hands a Bundle result, plus
 * any progress Bundles, to a Callbacks object. load() stores the BundleLoader subclass in the
 * arguments and calls initLoader. onCreateLoader then builds that class by reflection and records
 * its arguments in mActiveLoaders. When a load finishes, the result is copied, the loader is
 * destroyed and unrecorded, and the callback fires. Progress travels from loader to owner as
 * LocalBroadcastManager intents tagged with the loader id, caught by a receiver registered in the
 * constructor and unregistered in onDestroy. mActiveLoaders is saved with instance state so
 * onRestoreInstanceState can re-init loaders that had not finished.
 */
package com.galnevik.internal.baseui;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.OperationCanceledException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.galnevik.internal.common.Destroyable;
import com.galnevik.internal.common.Utils;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.util.Locale;

import proguard.annotation.Keep;
import proguard.annotation.KeepName;
import proguard.annotation.KeepPublicImplementations;
import proguard.annotation.KeepPublicProtectedClassMembers;

/**
 * Простой лоадер init/loadFinished/loadProgress/reset
 * Нет кэша
 * Прогресс через LocalBroadcast
 */
@Keep
@KeepPublicProtectedClassMembers
public final class DisposableLoaders implements Destroyable {

    /**
     * Fixed locale for formatting log messages, so log text does not change with the device
     * locale.
     */
    private static final Locale LOC = Locale.ENGLISH;
    private static final String TAG = "Disposable Loader";
    /**
     * Lowest Log priority that is written; static, so it is shared by every instance. The default
     * INFO suppresses verbose and debug output.
     */
    private static int sLogLevel = Log.INFO;

    private static final String BUNDLE_LOADER_CLASS = "loader_class";
    /**
     * The progress action, category and loader-id extra must match between
     * BundleLoader.sendProgress and the filter registered in the constructor, or progress is never
     * received.
     */
    private static final String CATEGORY_LOADER = Utils.wrapAction("DISPOSABLE_LOADER");
    private static final String ACTION_ON_PROGRESS = Utils.wrapAction("ON_PROGRESS");
    private static final String EXTRA_LOADER_ID = Utils.wrapExtra("LOADER_ID");

    /**
     * Id reported to onLoadProgress when a progress intent carries no loader id.
     */
    private static final int DEFAULT_LOADER_ID = 0;
    private static final String STATE_ACTIVE_LOADERS = "active_loaders";

    /**
     * onLoadProgress can fire any number of times per load, while onLoadFinished is followed by
     * destroying the loader. Both arrive on the main thread, through LocalBroadcastManager and
     * LoaderManager respectively.
     */
    @Keep
    @KeepPublicProtectedClassMembers
    public interface Callbacks {
        void onLoadProgress(int id, Bundle progress);

        void onLoadFinished(int loaderId, Bundle data);
    }

    /**
     * Only the context is required. Without a LoaderManager, load() does nothing, and without
     * callbacks, results and progress are logged as missing and dropped.
     */
    @Keep
    @KeepPublicProtectedClassMembers
    public static final class Builder {
        private final Context mContext;
        private LoaderManager mLoaderManager;
        private Callbacks mCallbacks;

        private Builder(@NonNull Context context) {
            mContext = context;
        }

        public Builder withLoaderManager(LoaderManager loaderManager) {
            mLoaderManager = loaderManager;
            return this;
        }

        public Builder withCallbacks(Callbacks callbacks) {
            mCallbacks = callbacks;
            return this;
        }

        @NonNull
        final Context getContext() {
            return mContext;
        }

        @Nullable
        final LoaderManager getLoaderManager() {
            return mLoaderManager;
        }

        @Nullable
        final Callbacks getCallbacks() {
            return mCallbacks;
        }

        public final DisposableLoaders build() {
            return new DisposableLoaders(this);
        }
    }

    /**
     * Subclasses need a public (Context, Bundle) constructor, because DisposableLoaders creates
     * them via getConstructor. The last result is cached in mData, and any bundle that is replaced
     * or discarded is emptied in place.
     */
    @KeepName
    @KeepPublicImplementations
    public static abstract class BundleLoader extends AsyncTaskLoader<Bundle> {

        /**
         * Reused template for progress broadcasts. Each send fills it and then broadcasts a copy.
         */
        private final Intent mProgressIntent;
        private final Bundle mArguments;

        private Bundle mData = null;
        private CancellationSignal mCancellationSignal;

        public BundleLoader(Context context, Bundle args) {
            super(context);
            mProgressIntent = new Intent(ACTION_ON_PROGRESS);
            mProgressIntent.addCategory(CATEGORY_LOADER);
            mProgressIntent.putExtras(Bundle.EMPTY);
            mArguments = args;
        }

        @NonNull
        protected abstract Bundle loadInBackground(@NonNull Bundle arguments);

        /**
         * The cancel check and the creation of the signal share a lock with
         * cancelLoadInBackground. A cancel therefore either stops the load before it starts or
         * reaches the signal the subclass is using. The signal is cleared in finally, even if the
         * subclass throws.
         */
        @Override
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        public final Bundle loadInBackground() {
            synchronized (this) {
                if (isLoadInBackgroundCanceled()) {
                    throw new OperationCanceledException();
                }
                mCancellationSignal = new CancellationSignal();
            }
            try {
                return loadInBackground(mArguments);
            } finally {
                synchronized (this) {
                    mCancellationSignal = null;
                }
            }
        }

        @Override
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        public final void cancelLoadInBackground() {
            // Sets the base cancel flag first, so a load that has not yet reached the synchronized
            // check throws OperationCanceledException.
            super.cancelLoadInBackground();
            synchronized (this) {
                if (mCancellationSignal != null) {
                    mCancellationSignal.cancel();
                }
            }
        }

        /**
         * Non-null only while loadInBackground(Bundle) is running. Subclasses can poll it or pass
         * it to APIs that accept one.
         */
        @Nullable
        protected final CancellationSignal getCancellationSignal() {
            return mCancellationSignal;
        }

        /**
         * Progress sent after reset is cleared and dropped. Progress sent while the loader is
         * merely stopped is dropped without clearing.
         */
        protected final void sendProgress(@NonNull Bundle bundle) {
            if (isReset()) {
                // progress came in while the loader is reset. We
                // don't need it
                releaseResources(bundle);
            } else if (isStarted()) {
                // Clearing extras first keeps keys from an earlier progress bundle out of this
                // one.
                mProgressIntent.replaceExtras(Bundle.EMPTY);
                mProgressIntent.putExtras(bundle);
                mProgressIntent.putExtra(EXTRA_LOADER_ID, getId());
                // A copy is queued, so the next progress can't change extras not yet delivered.
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent(mProgressIntent));
            }
        }

        /**
         * Keeps the newest result even when stopped, so onStartLoading can redeliver it later. A
         * result arriving after reset is emptied instead.
         */
        @Override
        public final void deliverResult(Bundle data) {
            if (isReset()) {
                // an async query came in while the loader is stopped. We
                // don't need the result
                releaseResources(data);
            } else {
                Bundle oldData = mData;
                mData = data;

                if (isStarted()) {
                    super.deliverResult(data);
                }

                // Skipped when the same bundle is redelivered, since clearing it would empty the
                // result just handed out.
                if (oldData != null && oldData != data) {
                    releaseResources(oldData);
                }
            }
        }

        /**
         * Redelivers any cached result, then starts a new load if content changed or nothing has
         * been loaded yet.
         */
        @Override
        protected final void onStartLoading() {
            super.onStartLoading();

            if (mData != null) {
                deliverResult(mData);
            }

            if (takeContentChanged() || mData == null) {
                forceLoad();
            }
        }

        @Override
        protected final void onStopLoading() {
            super.onStopLoading();

            // Attempt to cancel the current load task if possible.
            cancelLoad();
        }

        /**
         * A cancelled load's bundle is emptied, since no one will receive it.
         */
        @Override
        public final void onCanceled(Bundle data) {
            super.onCanceled(data);

            releaseResources(data);
        }

        @Override
        protected final void onReset() {
            // Stopping first cancels any running task before the cached result is emptied and
            // dropped.
            super.onReset();

            // Ensure the loader is stopped
            onStopLoading();

            if (mData != null) {
                releaseResources(mData);
                mData = null;
            }
        }

        /**
         * Clears the caller's bundle in place, so anyone holding the same reference sees it empty.
         * Bundle.EMPTY is skipped because it is a shared constant.
         */
        private void releaseResources(@Nullable Bundle bundle) {
            if (bundle != null && bundle != Bundle.EMPTY) bundle.clear();
        }
    }


    private final Context mContext;
    private final LoaderManager mLoaderManager;
    private final Callbacks mCallbacks;
    /**
     * Both helpers hold this object only weakly, so the LoaderManager and LocalBroadcastManager
     * registrations do not keep it alive.
     */
    private final LoaderCallbacks mLoaderCallbacks = new LoaderCallbacks(this);
    private final ProgressReceiver mProgressReceiver = new ProgressReceiver(this);

    /**
     * Maps loader id to a copy of its arguments, including the class entry, so the loader can be
     * recreated after a state restore.
     */
    private BundleMap mActiveLoaders = new BundleMap();

    private DisposableLoaders(Builder builder) {
        if (builder == null) throw new IllegalArgumentException();

        mContext = builder.getContext();
        mLoaderManager = builder.getLoaderManager();
        mCallbacks = builder.getCallbacks();

        // Регистрация обработчика прогресса
        IntentFilter filter = new IntentFilter(ACTION_ON_PROGRESS);
        filter.addCategory(CATEGORY_LOADER);
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        // The registration lives in the process-wide LocalBroadcastManager until onDestroy removes
        // it.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mProgressReceiver, filter);
    }

// ======================================================================================== Жизненный цикл

    public static DisposableLoaders.Builder create(@NonNull Context context) {
        // Entry point: create(context).withLoaderManager(...).withCallbacks(...).build().
        return new DisposableLoaders.Builder(context);
    }

    /**
     * Only the receiver is removed here. Loaders stay with their LoaderManager.
     */
    @Override
    public final void onDestroy() {
        // Снимаем обработчик прогресса
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mProgressReceiver);
    }

    public final void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putParcelable(STATE_ACTIVE_LOADERS, mActiveLoaders);
    }

    /**
     * Replaces the map and re-inits each saved id with its saved arguments. If the LoaderManager
     * still holds a loader with that id, initLoader reuses it and the arguments are ignored.
     */
    public final void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        if (savedInstanceState.containsKey(STATE_ACTIVE_LOADERS)) {
            mActiveLoaders = savedInstanceState.getParcelable(STATE_ACTIVE_LOADERS);

            // Перезапускаем лоадеры, которые были активны до пересоздания
            if (mActiveLoaders != null) {
                for (int i = 0; i < mActiveLoaders.size(); i++) {
                    mLoaderManager.initLoader(mActiveLoaders.keyAt(i), mActiveLoaders.valueAt(i), mLoaderCallbacks);
                }
            }
        }
    }

    // ========================================================================================================= Лоадеры

    public final void load(int loaderId, @Nullable Class<? extends BundleLoader> type, Bundle args) {
        // Example: load(5, MyLoader.class, null) creates {loader_class: MyLoader} and calls
        // initLoader(5, ...). The caller's args Bundle is modified in place. If loader 5 already
        // exists, initLoader reuses it and both type and args are ignored. A null type makes
        // onCreateLoader throw.
        if (mLoaderManager != null) {
            if (args == null) args = new Bundle();
            args.putSerializable(BUNDLE_LOADER_CLASS, type);
            mLoaderManager.initLoader(loaderId, args, mLoaderCallbacks);
        }
    }

    /**
     * @param loaderId id лоадера
     * @param args     аргументы, сохраняются для восстановления лоадера
     */
    private Loader<Bundle> onCreateLoader(int loaderId, Bundle args) {
        // Returns null if reflection fails, and in that case nothing is recorded in
        // mActiveLoaders.
        Loader<Bundle> loader = null;
        // The copy is taken before the class entry is removed, so the saved arguments can still
        // rebuild the loader. The loader itself receives args without that entry.
        Bundle saveArgs = new Bundle(args);
        Class<? extends BundleLoader> loaderClass = (Class<? extends BundleLoader>) args.getSerializable(BUNDLE_LOADER_CLASS);
        args.remove(BUNDLE_LOADER_CLASS);

        if (loaderClass == null) {
            throw new IllegalArgumentException("Loader class not specified");
        }

        try {
            loader = loaderClass.getConstructor(Context.class, Bundle.class).newInstance(mContext, args);
        } catch (NoSuchMethodException | InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            // Reflection failures are logged at ASSERT and not rethrown.
            loga(e);
        }

        if (loader != null) mActiveLoaders.append(loaderId, saveArgs);
        return loader;
    }

    private void onLoaderReset(Loader<Bundle> loader) {
        removeLoader(loader.getId());
    }

    /**
     * The copy must come before removeLoader. destroyLoader resets the loader, and onReset clears
     * mData, which is the same bundle as data.
     */
    private void onLoadFinished(Loader<Bundle> loader, Bundle data) {
        // Копия результата, так как лоадер очищает свои данные при сбросе
        Bundle result = new Bundle(data);
        int loaderId = loader.getId();
        removeLoader(loaderId);

        if (hasCallback()) mCallbacks.onLoadFinished(loaderId, result);
    }

    // ============================================================================================================== Boilerplate

    private void removeLoader(int id) {
        // Destroying triggers the loader's reset and drops its saved arguments, so a later load
        // with this id creates a fresh loader.
        mLoaderManager.destroyLoader(id);
        mActiveLoaders.remove(id);
    }

    /**
     * The loader id is read and then removed, so the callback receives only what the loader put
     * in. A missing id is reported as DEFAULT_LOADER_ID, with a warning.
     */
    private void onReceive(Context context, Intent intent) {
        if (intent == null) {
            loga("Received null intent");
            return;
        }
        String action = intent.getAction();

        if (TextUtils.equals(ACTION_ON_PROGRESS, action)) {
            Bundle extras = intent.getExtras();

            if (extras != null) {
                int loaderId = extras.getInt(EXTRA_LOADER_ID, DEFAULT_LOADER_ID);
                if (!intent.hasExtra(EXTRA_LOADER_ID)) {
                    logw("OnProgress Intent doesn't have loader!");
                } else {
                    extras.remove(EXTRA_LOADER_ID);
                }

                if (hasCallback()) mCallbacks.onLoadProgress(loaderId, extras);
            } else {
                logw("Intent '%s' doesn't have any extras!", action);
            }
        } else {
            logw("What the intent: %s?", action);
        }
    }

    /**
     * Each progress or result that arrives without callbacks logs a warning and is discarded by
     * the caller.
     */
    private boolean hasCallback() {
        boolean hasCallback = mCallbacks != null;
        if (!hasCallback) logw("Callback not exist!");
        return hasCallback;
    }

    /**
     * Returning null from onCreateLoader after the owner is collected leaves LoaderManager without
     * a loader for that id.
     */
    private static final class LoaderCallbacks implements LoaderManager.LoaderCallbacks<Bundle> {
        private final WeakReference<DisposableLoaders> mDisposableLoaders;

        private LoaderCallbacks(DisposableLoaders disposableLoaders) {
            mDisposableLoaders = new WeakReference<>(disposableLoaders);
        }

        @Override
        public final Loader<Bundle> onCreateLoader(int id, Bundle args) {
            DisposableLoaders disposableLoaders = mDisposableLoaders.get();
            return disposableLoaders == null ? null : disposableLoaders.onCreateLoader(id, args);
        }

        @Override
        public final void onLoadFinished(Loader<Bundle> loader, Bundle data) {
            DisposableLoaders disposableLoaders = mDisposableLoaders.get();
            if (disposableLoaders != null) disposableLoaders.onLoadFinished(loader, data);
        }

        @Override
        public final void onLoaderReset(Loader<Bundle> loader) {
            DisposableLoaders disposableLoaders = mDisposableLoaders.get();
            if (disposableLoaders != null) disposableLoaders.onLoaderReset(loader);
        }
    }

    /**
     * Forwards broadcasts only while the owner is still reachable. Otherwise they are ignored
     * silently.
     */
    private static final class ProgressReceiver extends BroadcastReceiver {
        private final WeakReference<DisposableLoaders> mDisposableLoaders;

        private ProgressReceiver(DisposableLoaders disposableLoaders) {
            mDisposableLoaders = new WeakReference<>(disposableLoaders);
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            DisposableLoaders disposableLoaders = mDisposableLoaders.get();
            if (disposableLoaders != null) disposableLoaders.onReceive(context, intent);
        }
    }


    // ============================================================================================================== log

    /**
     * @param enable если true то пишем log.d() log.v() очень много лога
     */
    public static void enableDebugLogging(boolean enable) {
        // Static, so it switches logging for all instances: VERBOSE when enabled, INFO otherwise.
        sLogLevel = enable ? Log.VERBOSE : Log.INFO;
    }

    /**
     * Accepts any Log priority. For example, Log.ERROR silences warnings, leaving only ERROR and
     * ASSERT output.
     */
    static void setLoggingLevel(int logLevel) {
        sLogLevel = logLevel;
    }

    /**
     * Each helper logs only when sLogLevel is at or below its priority. At the default INFO (4),
     * VERBOSE (2) and DEBUG (3) are suppressed, while ASSERT (7) still passes.
     */
    private static void logv(@NonNull String format, Object... args) {
        if (sLogLevel <= Log.VERBOSE) Utils.log(Log.VERBOSE, TAG, LOC, format, args);
    }

    private static void logv(@NonNull Throwable tr) {
        if (sLogLevel <= Log.VERBOSE) Utils.log(Log.VERBOSE, TAG, tr);
    }

    private static void logd(@NonNull String format, Object... args) {
        if (sLogLevel <= Log.DEBUG) Utils.log(Log.DEBUG, TAG, LOC, format, args);
    }

    private static void logd(@NonNull Throwable tr) {
        if (sLogLevel <= Log.DEBUG) Utils.log(Log.DEBUG, TAG, tr);
    }

    private static void logi(@NonNull String format, Object... args) {
        if (sLogLevel <= Log.INFO) Utils.log(Log.INFO, TAG, LOC, format, args);
    }

    private static void logi(@NonNull Throwable tr) {
        if (sLogLevel <= Log.INFO) Utils.log(Log.INFO, TAG, tr);
    }

    private static void logw(@NonNull String format, Object... args) {
        if (sLogLevel <= Log.WARN) Utils.log(Log.WARN, TAG, LOC, format, args);
    }

    private static void logw(@NonNull Throwable tr) {
        if (sLogLevel <= Log.WARN) Utils.log(Log.WARN, TAG, tr);
    }

    private static void loge(@NonNull String format, Object... args) {
        if (sLogLevel <= Log.ERROR) Utils.log(Log.ERROR, TAG, LOC, format, args);
    }

    private static void loge(@NonNull Throwable tr) {
        if (sLogLevel <= Log.ERROR) Utils.log(Log.ERROR, TAG, tr);
    }

    private static void loga(@NonNull String format, Object... args) {
        if (sLogLevel <= Log.ASSERT) Utils.log(Log.ASSERT, TAG, LOC, format, args);
    }

    private static void loga(@NonNull Throwable tr) {
        if (sLogLevel <= Log.ASSERT) Utils.log(Log.ASSERT, TAG, tr);
    }
}
