/*
 * Runs registered sequences of integer action ids in order, pausing whenever an action has to wait
 * for an activity, dialog, loader or permission result. run puts a copy of the registered queue
 * into SavedState, and handleSequence asks Callbacks.handleAction to perform the head action,
 * dropping it from the queue when handleAction returns true and stopping when it returns false.
 * Each on*Result method stores its result in the sequence's state bundle under its own key and
 * resumes the same loop, with the request code used as the sequence id. The host must forward its
 * save and restore calls so paused queues and state survive recreation; a sequence ends with
 * onSequenceCompleted or, after an AsyncSchedulerException, onSequenceFailed.
 */
package com.galnevik.internal.baseui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.Locale;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

@Keep
@KeepPublicProtectedClassMembers
public final class AsyncScheduler
{
	private static final Locale LOG_LOCALE = Locale.ENGLISH;
	private static final boolean LOG_DEBUG = false;

	private static final String TAG = AsyncScheduler.class.getSimpleName();

	private static final String STATE_SEQUENCE = "sequence";

	public static final String BUNDLE_ARGUMENTS = "arguments";
	public static final String BUNDLE_ON_ACTIVITY_RESULT = "on_activity_result";
	public static final String BUNDLE_RESULT_CODE = "result_code";
	public static final String BUNDLE_RESULT_DATA = "result_data";
	public static final String BUNDLE_ON_DIALOG_RESULT = "on_dialog_result";
	public static final String BUNDLE_ON_LOADER_RESULT = "on_loader_result";
	public static final String BUNDLE_ON_PERMISSIONS_RESULT = "on_permissions_result";
	public static final String BUNDLE_RESULT_PERMISSIONS = "result_permissions";
	public static final String BUNDLE_RESULT_GRANT = "result_grant";

	private final Callbacks mCallbacks;
	/**
	 * Maps each sequence id to its action ids in run order; it is the Builder's own map, so a
	 * withSequence call on that Builder after build still changes what run finds.
	 */
	private final HashMap<Integer, int[]> mSequenceMap;
	/**
	 * Holds one entry per running sequence, from createSequence until its queue runs empty or the
	 * sequence fails; isSequenceRunning tests for that entry.
	 */
	private SavedState mSavedState = new SavedState();

	private AsyncScheduler(final Builder builder)
	{
		if (builder == null)
		{
			throw new IllegalArgumentException("Builder can not be a null!");
		}

		mCallbacks = builder.getCallbacks();
		mSequenceMap = builder.getSequenceMap();
	}

	public static Builder create(final Callbacks callbacks)
	{
		return new Builder(callbacks);
	}

	/**
	 * Replaces the live state only when onSaveInstanceState wrote it, so queues that paused before
	 * recreation resume when their results arrive.
	 */
	public final void onRestoreInstanceState(final Bundle savedInstanceState)
	{
		if (savedInstanceState.containsKey(STATE_SEQUENCE))
		{
			mSavedState = savedInstanceState.getParcelable(STATE_SEQUENCE);
		}
	}
	
	public final void onSaveInstanceState(final Bundle outState)
	{
		outState.putParcelable(STATE_SEQUENCE, mSavedState);
	}

