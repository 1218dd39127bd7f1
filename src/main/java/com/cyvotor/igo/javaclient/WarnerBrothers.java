/*
 * Shows a message box activity that gets its text, up to three button labels, an optional timeout
 * and a reply target from the launching intent, and broadcasts which button closed it. onCreate
 * passes the intent to processIntent, which reads ClientId, Intent and Timeout, inflates the
 * layout, binds the buttons and labels them. A click or the timeout calls informClient, which
 * sends one broadcast with ClientId and the button number (0 on timeout), then clears the client
 * so no second reply is sent. A later intent with ACTION_DEFAULT changes nothing; any other action
 * closes the box.
 */
package com.cyvotor.igo.javaclient;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public final class WarnerBrothers extends Activity {

	private static final String logname = WarnerBrothers.class.getSimpleName();

	/**
	 * Lets the listener and the timer task reach the activity, since this inside them names the
	 * anonymous class.
	 */
	final WarnerBrothers myself = this;

	// Some actions to identify the various Intent-based operations of the WarnerBrothers class:
	public static final String ACTION_DEFAULT = "com.cyvotor.igo.javaclient.WarnerBrothers.DEFAULT";
	public static final String ACTION_CLEAR = "com.cyvotor.igo.javaclient.WarnerBrothers.CLEAR";

	// Member variables ---------------------------------------------------------
	private int mClientId = 0; // It's "0" when no valid client
	private String mIntentStr = ""; // It's "" when no valid client
	private Timer mTimeoutTimer = null;
	/**
	 * Filled by setOnClickListener; slot i holds the button reported as number i + 1.
	 */
	private Button[] mButtons = { null, null, null };

	// Private methods ----------------------------------------------------------
	private String getButtonLabelFromIntent(Intent intent, int buttonNumber) {
		final String buttonKey = "Button" + buttonNumber;
		if (intent.hasExtra(buttonKey))
			return intent.getExtras().getString(buttonKey);
		else
			return null;
	}

	// ---------------------------------------------------------------------------
	// Synchronized: the timeout's thread and a button on the UI thread may both inform the client.
	private synchronized void informClient(int id) {
		// A reply needs both a client ID and an action; the reset below turns any later call into
		// a no-op.
		if (mClientId != 0 && !mIntentStr.equals("")) {
			DebugLogger.D4(logname, "onClick clientId=" + mClientId + " intentStr=" + mIntentStr + " id=" + id);
			Intent sndIntent = new Intent(mIntentStr);
			sndIntent.putExtra("ClientId", mClientId);
			sndIntent.putExtra("Button", id);
			sendBroadcast(sndIntent);
			mClientId = 0;
			mIntentStr = "";
		}
	}

	// ---------------------------------------------------------------------------
	private void processIntent(Intent intent, boolean firstTime) {
		final String action = intent.getAction();
		if (action.equals(ACTION_DEFAULT)) {
			// onNewIntent passes false, so a later ACTION_DEFAULT intent does not set the box up
			// again.
			if (firstTime) { // Just once (if there is more activity)
				final Bundle extras = intent.getExtras();

				// clientID ------------------------------------------------
				if (intent.hasExtra("ClientId")) {
					mClientId = extras.getInt("ClientId", 0);
					DebugLogger.D4(logname, "ClientId = " + mClientId);
				}

				// intentStr ------------------------------------------------
				if (intent.hasExtra("Intent")) {
					mIntentStr = extras.getString("Intent");
					DebugLogger.D4(logname, "IntentStr = " + mIntentStr);
				}

				// Timeout --------------------------------------------------
				if (intent.hasExtra("Timeout")) {
					final int timeout = extras.getInt("Timeout");
					if (timeout > 0) {
						DebugLogger.D4(logname, "Timeout = " + timeout);
						startTimeout(timeout);
					}
				}

				// Activity initialisation ---------------------------------
				requestWindowFeature(Window.FEATURE_LEFT_ICON);
				setContentView(R.layout.warner_brothers);

				// Set the label -------------------------------------------
				DebugLogger.D4(logname, "Saying ...");
				if (intent.hasExtra(Intent.EXTRA_TEXT)) {
					final TextView warner_message = (TextView) findViewById(R.id.warner_message);
					if (warner_message != null) {
						CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
						DebugLogger.D4(logname, "... " + text);
						warner_message.setText(text);
					}
				}

				// Set click listeners -------------------------------------
				if (setOnClickListener()) {
					// Set the buttons -------------------------------------
					setButtons(intent);
					// Set the icons -------------------
					getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.appicon);
				}
				// Broken resources, exit Warner Brothers --------------------
				else {
					DebugLogger.D2(logname, "Resource error (missing buttons in warner_brothers)");
					// Without all three buttons the box closes at once and the client is never
					// informed.
					myself.finish();
				}

			}
		}
		// Any other action is invalid
		else if (action.equals(ACTION_CLEAR)) {
			// ACTION_CLEAR closes the box without a reply; onDestroy then cancels a pending
			// timeout.
			myself.finish();
		} else {
			myself.finish();
		}
	}

	// ---------------------------------------------------------------------------
	private void setButtons(Intent intent) {
		int numberOfNotNullButtons = 0;
		for (int i = 0; i < 3; i++) {
			String str = getButtonLabelFromIntent(intent, i + 1);
			if (str != null) {
				// Safe to dereference only because setButtons runs after setOnClickListener has
				// found all three buttons.
				mButtons[i].setText(str);
				mButtons[i].setVisibility(View.VISIBLE);
				numberOfNotNullButtons++;
			} else {
				mButtons[i].setVisibility(View.GONE);
			}
		}
		if (numberOfNotNullButtons == 0) {
			// With no labels given, button 1 shows Dismiss and reports number 1.
			mButtons[0].setText("Dismiss");
			mButtons[0].setVisibility(View.VISIBLE);
		}
	}

	// ---------------------------------------------------------------------------
	// For each button set a listener
	// ---------------------------------------------------------------------------
	private boolean setOnClickListener() {
		mButtons[0] = (Button) findViewById(R.id.warner_button1);
		mButtons[1] = (Button) findViewById(R.id.warner_button2);
		mButtons[2] = (Button) findViewById(R.id.warner_button3);
		boolean isOk = true;
		for (int i = 0; i < 3; i++) {
			if (mButtons[i] != null) {
				mButtons[i].setOnClickListener(myClickListener);
			}
			// Some button is missing:
			else {
				isOk = false;
			}
		}
		return isOk;
	}

	// ---------------------------------------------------------------------------
	// Start the timeout timer for non-modal boxes.
	// (Only one non-modal can be used for timeout.)
	// ---------------------------------------------------------------------------
	private boolean startTimeout(int timeout) {
		boolean ret = false;
		if (mTimeoutTimer != null) {
			DebugLogger.D4(logname, "Timer is busy, no timeout is possible");
		} else {
			// Values above 1000 are taken as milliseconds and others as seconds: 5 becomes 5000
			// ms, 1500 stays 1500 ms, and 1000 becomes 1000000 ms.
			if (timeout > 1000)
				timeout *= 1; // Already in milliseconds
			else
				timeout *= 1000; // Seconds: convert to milliseconds;
			// The task keeps its own timer: a button may clear the field meanwhile.
			final Timer timer = mTimeoutTimer = new Timer();
			try {
				TimerTask task = new TimerTask() {
					@Override
					public void run() {
						// Cancelling inside the task ends the timer's thread after this single
						// run; button 0 reports the timeout.
						timer.cancel();
						informClient(0);
						myself.finish();
					}
				};
				mTimeoutTimer.schedule(task, timeout);
				ret = true;
			} catch (IllegalArgumentException e) {
				DebugLogger.D4(logname, "Invalid delay:" + timeout);
			} catch (IllegalStateException e) {
				DebugLogger.D4(logname, "Invalid timer state:" + e);
			}
		}
		return ret;
	}

	// Button listener --------------------------------------------------------
	View.OnClickListener myClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// id stays 1 if the clicked view is none of the three buttons.
			int i = 0, id = 1;
			for (i = 0; i < 3; i++) {
				if (v.equals(mButtons[i])) {
					id = i + 1;
					break;
				}
			}

			// Cancelling here keeps the timeout from firing after the click.
			if (mTimeoutTimer != null) {
				mTimeoutTimer.cancel();
				mTimeoutTimer = null;
			}

			informClient(id);
			myself.finish();
		}
	};

	// Activity Constructor ---------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DebugLogger.D4(logname, "onCreate");
		processIntent(this.getIntent(), true);
	}

	// A pending timeout ends with the activity.
	@Override
	protected void onDestroy() {
		// Stops a pending timeout so it cannot reply after the box is gone.
		if (mTimeoutTimer != null) {
			mTimeoutTimer.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		processIntent(intent, false);
	}
}
