package com.cyvotor.igo.javaclient;

import android.content.Intent;
import android.net.Uri;

import com.cyvotor.host.Device;
import com.cyvotor.host.ShadowNNG;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The card is mounted shortly after boot and asks to start on boot: the engine starts in the background. */
@RunWith(RobolectricTestRunner.class)
public class CardAfterBootTest {
	@BeforeClass
	public static void installedBefore() throws Exception {
		Device.installFresh();
		// installed before: the data folder's sys.txt links to the card's, which does not start on boot
		final File data = new File(System.getenv("ANDROID_DATA"), "data/com.cyvotor.igo.javaclient");
		Files.copy(Paths.get("src/main/res/raw/sentinel.txt"), new File(data, "sentinel.txt").toPath());
		Device.writeSysTxt("[android]\nstart_on_boot = 0\n");
		// Through this link, rewriting the card's sys.txt changes what the data folder reads.
		Files.createSymbolicLink(new File(data, "sys.txt").toPath(), new File(Device.cardFolder(), "sys.txt").toPath());
	}

	@Test
	public void cardMountedSoonAfterBootStartsTheEngine() {
		Device.boot();
		Device.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Device.step();
		// With start_on_boot = 0 at boot, the boot broadcast alone must not start the engine.
		assertNull(ShadowNNG.lastCall("StartEngine"));

		// the card comes back with its own sys.txt, which asks to start on boot
		Device.writeSysTxt("[android]\nstart_on_boot = 1\n");
		Device.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(new File(System.getProperty("device.sdcard")))));
		assertTrue(Device.runUntil(() -> ShadowNNG.lastCall("Suspend") != null, 45000));
		assertEquals("NNG_ENGINE_LOST_FOCUS", Device.engineStatus());
		// A start on mount stays in the background: no exit flag and no activity.
		assertFalse(Application.exitOnDestroy);
		assertNull(Application.getIgoActivity());
	}
}
