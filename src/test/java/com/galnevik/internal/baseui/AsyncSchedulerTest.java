/*
 * Checks that a scheduler sequence blocked on an activity result survives state saving through a
 * real Parcel. A second scheduler with the same sequence definition restores the saved state and
 * receives the result. It then finishes the remaining steps with the original arguments and with a
 * value that one step stored for a later callback.
 */
package com.galnevik.internal.baseui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import com.norleria.android.AppTestBase;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class AsyncSchedulerTest extends AppTestBase {

    /** Step 1 waits for an activity's result, step 2 reads it; both see the sequence's arguments. */
    private static final class Steps implements AsyncScheduler.Callbacks {
        final List<String> mLog = new ArrayList<>();

        @Override
        public boolean handleAction(int sequenceId, int actionId, Bundle state) {
            // Null until the scheduler delivers an activity result; this is how action 1 tells its
            // first call from the resumed one.
            Bundle result = state.getBundle(AsyncScheduler.BUNDLE_ON_ACTIVITY_RESULT);
            String name = state.getBundle(AsyncScheduler.BUNDLE_ARGUMENTS).getString("name");
            // Returning false leaves the sequence waiting at action 1 rather than failing it; the
            // first scheduler's log holds only this entry.
            if (actionId == 1 && result == null) {
                mLog.add("wait " + name);
                return false;
            }
            if (actionId == 1) {
                // Stored in the shared state so that onSequenceCompleted can read it later; here
                // it is "selfie", the action of the result intent.
                state.putString("picked", ((Intent) result.getParcelable(AsyncScheduler.BUNDLE_RESULT_DATA)).getAction());
            }
            mLog.add("step " + actionId + " " + name);
            return true;
        }

        @Override
        public void onSequenceCompleted(int sequenceId, Bundle state) {
            mLog.add("done " + sequenceId + " " + state.getString("picked"));
        }

        @Override
        public void onSequenceFailed(int sequenceId, int actionId, Bundle state) {
            mLog.add("failed " + sequenceId);
        }
    }

    @Test
    public void waitingSequenceSurvivesAParcelledSaveAndResumes() {
        Steps before = new Steps();
        AsyncScheduler first = AsyncScheduler.create(before).withSequence(5, 1, 2).build();
        Bundle arguments = new Bundle();
        arguments.putString("name", "photo");
        first.run(5, arguments);
        Bundle saved = new Bundle();
        first.onSaveInstanceState(saved);

        // Writing and reading back through a Parcel forces every saved value to be serialised, as
        // when the process ends, instead of passing the same Bundle objects along.
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(saved);
        parcel.setDataPosition(0);
        Bundle restored = parcel.readBundle(getClass().getClassLoader());
        parcel.recycle();

        Steps after = new Steps();
        AsyncScheduler second = AsyncScheduler.create(after).withSequence(5, 1, 2).build();
        second.onRestoreInstanceState(restored);
        // The request code is the sequence id, 5.
        second.onActivityResult(5, Activity.RESULT_OK, new Intent("selfie"));

        assertEquals(List.of("wait photo"), before.mLog);
        assertEquals(List.of("step 1 photo", "step 2 photo", "done 5 selfie"), after.mLog);
    }
}