	/**
	 * requestCode must be the sequence id; for an id with no running sequence, putResults stores
	 * nothing and handleSequence returns null, so the call has no effect.
	 */
	public final void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		if (mSavedState != null)
		{
			try
			{
				mSavedState.putResults(requestCode, resultCode, data);
				final Bundle savedState = handleSequence(requestCode, null);
				if (savedState != null)
				{
					mCallbacks.onSequenceCompleted(requestCode, savedState);
				}
			}
			catch (final AsyncSchedulerException exception)
			{
				logException(TAG, LOG_DEBUG, exception);
				// The entry is dropped before onSequenceFailed runs, so that callback may call run
				// for the same id again.
				mSavedState.destroySequence(requestCode);
				mCallbacks.onSequenceFailed(requestCode, exception.getActionId(), exception.getCurrentState());
			}
			finally
			{
				recycleSavedState(requestCode);
			}
		}
	}

	public final void onDialogResult(final int requestCode, final int resultCode, final Bundle data)
	{
		if (mSavedState != null)
		{
			try
			{
				mSavedState.putResults(requestCode, resultCode, data);
				final Bundle savedState = handleSequence(requestCode, null);
				if (savedState != null)
				{
					mCallbacks.onSequenceCompleted(requestCode, savedState);
				}
			}
			catch (final AsyncSchedulerException exception)
			{
				logException(TAG, LOG_DEBUG, exception);
				mSavedState.destroySequence(requestCode);
				mCallbacks.onSequenceFailed(requestCode, exception.getActionId(), exception.getCurrentState());
			}
			finally
			{
				recycleSavedState(requestCode);
			}
		}
	}

	public final void onLoaderResult(final int requestCode, final Bundle data)
	{
		if (mSavedState != null)
		{
			try
			{
				mSavedState.putResults(requestCode, data);
				final Bundle savedState = handleSequence(requestCode, null);
				if (savedState != null)
				{
					mCallbacks.onSequenceCompleted(requestCode, savedState);
				}
			}
			catch (final AsyncSchedulerException exception)
			{
				logException(TAG, LOG_DEBUG, exception);
				mSavedState.destroySequence(requestCode);
				mCallbacks.onSequenceFailed(requestCode, exception.getActionId(), exception.getCurrentState());
			}
			finally
			{
				recycleSavedState(requestCode);
			}
		}
	}

	/**
	 * Same flow as onActivityResult; the result goes under BUNDLE_ON_PERMISSIONS_RESULT. Empty arrays
	 * (a request made while another is still open, which the system answers at once) are no answer:
	 * the sequence keeps waiting for the open request's result.
	 */
	public final void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
	{
		if (mSavedState != null && permissions.length != 0)
		{
			try
			{
				mSavedState.putResults(requestCode, permissions, grantResults);
				final Bundle savedState = handleSequence(requestCode, null);
				if (savedState != null)
				{
					mCallbacks.onSequenceCompleted(requestCode, savedState);
				}
			}
			catch (final AsyncSchedulerException exception)
			{
				logException(TAG, LOG_DEBUG, exception);
				mSavedState.destroySequence(requestCode);
				mCallbacks.onSequenceFailed(requestCode, exception.getActionId(), exception.getCurrentState());
			}
			finally
			{
				recycleSavedState(requestCode);
			}
		}
	}

	public final void run(final int sequenceId)
	{
		run(sequenceId, null);
	}

	/**
	 * Ignores the call while a sequence with this id is running, so one id has at most one pending
	 * queue; an unregistered id throws IllegalArgumentException.
	 */
	public final void run(final int sequenceId, final Bundle arguments)
	{
		final int[] sequence = mSequenceMap.get(sequenceId);
		if (sequence == null)
		{
			throw new IllegalArgumentException();
		}
		// SavedState gets a copy, so the array registered with the Builder is not the one handed
		// to the saved state that shiftQueue rewrites.
		final int[] cloneSequence = new int[sequence.length];
		System.arraycopy(sequence, 0, cloneSequence, 0, sequence.length);

		if (!mSavedState.isSequenceRunning(sequenceId))
		{
			try
			{
				mSavedState.createSequence(sequenceId, cloneSequence);
				// A sequence registered with no action ids is destroyed at once by getAction, so
				// this returns null and neither callback is called.
				Bundle savedState = handleSequence(sequenceId, arguments);
				if (savedState != null)
				{
					mCallbacks.onSequenceCompleted(sequenceId, savedState);
				}
			}
			catch (final AsyncSchedulerException exception)
			{
				logException(TAG, LOG_DEBUG, exception);
				mSavedState.destroySequence(sequenceId);
				mCallbacks.onSequenceFailed(sequenceId, exception.getActionId(), exception.getCurrentState());
			}
			finally
			{
				recycleSavedState(sequenceId);
			}
		}
	}

	private void recycleSavedState(final int sequenceId)
	{
	}

	/**
	 * Returns the sequence's state bundle once its last action completes, else null. With queue
	 * {10, 20}: handleAction for 10 returns true, so the queue shifts to {20}; handleAction for 20
	 * returns false, the loop breaks and null is returned. A later result call stores its bundle
	 * and runs 20 again; when that returns true the queue shifts to {}, getAction destroys the
	 * entry and returns NO_ACTION, and the local state bundle is returned because complete is
	 * still true.
	 */
	private Bundle handleSequence(final int sequenceId, final Bundle arguments) throws AsyncSchedulerException
	{
		boolean complete = false;
		Bundle savedState = mSavedState.getState(sequenceId);
		// Arguments are added only when non-null and not already present; every result method
		// passes null, so they come only from run.
		if (savedState != null && !savedState.containsKey(BUNDLE_ARGUMENTS) && arguments != null)
		{
			savedState.putBundle(BUNDLE_ARGUMENTS, arguments);
		}
		for (boolean first = true; ; first = false)
		{
			final int action = mSavedState.getAction(sequenceId);
			if (action == SavedState.NO_ACTION)
			{
				break;
			}
			else
			{
				complete = mCallbacks.handleAction(sequenceId, action, savedState);
				// Result bundles are removed once the first action of this pass has seen them, so
				// actions run straight after it in the same pass do not read a result meant for
				// the earlier one.
				if (first)
				{
					if (savedState != null)
					{
						savedState.remove(AsyncScheduler.BUNDLE_ON_ACTIVITY_RESULT);
						savedState.remove(AsyncScheduler.BUNDLE_ON_DIALOG_RESULT);
						savedState.remove(AsyncScheduler.BUNDLE_ON_LOADER_RESULT);
						savedState.remove(AsyncScheduler.BUNDLE_ON_PERMISSIONS_RESULT);
					}
				}
				if (complete)
				{
					mSavedState.shiftQueue(sequenceId);
					continue;
				}
				else
				{
					break;
				}
			}
		}

		// A pass that ends on a waiting action, or that found no action at all, yields null so the
		// caller does not report completion.
		if (!complete)
		{
			savedState = null;
		}

		return savedState;
	}

	/**
	 * Writes a warning only when logDebug is true; an exception without a message is logged with
	 * its stack trace instead.
	 */
	private static void logException(final String tag, final boolean logDebug, final Exception exception)
	{
		if (logDebug && exception != null)
		{
			final String exceptionMessage = exception.getMessage();
			if (TextUtils.isEmpty(exceptionMessage))
			{
				Log.w(tag, exception);
			}
			else
			{
				Log.w(tag, exceptionMessage);
			}
		}
	}

	/**
	 * Thrown from handleAction to abort a sequence; its action id and state bundle are what
	 * onSequenceFailed receives.
	 */
	@Keep
	@KeepPublicProtectedClassMembers
	public static final class AsyncSchedulerException extends Exception
	{
		private static final long serialVersionUID = -5152304992782037077L;

		private final int mActionId;
		private final Bundle mCurrentState;

		public AsyncSchedulerException(final int actionId, final Bundle currentState)
		{
			super();

			mActionId = actionId;
			mCurrentState = currentState;
		}

		AsyncSchedulerException(final String detailMessage, final int actionId, final Bundle currentState)
		{
			super(detailMessage);

			mActionId = actionId;
			mCurrentState = currentState;
		}

		AsyncSchedulerException(final Throwable throwable, final int actionId, final Bundle currentState)
		{
			super(throwable);

			mActionId = actionId;
			mCurrentState = currentState;
		}

		AsyncSchedulerException(final String detailMessage, final Throwable throwable, final int actionId, final Bundle currentState)
		{
			super(detailMessage, throwable);

			mActionId = actionId;
			mCurrentState = currentState;
		}

		private int getActionId()
		{
			return mActionId;
		}

		private Bundle getCurrentState()
		{
			return mCurrentState;
		}
	}

	@Keep
	@KeepPublicProtectedClassMembers
	public static final class SavedState extends BundleMap
	{
		public static final SavedState.Creator CREATOR = new SavedState.Creator();

		private static final String BUNDLE_STATE = "state";
		private static final String BUNDLE_QUEUE = "queue";

		/**
		 * An action id equal to -1 would be read as the end of the queue, so handleSequence would
		 * stop on it.
		 */
		private static final int NO_ACTION = -1;

		private SavedState()
		{
			super();
		}

		private SavedState(final Parcel source)
		{
			super(source);
		}

		private Bundle getState(final int sequenceId)
		{
			Bundle savedState = null;
			final Bundle sequenceState = super.get(sequenceId);
			if (sequenceState != null)
			{
				savedState = sequenceState.getBundle(BUNDLE_STATE);
			}

			return savedState;
		}

		private void createSequence(final int sequenceId, final int... cloneSequence)
		{
			final Bundle sequenceState = new Bundle();
			final Bundle savedState = new Bundle();
			sequenceState.putBundle(BUNDLE_STATE, savedState);
			sequenceState.putIntArray(BUNDLE_QUEUE, cloneSequence);

			super.put(sequenceId, sequenceState);
		}

		private void destroySequence(final int sequenceId)
		{
			final Bundle sequenceState = super.get(sequenceId);
			if (sequenceState != null)
			{
				sequenceState.clear();
			}

			super.remove(sequenceId);
		}

		private boolean isSequenceRunning(final int sequenceId)
		{
			return super.get(sequenceId) != null;
		}

		/**
		 * Returns the head of the queue without removing it; an empty or missing queue destroys
		 * the entry, so the sequence no longer counts as running and run may start it again.
		 */
		private int getAction(final int sequenceId)
		{
			int action = NO_ACTION;

			final Bundle sequenceState = super.get(sequenceId);
			if (sequenceState != null)
			{
				final int[] queue = sequenceState.getIntArray(BUNDLE_QUEUE);
				final boolean empty = queue == null || queue.length == 0;
				if (empty)
				{
					sequenceState.clear();
					destroySequence(sequenceId);
				}
				if (!empty)
				{
					action = queue[0];
				}
			}

			return action;
		}

		/**
		 * Drops the head by copying the rest into an array one shorter, e.g. {10, 20, 30} becomes
		 * {20, 30} and {20} becomes {}; the empty array is stored so the next getAction sees it
		 * and ends the sequence.
		 */
		private void shiftQueue(final int sequenceId)
		{
			final Bundle sequenceState = super.get(sequenceId);
			if (sequenceState != null)
			{
				final int[] queue = sequenceState.getIntArray(BUNDLE_QUEUE);
				if (queue != null && queue.length != 0)
				{
					final int[] shiftedQueue = new int[queue.length - 1];
					if (shiftedQueue.length != 0)
					{
						System.arraycopy(queue, 1, shiftedQueue, 0, shiftedQueue.length);
					}
					queue[0] = NO_ACTION;
					sequenceState.putIntArray(BUNDLE_QUEUE, shiftedQueue);
				}
			}
		}

		/**
		 * The overloads differ by parameter types: an Intent goes under BUNDLE_ON_ACTIVITY_RESULT,
		 * a code with a Bundle under BUNDLE_ON_DIALOG_RESULT, a lone Bundle under
		 * BUNDLE_ON_LOADER_RESULT and the arrays under BUNDLE_ON_PERMISSIONS_RESULT. A second
		 * result of one kind before it is consumed replaces the first.
		 */
		private void putResults(final int sequenceId, final int resultCode, final Intent resultData)
		{
			final Bundle sequenceState = super.get(sequenceId);
			if (sequenceState != null)
			{
				final Bundle savedState = sequenceState.getBundle(BUNDLE_STATE);
				if (savedState != null)
				{
					final Bundle onActivityResult = new Bundle();
					onActivityResult.putInt(BUNDLE_RESULT_CODE, resultCode);
					onActivityResult.putParcelable(BUNDLE_RESULT_DATA, resultData);

					savedState.putBundle(BUNDLE_ON_ACTIVITY_RESULT, onActivityResult);
				}
			}
		}

		private void putResults(final int sequenceId, final int resultCode, final Bundle resultData)
		{
			final Bundle sequenceState = super.get(sequenceId);
			if (sequenceState != null)
			{
				final Bundle savedState = sequenceState.getBundle(BUNDLE_STATE);
				if (savedState != null)
				{
					final Bundle onDialogResult = new Bundle();
					onDialogResult.putInt(BUNDLE_RESULT_CODE, resultCode);
					onDialogResult.putBundle(BUNDLE_RESULT_DATA, resultData);

					savedState.putBundle(BUNDLE_ON_DIALOG_RESULT, onDialogResult);
				}
			}
		}

		private void putResults(final int sequenceId, final Bundle resultData)
		{
			final Bundle sequenceState = super.get(sequenceId);
			if (sequenceState != null)
			{
				final Bundle savedState = sequenceState.getBundle(BUNDLE_STATE);
				if (savedState != null)
				{
					final Bundle onLoaderResult = new Bundle();
					onLoaderResult.putBundle(BUNDLE_RESULT_DATA, resultData);

					savedState.putBundle(BUNDLE_ON_LOADER_RESULT, onLoaderResult);
				}
			}
		}

		private void putResults(final int sequenceId, final String[] permissions, final int[] grantResults)
		{
			final Bundle sequenceState = super.get(sequenceId);
			if (sequenceState != null)
			{
				final Bundle savedState = sequenceState.getBundle(BUNDLE_STATE);
				if (savedState != null)
				{
					final Bundle onPermissionsResult = new Bundle();
					onPermissionsResult.putStringArray(BUNDLE_RESULT_PERMISSIONS, permissions);
					onPermissionsResult.putIntArray(BUNDLE_RESULT_GRANT, grantResults);

					savedState.putBundle(BUNDLE_ON_PERMISSIONS_RESULT, onPermissionsResult);
				}
			}
		}

		@Keep
		@KeepPublicProtectedClassMembers
		public static final class Creator implements Parcelable.Creator<SavedState>
		{
			@Override
			public final SavedState createFromParcel(final Parcel source)
			{
				return new SavedState(source);
			}

			@Override
			public final SavedState[] newArray(final int length)
			{
				return new SavedState[length];
			}
		}
	}

	@Keep
	@KeepPublicProtectedClassMembers
	public static final class Builder
	{
		private final Callbacks mCallbacks;
		private final HashMap<Integer, int[]> mSequenceMap;
		{
			mSequenceMap  = new HashMap<>();
		}

		private Builder(final Callbacks callbacks)
		{
			if (callbacks == null)
			{
				throw new IllegalArgumentException("Callbacks can not be a null!");
			}
			mCallbacks = callbacks;
		}

		/**
		 * Registering an id again replaces its actions; only null is rejected, so an empty list is
		 * accepted and makes run end without calling either callback.
		 */
		public Builder withSequence(final int sequenceId, final int... actionIds)
		{
			if (actionIds == null)
			{
				throw new IllegalArgumentException("Sequence can not be empty!");
			}
			mSequenceMap.put(sequenceId, actionIds);

			return this;
		}

		final Callbacks getCallbacks()
		{
			return mCallbacks;
		}

		final HashMap<Integer, int[]> getSequenceMap()
		{
			return mSequenceMap;
		}

		public final AsyncScheduler build()
		{
			return new AsyncScheduler(this);
		}
	}

	@Keep
	@KeepPublicProtectedClassMembers
	public interface Callbacks
	{
		/**
		 * Returning true marks the action done and runs the next one in the same pass; false
		 * leaves it at the head, to be called again with the same state bundle when a result for
		 * this sequence id arrives. Throwing AsyncSchedulerException fails the sequence.
		 */
		boolean handleAction(final int sequenceId, final int actionId, final Bundle savedState) throws AsyncSchedulerException;

		/**
		 * Receives the sequence's state bundle, which also holds BUNDLE_ARGUMENTS when run was
		 * given arguments.
		 */
		void onSequenceCompleted(final int sequenceId, final Bundle resultState);

		void onSequenceFailed(final int sequenceId, final int actionId, final Bundle currentState);
	}
}
