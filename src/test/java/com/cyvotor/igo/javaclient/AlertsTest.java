/*
 * Tests alerts raised through Application.alert by building the WarnerBrothers activity from the
 * intent of the last started activity. A receiver registered for the alert's action collects each
 * reported press into told, and the checks read its ClientId and Button extras. The steps share
 * told and must run in this order, since the expected counts and indexes build on the earlier
 * alerts.
 */
package com.cyvotor.igo.javaclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cyvotor.host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The app's alerts: a message with up to three buttons, whose press is told to the one who asked. */
@RunWith(RobolectricTestRunner.class)
public class AlertsTest {
	/**
	 * Shared by every step, so an index into it depends on how many presses were reported before.
	 */
	private final List<Intent> told = new ArrayList<Intent>();

	private WarnerBrothers alertShown() {
		// Uses the intent of the most recently started activity, so it must follow the alert call
		// that started it.
		return Robolectric.buildActivity(WarnerBrothers.class, Device.lastStartedActivity()).setup().get();
	}

	private void listen(String action) {
		Device.app().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				told.add(intent);
			}
		}, new IntentFilter(action));
	}

	@Test
	public void alertsShowTheirButtonsAndTellThePress() {
		final Application app = Device.app();
		listen("com.example.BOX");

		// The 0 before the labels is the timeout in seconds that the timed alert below sets to 1.
		app.alert("Arrived?", 5, "com.example.BOX", 0, "Yes", "No", "Later", "Never");
		WarnerBrothers alert = alertShown();
		assertEquals("Arrived?", ((TextView) alert.findViewById(R.id.warner_message)).getText().toString());
		final Button third = alert.findViewById(R.id.warner_button3);
		assertEquals("Later", third.getText().toString());
		third.performClick();
		// Lets the broadcast from the click reach the receiver before told is read.
		Device.step();
		assertEquals(1, told.size());
		assertEquals(5, told.get(0).getIntExtra("ClientId", 0));
		// Buttons count from 1, so the third one, Later, reports 3; 0 is for the timeout.
		assertEquals(3, told.get(0).getIntExtra("Button", 0));
		assertTrue(alert.isFinishing());

		// no buttons given: one to dismiss it, and nobody to tell
		app.alert("Just so you know", 0, "com.example.BOX", 0);
		alert = alertShown();
		assertEquals("Dismiss", ((Button) alert.findViewById(R.id.warner_button1)).getText().toString());
		assertEquals(View.GONE, alert.findViewById(R.id.warner_button2).getVisibility());
		alert.findViewById(R.id.warner_button1).performClick();
		Device.step();
		assertEquals(1, told.size());

		// a timeout in seconds closes it and tells button 0
		app.alert("Going soon", 6, "com.example.BOX", 1, "OK");
		final WarnerBrothers timed = alertShown();
		// Waits up to 5000 ms, well past the 1-second timeout, for the second report.
		assertTrue(Device.runUntil(() -> told.size() == 2, 5000));
		assertEquals(0, told.get(1).getIntExtra("Button", -1));
		assertTrue(timed.isFinishing());

		// the start that takes too long, in plain words
		app.startupTimeoutPopup();
		assertEquals(app.getString(R.string.startup_timeout), Device.lastStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}
}
