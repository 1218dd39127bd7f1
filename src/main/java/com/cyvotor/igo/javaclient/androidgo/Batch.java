package com.cyvotor.igo.javaclient.androidgo;

import com.cyvotor.igo.javaclient.DebugLogger;

public class Batch {
	public static final String BATCH = "BATCH";
	
	/**
	 * The batch starts out open. The callback can only fire after end() has been called.
	 */
	private boolean mStarted = true;
	private int mRunningTasks = 0;
	private boolean mSucceeded = true;
	
	AndroidGo.IActionSucceeded mSuccessCallback;
	
	/**
	 * Constructor
	 * @param completeCallback callback that will be triggered at the end of the batch
	 *   consists of single batch tasks.<br>
	 *   Can be null but then don't expect that batch will trigger the callback
	 */
	public Batch(AndroidGo.IActionSucceeded completeCallback) {
		mSuccessCallback = completeCallback;
		if (completeCallback == null) {
			DebugLogger.D2(getClass().toString(), "WARNING: endBatch callback is null. It doesn't have much use with null value :). You can't detect the end of the Batch...");
		}
	}
	
	/**
	 * The callback fires each time this check passes while the count is zero. A task started and
	 * completed after end() would make it fire again.
	 */
	private void checkAndCallSuccessCallback() {
		// If the batch is stopped and there are no more running tasks and
		//   the callback is set then trigger the callback
		if (!mStarted && mRunningTasks == 0 && mSuccessCallback != null) {
			mSuccessCallback.actionSucceeded(BATCH, mSucceeded);
		}
	}
	
	/**
	 * Signals the end of Batch (doesn't mean that the callback will be triggered)
	 */
	public void end() {
		mStarted = false;
		checkAndCallSuccessCallback();
	}
	
	/**
	 * Mark a task as running
	 */
	public void startTask() {
		// Must be called before the matching taskCompleted, otherwise the count can reach zero too
		// early and fire the callback.
		mRunningTasks++;
	}
	
	/**
	 * Lets the batch know that one of his registered task completed
	 * @param succeeded if there was any error inside the task then this parameter will cause to be false,
	 *   any other case will return true
	 */
	public void taskCompleted(boolean succeeded) {
		mRunningTasks--;
		// Once any task reports failure, the batch result stays false.
		mSucceeded = mSucceeded && succeeded;
		checkAndCallSuccessCallback();
	}	
}
