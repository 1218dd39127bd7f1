package com.cyvotor.igo.javaclient;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.cyvotor.host.Device;
import com.cyvotor.host.ShadowNNG;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Launched without its card, the app asks for it, and goes on once it is back. */
@RunWith(RobolectricTestRunner.class)
public class SdCardTest {
	@BeforeClass
	public static void freshDevice() {
		Device.installFresh();
	}

	@Test
	public void missingCardIsAskedForUntilItIsBack() {
		Device.boot();
		// Ejected before the launch, so the first card check fails.
		Device.ejectCard();
		final MainActivity main = Device.launch().get();
		Device.step();

		// the launcher's activity gives way to the card screen, and a notification waits
		assertTrue(main.isFinishing());
		// The activity finishes without the process exiting, so the card screen and the
		// notification can stay.
		assertTrue(main.mNoSystemExit);
		assertNull(ShadowNNG.lastCall("StartEngine"));
		final NotificationManager nm = (NotificationManager) Device.app().getSystemService(Context.NOTIFICATION_SERVICE);
		final Notification n = shadowOf(nm).getNotification(Application.NOTIFY_ID_MISSING_SDCARD);
		assertEquals(main.getString(R.string.app_name), n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(main.getString(R.string.sdcard_missing), n.extras.getString(Notification.EXTRA_TEXT));
		assertTrue("dated when it was shown", n.when > 0);
		// Tapping the notification opens the card screen, and dismissing it sends ACTION_CLEAR.
		assertEquals(InsertSDCard.ACTION_DEFAULT, shadowOf(n.contentIntent).getSavedIntent().getAction());
		assertEquals(InsertSDCard.ACTION_CLEAR, shadowOf(n.deleteIntent).getSavedIntent().getAction());

		final Intent ask = Device.lastStartedActivity();
		assertEquals(InsertSDCard.ACTION_DEFAULT, ask.getAction());
		final InsertSDCard screen = Robolectric.buildActivity(InsertSDCard.class, ask).setup().get();
		assertEquals(main.getString(R.string.insert_sd_card), ((TextView) screen.findViewById(R.id.insert_sd_card_message)).getText().toString());

		// the card is back: the screen and the notification go, and the app comes to the front
		Device.insertCard();
		Device.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(new File(System.getProperty("device.sdcard")))));
		assertTrue(screen.isFinishing());
		assertNull(shadowOf(nm).getNotification(Application.NOTIFY_ID_MISSING_SDCARD));
		assertTrue(Device.lastStartedActivity().hasCategory(Intent.CATEGORY_LAUNCHER));

		// out again, and the notification swept away: its state is cleared
		Device.ejectCard();
		// Shows the notification again for the ejected card.
		Application.checkForSDCard(true);
		assertTrue(Application.isThereSDNotification());
		// ACTION_CLEAR finishes the screen at once and only resets the notification state.
		final InsertSDCard cleared = Robolectric.buildActivity(InsertSDCard.class, new Intent(InsertSDCard.ACTION_CLEAR)).setup().get();
		assertTrue(cleared.isFinishing());
		assertFalse(Application.isThereSDNotification());
	}
}
