/*
 * Builds a selection clause and its arguments by chaining where calls; each call joins its clause
 * to the earlier ones with DatabaseUtils.concatenateWhere and appends its arguments in order, so
 * placeholders and arguments stay aligned. For example, where("a=?", "1") then where("b=?", "2")
 * gives "(a=?) AND (b=?)" with arguments {"1", "2"}. build copies the current clause and arguments
 * into a ContentSelection.
 */
package com.galnevik.internal.common.provider;

import android.database.DatabaseUtils;
import android.support.annotation.NonNull;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

@Keep
@KeepPublicProtectedClassMembers
public final class ContentSelection {
    private final String mSelection;
    private final String[] mSelectionArgs;

    public static Builder newSelection() {
        return new Builder();
    }

    private ContentSelection(@NonNull final Builder builder) {
        mSelection = builder.mSelection;
        mSelectionArgs = builder.mSelectionArgs;
    }

    @NonNull
    public final String getSelection() {
        return mSelection;
    }

    @NonNull
    public final String[] getSelectionArgs() {
        return mSelectionArgs;
    }

    @Keep
    @KeepPublicProtectedClassMembers
    public static final class Builder {
        private String mSelection;
        private String mSelectionArgs[];

        private Builder() {
            mSelection = null;
            mSelectionArgs = null;
        }

        @NonNull
        public final ContentSelection build() {
            return new ContentSelection(this);
        }

        /**
         * The first call stores the clause and arguments as given; later calls combine them with
         * what is already held.
         */
        public final Builder where(@NonNull String selection, @NonNull String... args) {
            String whereClause;
            if (mSelection != null) whereClause = DatabaseUtils.concatenateWhere(mSelection, selection);
            else whereClause = selection;
            String whereArgs[];
            if (mSelectionArgs != null) whereArgs = DatabaseUtils.appendSelectionArgs(mSelectionArgs, args);
            else whereArgs = args;
            mSelection = whereClause;
            mSelectionArgs = whereArgs;
            return this;
        }
    }
}
