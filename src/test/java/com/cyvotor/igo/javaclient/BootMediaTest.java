package com.cyvotor.igo.javaclient;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.cyvotor.host.Device;
import com.cyvotor.host.ShadowNNG;
import com.cyvotor.igo.primo.PrimoService;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starting at boot with no activity, and the data volume's media events. */
@RunWith(RobolectricTestRunner.class)
public class BootMediaTest {
	/**
	 * Runs once for the class, so these files are in place before Device.boot reads them in the
	 * test.
	 */
	@BeforeClass
	public static void installedBefore() throws Exception {
		Device.installFresh();
		// the app has run before: its data is installed, and it is to start on boot
		final File data = new File(System.getenv("ANDROID_DATA"), "data/com.cyvotor.igo.javaclient");
		// The sentinel copied from the bundled raw resource marks the data as installed by this
		// package, so its sys.txt is read.
		Files.copy(Paths.get("src/main/res/raw/sentinel.txt"), new File(data, "sentinel.txt").toPath());
		Files.write(new File(data, "sys.txt").toPath(), "[android]\nstart_on_boot = 1\n".getBytes());
		Device.cardFolder().mkdirs();
	}

	private static Intent media(String action, String volume) {
		return new Intent(action, Uri.fromFile(new File(volume)));
	}

	@Test
	public void bootStartsTheEngineInTheBackgroundAndTheCardsEventsFollow() throws Exception {
		Device.boot();
		final String card = System.getProperty("device.sdcard");

		Device.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// The service alone is not enough: the engine has started only once Suspend has been
		// called. Waits up to 45 seconds.
		assertTrue(Device.runUntil(() -> Device.service(PrimoService.class) != null && ShadowNNG.lastCall("Suspend") != null, 45000));
		assertNotNull(ShadowNNG.lastCall("StartEngine"));
		assertEquals("NNG_ENGINE_LOST_FOCUS", Device.engineStatus());
		assertTrue(ServerRunner.background_navigation);
		assertNull(Application.getIgoActivity());

		// while the media scanner runs, a start waits for it
		Device.sendBroadcast(media(Intent.ACTION_MEDIA_SCANNER_STARTED, card));
		Device.step();
		// The wait blocks while the scanner runs. Being still alive after 300 ms shows this, and
		// the finished broadcast must release it within 2 seconds.
		final Thread waiting = new Thread(Application::waitMediaScanning);
		waiting.start();
		waiting.join(300);
		assertTrue(waiting.isAlive());
		Device.sendBroadcast(media(Intent.ACTION_MEDIA_SCANNER_FINISHED, card));
		Device.step();
		waiting.join(2000);
		assertFalse(waiting.isAlive());

		// the card mounted long after the boot brings the app to the front
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		// The result is dropped; the call is made only for its effect on the lastStartedActivity
		// check after the mount.
		Device.lastStartedActivity();
		Device.sendBroadcast(media(Intent.ACTION_MEDIA_MOUNTED, card));
		Device.step();
		assertTrue(Device.lastStartedActivity().hasCategory(Intent.CATEGORY_LAUNCHER));

		// another volume goes: nothing happens; the data volume goes: the app exits
		Device.sendBroadcast(media(Intent.ACTION_MEDIA_EJECT, "/mnt/usb"));
		Device.step();
		assertFalse(Application.exitOnDestroy);
		Device.sendBroadcast(media(Intent.ACTION_MEDIA_EJECT, card));
		assertTrue(Device.runUntil(() -> ShadowNNG.lastCall("StopEngine") != null, 5000));
		assertTrue(Application.exitOnDestroy);
	}
}
