/*
 * Binds rows of a DataSet.Dir to view holders and, when built with a cache size, loads an extra
 * value per item off the main thread into an LRU cache keyed by stable item id. A bind fills the
 * holder's Bundle from the data set, then looks in the cache; a miss that onBindPayload accepts
 * starts a Task on a shared executor. The Task posts its result to a main-looper Handler, whose
 * Callback caches it and notifies the item with the value as payload, so it reaches onBindPayload.
 * Recycling and close cancel pending tasks, and values leaving the cache or loaded after
 * cancellation go to onCachedEntryRemoved.
 */
package com.galnevik.internal.baseui.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.OperationCanceledException;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.support.v4.util.ArrayMap;
import android.support.v4.util.LruCache;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.InflateException;
import android.view.View;
import android.view.ViewGroup;

import com.galnevik.internal.common.DiffsCalculator;
import com.galnevik.internal.common.Objects;
import com.galnevik.internal.common.Utils;
import com.galnevik.internal.common.provider.DataSet;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.Closeable;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import proguard.annotation.Keep;
import proguard.annotation.KeepName;
import proguard.annotation.KeepPublicProtectedClassMembers;

@Keep
@KeepPublicProtectedClassMembers
public abstract class BaseRecyclerViewAdapter<VH extends BaseRecyclerViewAdapter.BaseViewHolder> extends RecyclerView.Adapter<VH> implements Closeable {

    @Keep
    @KeepPublicProtectedClassMembers
    public static class BaseViewHolder extends RecyclerView.ViewHolder {

        /**
         * Row values copied from the data set on each bind and cleared on recycle, so the getters
         * below return their defaults until the next bind fills it.
         */
        final Bundle mData = new Bundle();

        public BaseViewHolder(@NonNull View itemView) {
            super(itemView);
        }

        @NonNull
        private static View createViewCompat(@Nullable Context context, @Nullable AttributeSet attrs, @IdRes int defStyleAttr, @IdRes int defStyleRes) {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? createViewBase(context, attrs, defStyleAttr) : createViewLollipop(context, attrs, defStyleAttr, defStyleRes);
        }

        @NonNull
        @TargetApi(Build.VERSION_CODES.BASE)
        private static View createViewBase(@Nullable Context context, @Nullable AttributeSet attrs, @IdRes int defStyleAttr) {
            return new View(context, attrs, defStyleAttr);
        }

        @NonNull
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        private static View createViewLollipop(@Nullable Context context, @Nullable AttributeSet attrs, @IdRes int defStyleAttr, @IdRes int defStyleRes) {
            return new View(context, attrs, defStyleAttr, defStyleRes);
        }

        protected void onCreate() {

        }

        protected void onDestroy() {

        }

        /**
         * Receives the cached value, a loaded value sent as payload, or null; returning true makes
         * the adapter start a background load, which by default happens exactly when the value is
         * null.
         */
        @Keep
        @KeepName
        protected boolean onBindPayload(@Nullable Object value) {
            return value == null; // true means the value still has to be loaded
        }

        /**
         * Called once per changed column in a diff payload; returning true makes the adapter
         * reload the value when the new column value is non-null, or call onBindPayload(null) when
         * it is null.
         */
        @Keep
        @KeepName
        protected boolean onColumnChanged(@NonNull String columnName, @Nullable Object oldValue, @Nullable Object newValue) {
            return false;
        }

        /**
         * Runs on an executor thread with the item id; a non-null result is cached and passed back
         * to onBindPayload on the main thread. If the signal is cancelled by the time it returns,
         * a non-null result goes to onCachedEntryRemoved instead, and throwing
         * OperationCanceledException sends nothing.
         */
        @Nullable
        @WorkerThread
        protected Object loadInBackground(long id, @NonNull CancellationSignal signal) throws OperationCanceledException {
            return null;
        }

        @Nullable
        public final byte[] getByteArray(@NonNull String key) {
            return mData.getByteArray(key);
        }

        @Nullable
        public final String getString(@NonNull String key) {
            return mData.getString(key, null);
        }

