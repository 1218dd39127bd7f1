package com.cyvotor.igo.javaclient;

import com.cyvotor.host.Device;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;
import com.cyvotor.igo.javaclient.sdcard.Karton;
import com.cyvotor.igo.javaclient.sdcard.Kartonok;
import com.cyvotor.igo.javaclient.sdcard.Mount;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The settings: bundled sys.txt, the device ini of config.zip, the engine's sys.txt, and what is read from them. */
@RunWith(RobolectricTestRunner.class)
public class ConfigTest {
	@BeforeClass
	public static void freshDevice() {
		Device.installFresh();
		// Section and key names are mixed case here and are read back in lower case. The bad line
		// has no equals sign, and the [sound] section after it must still be read.
		Device.writeSysTxt("; the engine's settings\n[Interface]\nVoice = \"Kate\"\nCount = 42\nRatio = 4.2\n"
				+ "Flag = true\nbad line\n[sound]\nandroid_muting_device = 1\n");
	}

	@Test
	public void settingsComeInLayersAndFeedTheApp() throws Exception {
		// before the first start: the bundled layers only
		assertEquals(2, Config.getInt("sound", "android_muting_device", -1));
		assertEquals("default_android", Config.getString("aliases", "generic", null)); // UTF-8 with a byte-order mark
		assertEquals("default android", Config.getString("device", "name", null)); // without one
		assertNull("the engine's sys.txt waits for a matching sentinel", Config.getString("interface", "voice", null));

		Device.start();
		assertEquals("Kate", Config.getString("interface", "voice", null));
		assertEquals(1, Config.getInt("sound", "android_muting_device", -1));
		assertEquals(42, Config.getInt("interface", "count", 0));
		assertEquals(4.2, Config.getDouble("interface", "ratio", 0), 1e-9);
		// 4.2 is not an integer, so the default 7 comes back rather than a truncated 4.
		assertEquals(7, Config.getInt("interface", "ratio", 7));
		// "true" is not a number, so the default true is returned. A number such as 42 below reads
		// as true.
		assertTrue("only numbers are booleans", Config.getBool("interface", "flag", true));
		assertFalse(Config.getBool("interface", "count", false) == false);
		// the engine reads them too, once its start-up phase is reached
		assertEquals(1, AndroidGo.getInstance().getSysConfig().getInt("sound", "android_muting_device", 0));
		assertEquals("Kate", AndroidGo.getInstance().getSysConfig().getString("interface", "voice", ""));

		// screen sizes: the largest entry that the display holds
		Device.writeSysTxt("[android]\nscreen_xy = \"1280_720:1280x720/720x1280,800_480:800x480/480x800:fullscreen\"\n");
		// Settings are read again only on reload; without it the new screen_xy would not be seen.
		Config.reload(Config.RELOAD_ON_MEDIA_CHANGE);
		// 800x480 matches the 800_480 entry: x is 800, y is 480, and x2 is 480 from its portrait
		// form. Its fullscreen flag sets Config.fullscreen. At 480x800, x and x2 swap.
		Device.app().surfaceSizeChanged(800, 480);
		Application.ScreenSizes sizes = Device.app().getScreenSizes();
		assertEquals(800, sizes.mSize_x);
		assertEquals(480, sizes.mSize_y);
		assertEquals(480, sizes.mSize_x2);
		assertTrue(Config.fullscreen);
		Device.app().surfaceSizeChanged(480, 800);
		sizes = Device.app().getScreenSizes();
		assertEquals(480, sizes.mSize_x);
		assertEquals(800, sizes.mSize_x2);

		// the OS language keys, from the list on the card before the built-in one
		assertEquals("english US,english US", Application.getOSLanguageKeys());
		final File codes = new File(Config.sdcardDir + "content/config/oslangcodes.ini");
		codes.getParentFile().mkdirs();
		Files.write(codes.toPath(), "en_US = english custom\nen = \"english\"\n".getBytes());
		Application.reInit();
		assertEquals("english custom,english", Application.getOSLanguageKeys());

		// a data folder that is not where the settings say is searched for on the mounts: one
		// of a name of its own, at the root of a mount where it can be made
		final String name = "navdata-" + System.nanoTime();
		Path data = null;
		// Uses the first mount other than / where a directory of this unique name can be made; the
		// directory is deleted in finally.
		for (String line : Files.readAllLines(Paths.get("/proc/mounts"))) {
			final String dir = line.split("\\s+")[1];
			if (!dir.equals("/") && new File(dir, name).mkdir()) {
				data = Paths.get(dir, name);
				break;
			}
		}
		try {
			Device.writeSysTxt("[folders]\nsdcardpath = \"/nonexistent/\"\nlinked_root = \"/nonexistent/files/\"\n"
					+ "data_folder_name = \"" + name + "\"\n");
			Config.reload(Config.RELOAD_ON_MEDIA_CHANGE);
			assertEquals(data.toRealPath() + "/", new File(Config.sdcardDir).toPath().toRealPath() + "/");
			assertTrue(Config.sdcardRoot.length() > 0 && Config.sdcardDir.startsWith(Config.sdcardRoot));

			// the mounts as card candidates: the one that holds the data scores higher, and the
			// list goes from the highest score down, negative scores too
			Config.nonNaviRoot = "/proc|/sys";
			final Kartonok mounts = Mount.getSDList();
			int previous = Integer.MAX_VALUE;
			Karton holder = null;
			for (Karton row : mounts) {
				final int score = Integer.parseInt(row.getOrDefault("mount_sdscore", "0")) + Integer.parseInt(row.getOrDefault("cid_sdscore", "0"));
				assertTrue("mount scores out of order", score <= previous);
				previous = score;
				if (data.getParent().toString().equals(row.get("mount_dir")))
					holder = row;
			}
			final int held = Integer.parseInt(holder.get("mount_sdscore"));
			// With the settings' root moved away from the mount that holds the data, guessIsSD
			// lowers that mount's mount_sdscore by exactly 12.
			Config.sdcardRoot = "/elsewhere/";
			Mount.guessIsSD(holder);
			assertEquals(12, held - Integer.parseInt(holder.get("mount_sdscore")));
		} finally {
			Files.delete(data);
		}
	}
}
