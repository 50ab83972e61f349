/*
 * Shows the items of a DataSet.Dir as ViewPager pages, using each item's id as the page object and
 * as the tag of the view the subclass adds, so isViewFromObject, destroyItem and findViewById
 * match views by id. The position last reported for each id is kept in a SparseIntArray, so
 * getItemPosition can tell the pager when a page moved or vanished. bind and unbind attach the
 * adapter and connect the pager's private data-set observer, read by reflection, to the data set.
 */
package com.galnevik.internal.baseui.widgets;

import android.content.ContentValues;
import android.database.DataSetObserver;
import android.support.annotation.CheckResult;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;

import com.galnevik.internal.common.Objects;
import com.galnevik.internal.common.provider.DataSet;

import java.lang.reflect.Field;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

@Keep
@KeepPublicProtectedClassMembers
public abstract class BaseViewPagerAdapter extends PagerAdapter {

    private final DataSet.Dir mDataSet;
    /**
     * One ContentValues reused for every page; it holds only the row being instantiated.
     */
    private final ContentValues mContentValues = new ContentValues();
    /**
     * Item id narrowed to int, mapped to the position last reported for that page.
     */
    private final SparseIntArray mPositions = new SparseIntArray();

    public BaseViewPagerAdapter(@NonNull DataSet.Dir dataSet) {
        mDataSet = dataSet;
    }

    /**
     * Must add the page's view to the container as its last child; that child is then tagged with
     * the id.
     */
    protected abstract void instantiateItem(ViewGroup container, ContentValues values);

    @Override
    public final int getCount() {
        return mDataSet.getCount();
    }

    @Override
    @NonNull
    public final Object instantiateItem(@NonNull ViewGroup container, int position) {
        long id = -1;
        if (mDataSet.getValues(position, mContentValues)) {
            id = mDataSet.getItemId(position);
        }
        // Only positive ids get a view; when getValues fails the page object is -1 and no view is
        // created.
        if (id > 0) {
            putPositionById(id, position);
            int childCount = container.getChildCount();
            instantiateItem(container, mContentValues);
            // Example: with 3 children before the call, the new page is read at index 3.
            View view = container.getChildAt(childCount);
            view.setTag(id);
        }
        return id;
    }

    @Override
    public final void destroyItem(ViewGroup container, int position, Object object) {
        // Page objects are the Long ids returned by instantiateItem.
        Long id = (Long) object;
        deletePositionById(id);
        View view = findViewById(container, id);
        if (view != null) {
            view.setTag(null);
            container.removeView(view);
        }
    }

    @Override
    public final int getItemPosition(Object object) {
        Long id = (Long) object;
        int positionById = mDataSet.getPositionById(id);
        // An id no longer in the data set makes the pager destroy the page.
        if (positionById == -1) {
            return POSITION_NONE;
        }
        int oldPositionById = getPositionById(id);
        // Reports the new position only when the item moved since it was last reported, and keeps
        // it for the next change.
        putPositionById(id, positionById);
        // Example: id 7 stored at 2 and now at 4 returns 4 and stores 4, and asking again returns
        // POSITION_UNCHANGED; an id never stored reads -1, so its current position is reported.
        return oldPositionById == positionById ? POSITION_UNCHANGED : positionById;
    }

    @Nullable
    protected View findViewById(ViewGroup container, long id) {
        // Tags are boxed Longs and findViewWithTag compares with equals, so the boxed id finds the
        // tagged view.
        return container.findViewWithTag(id);
    }

    @CheckResult
    private int getPositionById(@IntRange(from = 1) long id) {
        // -1 when no position is stored for the id.
        return mPositions.get(Objects.toIntExact(id), -1);
    }

    private void deletePositionById(@IntRange(from = 1) long id) {
        mPositions.delete(Objects.toIntExact(id));
    }

    private void putPositionById(@IntRange(from = 1) long id, @IntRange(from = 0) int position) {
        mPositions.put(Objects.toIntExact(id), position);
    }

    @Override
    public final boolean isViewFromObject(View view, Object object) {
        // True only for the view tagged with the same id; the -1 object from a failed instantiate
        // matches no tagged view.
        return Objects.equals(view.getTag(), object);
    }

    public final void bind(@NonNull ViewPager viewPager) {
        viewPager.setAdapter(this);
        // The adapter is set first, then the pager's own observer is registered with the data set
        // so its changes reach the pager; if the observer cannot be read, only the adapter is set.
        DataSetObserver dataSetObserver = getObserver(viewPager);
        if (dataSetObserver != null) {
            mDataSet.bind(dataSetObserver);
        }
    }

    public final void unbind(@NonNull ViewPager viewPager) {
        // Reverse of bind: the observer is unregistered before the adapter is cleared.
        DataSetObserver dataSetObserver = getObserver(viewPager);
        if (dataSetObserver != null) {
            mDataSet.unbind(dataSetObserver);
        }
        viewPager.setAdapter(null);
    }

    @Nullable
    private static DataSetObserver getObserver(@NonNull ViewPager viewPager) {
        Field observerField = null;
        Object observerFieldValue = null;
        try {
            // Reads the ViewPager field by name; if it is missing or unreadable a warning is
            // logged when loggable and null is returned. Accessibility is restored after the read.
            observerField = ViewPager.class.getDeclaredField("mObserver");
            boolean accessible = observerField.isAccessible();
            if (!accessible) {
                observerField.setAccessible(true);
            }
            observerFieldValue = observerField.get(viewPager);
            if (!accessible) {
                observerField.setAccessible(false);
            }
        } catch (NoSuchFieldException exception) {
            if (Log.isLoggable(TAG, Log.WARN)) {
                Log.w(TAG, exception);
            }
        } catch (IllegalAccessException exception) {
            if (Log.isLoggable(TAG, Log.WARN)) {
                Log.w(TAG, exception);
            }
        }
        return observerFieldValue != null && observerFieldValue instanceof DataSetObserver ? (DataSetObserver) observerFieldValue : null;
    }

    private static final String TAG = "BaseViewPagerAdapter";
}
