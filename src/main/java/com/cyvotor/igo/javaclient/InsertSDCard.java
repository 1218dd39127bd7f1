/*
 * An activity that either shows a screen asking for the SD card or records that the warning was
 * cleared, chosen by the intent action. show() starts it from the application context. onCreate
 * registers the instance with Application and handles the first intent. Because of SINGLE_TOP, a
 * running top instance receives later intents through onNewIntent instead.
 */
package com.cyvotor.igo.javaclient;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

/**
 * Asks the user to insert the SD card.
 */
public final class InsertSDCard extends Activity
{
	public static final String ACTION_CLEAR = "com.cyvotor.igo.javaclient.InsertSDCard.CLEAR";
	public static final String ACTION_DEFAULT = "com.cyvotor.igo.javaclient.InsertSDCard.DEFAULT";

	private static final String logname = "InsertSDCard";

	/**
	 * Shows the insert SD card screen or clears the warning, depending on the intent action.
	 */
	private void processIntent(final Intent reason, final boolean allowNotification)
	{
		final String action = reason.getAction();

		if (action.equals(ACTION_DEFAULT))
		{
			DebugLogger.D5(logname, "Saying: insert SD card");

			// The layout is only built from onCreate, because requestWindowFeature must come
			// before setContentView. A repeated DEFAULT intent through onNewIntent only logs.
			if (allowNotification)
			{
				requestWindowFeature(Window.FEATURE_LEFT_ICON);

				setContentView(R.layout.insert_sd_card);

				final Button b = (Button)findViewById(R.id.insert_sd_card_button);
				if (b != null)
				{
					final InsertSDCard myself = this;

					b.setOnClickListener(
							new View.OnClickListener()
					{
						public void onClick(final View v)
						{
							myself.finish();
						}
					});
				}

				getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.appicon);
			}
		}
		else if (action.equals(ACTION_CLEAR))
		{
			DebugLogger.D5(logname, "SD card warning cleared");
			Application.setSDNotificationCleared(true);

			finish();
		}
		else
		{
			// Any other action closes the screen without showing anything.
			finish();
		}
	}

	public static void show()
	{
		if (Application.getIgoActivity() != null)
		{
			Application.getIgoActivity().mNoSystemExit = true;
		}

		final Intent intent = new Intent(InsertSDCard.ACTION_DEFAULT);
		// Limits the action-only intent to this app's package.
		intent.setPackage(Application.anApplication.getPackageName());
		// NEW_TASK is needed because the start comes from the application context, not from an
		// activity. SINGLE_TOP reuses an instance already on top.
		intent.setFlags(
				Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

		Application.anApplication.startActivity(intent);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		DebugLogger.D5(logname, "onCreate");
		Application.setInsertSDCard(this);

		processIntent(getIntent(), true);
	}

	@Override
	protected void onNewIntent(final Intent intent)
	{
		super.onNewIntent(intent);
		processIntent(intent, false);
	}
}
