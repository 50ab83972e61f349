package com.norleria.android.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.DimenRes;
import android.support.annotation.NonNull;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.TextView;

import com.norleria.android.Constants;
import com.norleria.android.R;
import com.galnevik.internal.common.Objects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class ShareAppsAdapter extends RecyclerViewAdapter<ShareAppsAdapter.ShareApp> {

    public ShareAppsAdapter(@NonNull OnLoaderListener callback) {
        super(R.layout.item_share, callback, null);
    }

    @Override
    protected final void onBindItemView(@NonNull View itemView, @NonNull ShareApp data) {
        ((TextView) itemView).setText(data.mTitle);
        ((TextView) itemView).setCompoundDrawablesWithIntrinsicBounds(null, data.mIcon, null, null);
    }

    @NonNull
    @Override
    public final Loader<ShareApp[]> onCreateLoader(@NonNull Context context, @NonNull Bundle args) {
        return new ShareAppsLoader(context);
    }

    /**
     * One resolved share target. The package and activity name identify it, and the title and icon
     * are what gets shown.
     */
    public static final class ShareApp {
        private final String mId;
        private final String mName;
        private final String mTitle;
        private final Drawable mIcon;

        ShareApp(String id, String name, String title, Drawable icon) {
            mId = id;
            mName = name;
            mTitle = title;
            mIcon = icon;
        }

        @Override
        public final boolean equals(Object o) {
            if (this == o) { return true; }
            if (!(o instanceof ShareApp)) { return false; }

            ShareApp shareApp = (ShareApp) o;

            // The icon is compared by identity, not by content.
            if (mIcon != null ? mIcon != shareApp.mIcon : shareApp.mIcon != null) { return false; }
            if (!Objects.equals(mTitle, shareApp.mTitle)) { return false; }
            if (!Objects.equals(mId, shareApp.mId)) { return false; }
            if (!Objects.equals(mName, shareApp.mName)) { return false; }

            return true;
        }

        @Override
        public final int hashCode() {
            return Objects.hash(mTitle, mIcon, mId, mName);
        }

        @Override
        public final String toString() {
            return "ShareApp{" +
                    "mId='" + mId + "'" +
                    "mName='" + mName + "'" +
                    "mTitle='" + mTitle + "', " +
                    "mIcon=" + mIcon +
                    "}";
        }

        public final String getId() {
            return mId;
        }

        public final String getName() {
            return mName;
        }
    }

    /**
     * Orders by position in the reversed SHARE_APPS_LIST. Packages missing from the list get
     * indexOf -1, so they sort before every listed package. For the list [A, B, C], the reversed
     * indexes are C=0, B=1, A=2, and any other package gets -1.
     */
    private static final class AppsComparator implements Comparator<ResolveInfo> {

        private final ArrayList<String> mPredefinedOrder = new ArrayList<>(Constants
                .SHARE_APPS_LIST);

        AppsComparator() {
            // This reversal only works together with the reverse after sorting in
            // loadInBackground. Drop or change one and the other must change too.
            Collections.reverse(mPredefinedOrder);
        }

        @Override
        public final int compare(ResolveInfo lhs, ResolveInfo rhs) {
            Integer indexLhs = mPredefinedOrder.indexOf(lhs.activityInfo.packageName);
            Integer indexRhs = mPredefinedOrder.indexOf(rhs.activityInfo.packageName);
            // Both indexes are at least -1, so compareTo never overflows.
            return indexLhs.compareTo(indexRhs);
        }

        /**
         * Looks up the original, unreversed list, so index 0 is the first configured app. Returns
         * -1 for an unknown package.
         */
        final int getIndexByName(@NonNull String name) {
            return Constants.SHARE_APPS_LIST.indexOf(name);
        }
    }

    private static final class ShareAppsLoader extends AsyncTaskLoader<ShareApp[]> {

        /**
         * The last delivered result is kept so onStartLoading can hand it back without querying
         * again.
         */
        private ShareApp[] mData = null;

        ShareAppsLoader(Context context) {
            super(context);
        }

        @Override
        public final ShareApp[] loadInBackground() {
            PackageManager pm = getContext().getPackageManager();
            final Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("image/gif");
            // Lists activities that accept ACTION_SEND with a GIF, limited to those in the default
            // category.
            List<ResolveInfo> shareApps = pm.queryIntentActivities(share,
                    PackageManager.MATCH_DEFAULT_ONLY | PackageManager.GET_RESOLVED_FILTER);

            Comparator<ResolveInfo> comparator = new AppsComparator();
            Collections.sort(shareApps, comparator);
            // Sorting ascending and then reversing gives [A, B, C, unlisted...]. Unlisted apps
            // keep their query order reversed, because the sort is stable.
            Collections.reverse(shareApps);

            ShareApp[] result = new ShareApp[shareApps.size()];
            ResolveInfo ri;
            for (int i = 0; i < result.length; i++) {
                ri = shareApps.get(i);
                result[i] = new ShareApp(ri.activityInfo.packageName, ri.activityInfo.name,
                        ri.loadLabel(pm).toString(), scaleDrawable(getContext().getResources(),
                        ri.loadIcon(pm), R.dimen.size_share_appicon_52dp));
            }

            return result;
        }

        @Override
        public final void deliverResult(ShareApp[] data) {
            if (isReset()) {
                // The Loader has been reset; ignore the result and invalidate the data.
                releaseResources(data);
                return;
            }

            // Hold a reference to the old data so it doesn't get garbage collected.
            // We must protect it until the new data has been delivered.
            ShareApp[] oldData = mData;
            mData = data;

            if (isStarted()) {
                // If the Loader is in a started state, deliver the results to the
                // client. The superclass method does this for us.
                super.deliverResult(data);
            }

            // Invalidate the old data as we don't need it any more.
            if (oldData != null && oldData != data) {
                releaseResources(oldData);
            }
        }

        @Override
        protected final void onStartLoading() {
            super.onStartLoading();

            // Deliver any previously loaded data immediately.
            if (mData != null) {
                deliverResult(mData);
            }

            if (takeContentChanged() || mData == null) {
                // If the content has changed (or if the current data is
                // null), we force a new load.
                forceLoad();
            }
        }

        /**
         * Handles a request to stop the Loader.
         */
        @Override
        protected final void onStopLoading() {
            super.onStopLoading();

            // Ensure the loader is stopped.
            cancelLoad();
        }

        @Override
        public final void onCanceled(ShareApp[] data) {
            super.onCanceled(data);

            // The load has been canceled, so we should release the resources
            // associated with 'data'.
            releaseResources(data);
        }

        /**
         * Handles a request to completely reset the Loader.
         */
        @Override
        protected final void onReset() {
            super.onReset();

            // Ensure the loader has been stopped.
            onStopLoading();

            // At this point we can release the resources associated with 'mData'
            // if needed.
            if (mData != null) {
                releaseResources(mData);
                mData = null;
            }
        }

        /**
         * Helper function to take care of releasing resources associated with an
         * actively loaded data set.
         */
        private void releaseResources(@SuppressWarnings("UnusedParameters") ShareApp[] data) {

        }

        /**
         * Only BitmapDrawables are resized. Any other drawable, or a bitmap drawable with no
         * bitmap, is returned unchanged.
         */
        private static Drawable scaleDrawable(@NonNull Resources res, @NonNull Drawable drawable,
                                                     @DimenRes int sizeId) {
            if (drawable instanceof BitmapDrawable) {
                BitmapDrawable ret = (BitmapDrawable) drawable;
                Bitmap bitmap = ret.getBitmap();

                if (bitmap == null) { return drawable; }

                float sizePx = res.getDimension(sizeId);
                // This picks a density that makes the drawn width equal sizePx. For example, with
                // density 480, width 144 and sizePx 156, the target is 520, so the drawn width is
                // 144*520/480 = 156.
                int targetDensity = Math.round(bitmap.getDensity() * sizePx / bitmap.getWidth());
                // This mutates the drawable that was passed in and returns that same instance.
                ret.setTargetDensity(targetDensity);
                return ret;
            }
            return drawable;
        }
    }
}