        /**
         * Missing keys read as 0 here and in getDouble, and as null in the object getters.
         */
        public final int getInt(@NonNull String key) {
            return mData.getInt(key, 0);
        }

        public final double getDouble(String key) {
            return mData.getDouble(key, 0);
        }
    }

    /**
     * One background load for one item id. The message "what" carries the id on success, 0 with
     * arg1 1 to release a value loaded after cancellation, and -1 to send nothing.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static final class Task implements Runnable, Closeable {

        /**
         * Obtained from the adapter's handler with the item id as "what"; run fills obj and sends
         * it at most once.
         */
        private final Message mMessage;
        private final CancellationSignal mCancellationSignal = new CancellationSignal();
        /**
         * Held weakly: if the holder is collected before run reaches it, no message is sent.
         */
        private final WeakReference<BaseViewHolder> mBaseViewHolderWeakReference;

        Task(@NonNull BaseViewHolder holder, @NonNull Message message) {
            mBaseViewHolderWeakReference = new WeakReference<>(holder);
            mMessage = message;
        }

        @Override
        public final void close() {
            // Removes any result for this id still waiting in the handler's queue, then cancels
            // the signal so a load still running is treated as cancelled at its next check.
            mMessage.getTarget().removeMessages(mMessage.what);
            mCancellationSignal.cancel();
        }

