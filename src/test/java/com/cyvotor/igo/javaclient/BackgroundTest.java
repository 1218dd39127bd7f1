package com.cyvotor.igo.javaclient;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.cyvotor.host.Device;
import com.cyvotor.host.ShadowNNG;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What happens to the engine when the app leaves the foreground, the screen goes off or a call comes. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
	@BeforeClass
	public static void freshDevice() {
		// Installed once. The single test runs its steps in order, each starting from the state
		// the last one left.
		Device.installFresh();
	}

	private static void assertState(ResumeHandler.State state) {
		// State changes arrive through the looper, so the check polls for up to 5000 ms instead of
		// reading once.
		assertTrue(state + " not " + ResumeHandler.INSTANCE.getState(), Device.runUntil(() -> ResumeHandler.INSTANCE.getState() == state, 5000));
	}

	private static void assertEngine(String status) {
		assertTrue(status, Device.runUntil(() -> status.equals(Device.engineStatus()), 5000));
	}

	private static void phone(String state) {
		Device.app().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
		Device.step();
	}

	@Test
	public void backgroundPolicy() {
		Device.start();

		// on the road, the engine waits in the background; idle past the timeout, it sleeps
		ShadowNNG.onTheRoad = true;
		Device.pause();
		assertState(ResumeHandler.State.BACKGROUND);
		assertEngine("NNG_ENGINE_LOST_FOCUS");
		// Idles one second past the shutdown timeout; retest(0) then re-evaluates at once instead
		// of waiting for its own check.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Config.background_shutdown_timeout + 1000));
		ResumeHandler.INSTANCE.retest(0);
		assertState(ResumeHandler.State.FULLY_PAUSED);

		// back in the foreground
		Device.resume();
		assertState(ResumeHandler.State.FOREGROUND);
		assertEngine("NNG_ENGINE_SET_FOCUS");

		// off the road, the background means sleep at once; with the screen off too, unless it
		// navigates in the background
		ShadowNNG.onTheRoad = false;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		Device.pause();
		assertState(ResumeHandler.State.FULLY_PAUSED);
		Device.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		Device.step();
		assertState(ResumeHandler.State.FULLY_PAUSED);
		// After this call, screen off leaves the engine in BACKGROUND instead of FULLY_PAUSED.
		ServerRunner.startServerAfterMediaScan(true);
		Device.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		Device.step();
		assertState(ResumeHandler.State.BACKGROUND);
		Device.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		Device.resume();
		assertState(ResumeHandler.State.FOREGROUND);

		// a call over the map: after it, the app comes back
		phone("RINGING");
		Device.pause();
		assertState(ResumeHandler.State.BACKGROUND);
		// Taken here, so the check after the call sees only an activity started once the call is
		// over.
		Device.lastStartedActivity();
		phone("IDLE");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(Device.lastStartedActivity().hasCategory(Intent.CATEGORY_LAUNCHER));
		Device.resume();
		assertState(ResumeHandler.State.FOREGROUND);

		// unless the settings say no
		Device.writeSysTxt("[android]\ndisable_restart_after_phone_call = 1\n");
		// The settings file is read again only on reload, so the new value needs this call.
		Config.reload(Config.RELOAD_ON_MEDIA_CHANGE);
		phone("OFFHOOK");
		Device.pause();
		phone("IDLE");
		// The same 3 seconds that brought the app back above, so a restart would have shown by
		// now.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertNull(Device.lastStartedActivity());
	}
}