        @SuppressWarnings("TryFinallyCanBeTryWithResources")
        @Override
        public final void run() {
            try {
                // A task cancelled before it starts skips the load; obj is still null, so nothing
                // is sent.
                mCancellationSignal.throwIfCanceled();
                BaseViewHolder baseViewHolder = mBaseViewHolderWeakReference.get();
                if (baseViewHolder != null) {
                    // Example: id 42 loading value V sends what 42 with obj V, and the handler
                    // then calls onItemLoaded(42, V).
                    mMessage.obj = baseViewHolder.loadInBackground(mMessage.what, mCancellationSignal);
                } else {
                    return; // holder was collected
                }
                // A cancel that arrived during the load turns the result into a release message.
                mCancellationSignal.throwIfCanceled();
            } catch (OperationCanceledException cancellationException) {
                // A cancelled load that already produced a value is sent as 0 with arg1 1 so the
                // value is released. With no value, nothing is sent.
                mMessage.what = mMessage.obj != null ? 0 : -1;
                mMessage.arg1 = 1;
            } finally {
                if (mMessage.what != -1) {
                    mMessage.sendToTarget();
                }
            }
        }
    }

    private static final class Callback implements Handler.Callback {
        /**
         * Held weakly so queued messages do not keep the adapter; messages arriving after it is
         * collected are consumed and dropped.
         */
        private final WeakReference<BaseRecyclerViewAdapter> mAdapter;

        Callback(BaseRecyclerViewAdapter adapter) {
            mAdapter = new WeakReference<BaseRecyclerViewAdapter>(adapter);
        }

        @Override
        public final boolean handleMessage(Message msg) {
            BaseRecyclerViewAdapter adapter = mAdapter.get();
            if (adapter != null) {
                // 0 with arg1 1 releases a value whose load was cancelled; 0 alone is item id 0.
                if (msg.what == 0 && msg.arg1 == 1) {
                    adapter.onCachedEntryRemoved(msg.obj);
                } else {
                    adapter.onItemLoaded(msg.what, msg.obj);
                }
            }
            return true;
        }
    }

    /**
     * Any removal (eviction, remove, replacement by put, evictAll) passes the old value to
     * onCachedEntryRemoved. Since sizeOf is not overridden, maxSize counts entries.
     */
    private static final class Cache extends LruCache<Long, Object> {
        private final WeakReference<BaseRecyclerViewAdapter> mAdapter;

        public Cache(int maxSize, BaseRecyclerViewAdapter adapter) {
            super(maxSize);
            mAdapter = new WeakReference<BaseRecyclerViewAdapter>(adapter);
        }

        @Override
        protected final void entryRemoved(boolean evicted, Long key, Object oldValue, Object newValue) {
            BaseRecyclerViewAdapter adapter = mAdapter.get();
            if (adapter != null) {
                adapter.onCachedEntryRemoved(oldValue);
            }
        }
    }

    private static final String TAG = "BaseRecyclerViewAdapter";

    /**
     * Source of the item count, ids, positions by id and per-row values.
     */
    private final DataSet.Dir mDataSet;
    /**
     * Null when built without a cache size; then no background loading happens, because
     * onBindViewHolderCached, onItemLoaded and stopLoad all return early.
     */
    private final Cache mCache;

    @NonNull
    Context mContext;
    /**
     * Attributes of the layout's root tag, read once and passed to every holder created; null when
     * resid is -1.
     */
    @Nullable
    private final AttributeSet mAttributeSet;

    private final Callback mCallback = new Callback(this);
    /**
     * Bound to the main looper, so handleMessage runs on the main thread whichever executor thread
     * sent the result.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper(), mCallback);
    /**
     * The running task for each item id; a new load for the same id closes the previous task.
     */
    private final ArrayMap<Long, Task> mTasks = new ArrayMap<>();

    /**
     * One executor shared by all adapter instances.
     */
    private static final ExecutorService EXECUTOR = Utils.newExecutor();

    public BaseRecyclerViewAdapter(@NonNull Context context, @LayoutRes int resid, @NonNull DataSet.Dir dir, int cacheSize) {
        mDataSet = dir;
        mCache = new Cache(cacheSize, this);
        mAttributeSet = resid != -1 ? getAttributes(context, resid) : null;
        mContext = context;
        // Stable ids are needed because the cache, the task map and the message "what" all use the
        // item id.
        setHasStableIds(true);
    }

    public BaseRecyclerViewAdapter(@NonNull Context context, @LayoutRes int resid, @NonNull DataSet.Dir dir) {
        mDataSet = dir;
        mCache = null;
        mAttributeSet = resid != -1 ? getAttributes(context, resid) : null;
        mContext = context;
        setHasStableIds(true);
    }

    @NonNull
    private static AttributeSet getAttributes(@NonNull Context context, @LayoutRes int resid) {
        XmlResourceParser xmlResourceParser = context.getResources().getLayout(resid);
        // The attributes are those of the layout's first start tag.
        try {
            int type;
            // Skips the document start and any leading events up to the first element; with no
            // element the parser stops at END_DOCUMENT.
            do {
                type = xmlResourceParser.next();
            } while (type != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT);
        } catch (XmlPullParserException | IOException e) {
            // Parse failures are rethrown as InflateException, as layout inflation does.
            throw new InflateException(e.getMessage(), e);
        }
        return Xml.asAttributeSet(xmlResourceParser);
    }

    /**
     * Hook for releasing a loaded value: called when a value leaves the cache and, through the
     * handler, for a value whose load was cancelled.
     */
    @Keep
    @KeepName
    protected void onCachedEntryRemoved(@NonNull Object value) {

    }

    @Override
    public void close() {
        // Each entry leaves the map before its task is closed, so the map ends empty; evicting the
        // cache then hands every cached value to onCachedEntryRemoved.
        for (Iterator<ArrayMap.Entry<Long, Task>> iterator = mTasks.entrySet().iterator(); iterator.hasNext(); ) {
            ArrayMap.Entry<Long, Task> entry = iterator.next();
            iterator.remove();
            Task task = entry.getValue();
            task.close();
        }
        if (mCache != null) {
            mCache.evictAll();
        }
    }

    @NonNull
    protected abstract VH onCreateViewHolder(@NonNull Context context, @Nullable AttributeSet attributeSet);

    @Override
    public final VH onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every view type gets a holder from the same context and root-layout attributes; parent
        // and viewType are not used.
        return onCreateViewHolder(mContext, mAttributeSet);
    }

    @Override
    public final void onBindViewHolder(@NonNull VH holder, int position) {
        // The row's values are copied into the holder's Bundle; onCreate and the cache lookup run
        // only when getValues returns true.
        if (mDataSet.getValues(position, holder.mData)) {
            holder.onCreate();
            onBindViewHolderCached(holder, false);
        }
    }

    @Override
    public final void onBindViewHolder(VH holder, int position, List<Object> payloads) {
        // An empty payload list ends in the full bind above.
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads);
        } else {
            for (Object payload : payloads) {
                if (payload instanceof DiffsCalculator.PayloadValues) {
                    final Object[] change = new Object[2];
                    final DiffsCalculator.PayloadValues values = (DiffsCalculator.PayloadValues) payload;
                    for (Iterator<Map.Entry<String, Object[]>> iterator = values.getIterator(); iterator.hasNext(); ) {
                        // values.get fills change with the column's old and new value and returns
                        // the column name.
                        String key = values.get(iterator, change);
                        if (holder.onColumnChanged(key, change[0], change[1])) {
                            // Example: a column going from "a" to "b" with onColumnChanged true
                            // drops the cached entry and reloads; a column going to null only
                            // calls onBindPayload(null).
                            if (change[1] != null) {
                                onBindViewHolderCached(holder, true);
                            } else {
                                holder.onBindPayload(null); // the value is changed
                            }
                        }
                    }
                } else {
                    // Other payloads, including a loaded value sent by onNotifyItemLoaded, go
                    // straight to the holder.
                    holder.onBindPayload(payload); // the value is changed
                }
            }
        }
    }

    private void onBindViewHolderCached(VH holder, boolean forceReload) {
        // This is the stable id from getItemId below, so it is the cache and task key.
        final long id = holder.getItemId();
        if (mCache == null) {
            return;
        }
        if (forceReload) {
            // Removing first makes get return null, so with the default onBindPayload a new load
            // starts; the removal also passes the old value to onCachedEntryRemoved.
            mCache.remove(id);
        }
        Object value = mCache.get(id);
        if (holder.onBindPayload(value)) {
            startLoad(holder, id); // value is not loaded
        }
    }

    private void onItemLoaded(long id, Object value) {
        if (mCache == null) {
            return;
        }
        // Removes the finished task from the map; its close also clears any other queued message
        // for this id.
        stopLoad(id); // finish loading
        if (value != null) {
            mCache.put(id, value);
        }
        onNotifyItemLoaded(id, value, mDataSet);
    }

    protected void onNotifyItemLoaded(long id, Object value, @NonNull DataSet.Dir dir) {
        // The loaded value goes out as the change payload, so it arrives in onBindPayload rather
        // than through a full rebind. A null value is not sent: as a payload it would force a full
        // rebind, which finds nothing cached and starts the load again.
        if (value != null) {
            notifyItemChanged(dir.getPositionById(id), value);
        }
    }

    private void startLoad(@NonNull VH viewHolder, long id) {
        // The id becomes the message "what" through Objects.toIntExact.
        final Task task = new Task(viewHolder, Message.obtain(mHandler, Objects.toIntExact(id)));
        final Task removed = mTasks.put(id, task);
        if (removed != null) {
            removed.close();
        }
        EXECUTOR.execute(task);
    }

    private void stopLoad(long id) {
        if (mCache == null) {
            return;
        }
        Task task = mTasks.get(id);
        if (task != null) {
            mTasks.remove(id);
            task.close();
        }
    }

    @Override
    public void onViewRecycled(@NonNull VH holder) {
        // Stops the pending load for this id and clears the row data before the holder is reused
        // for another position.
        stopLoad(holder.getItemId());
        holder.onDestroy();
        holder.mData.clear();
        super.onViewRecycled(holder);
    }

    @Override
    public final int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    @Override
    public final long getItemId(int position) {
        // Ids come from the data set and act as the stable ids and cache keys.
        return mDataSet.getItemId(position);
    }

    @Override
    public final int getItemCount() {
        return mDataSet.getCount();
    }

    @Override
    public final void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // Attach and detach are forwarded to the data set along with the RecyclerView.
        mDataSet.bind(recyclerView);
    }

    @Override
    public final void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        mDataSet.unbind(recyclerView);
    }
}
