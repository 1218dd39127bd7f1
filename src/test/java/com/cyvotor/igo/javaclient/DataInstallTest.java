package com.cyvotor.igo.javaclient;

import android.content.res.Resources;

import com.cyvotor.host.Device;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The bundled data: installed at the first start, refreshed only where it is newer, and the factory reset. */
@RunWith(RobolectricTestRunner.class)
public class DataInstallTest {
	/**
	 * Modification time in milliseconds that the extracted bundled files keep; a refresh compares
	 * against it to tell older from newer.
	 */
	private static final long ZIP_TIME = 1785542400000L;
	private static final File SAVED = new File(Device.cardFolder(), "save/route.sav");
	private static final File TRIGGER = new File(System.getenv("ANDROID_DATA"), "data/com.cyvotor.igo.javaclient/reset.now");

	@BeforeClass
	public static void freshDevice() throws Exception {
		Device.installFresh();
		// Names the trigger file in the data folder. Its presence at the start causes the reset.
		Device.writeSysTxt("[android]\nfactory_reset = \"reset.now\"\n");
		SAVED.getParentFile().mkdirs();
		SAVED.createNewFile();
		TRIGGER.createNewFile();
	}

	@Test
	public void bundledDataIsInstalledAndRefreshedAndResetOnRequest() throws Exception {
		Device.start();
		final Resources res = Device.app().getResources();
		final File content = new File(Device.cardFolder(), "content");
		final File lang = new File(content, "lang/english_us.gro"), voice = new File(content, "voice/english_us.gro");

		// installed: the content on the card, linked from the data folder, and the sentinel
		assertEquals(content.toPath().toRealPath(), Paths.get(Config.serverFolder, "content").toRealPath());
		assertTrue(lang.isFile() && voice.isFile());
		assertEquals(ZIP_TIME, lang.lastModified());
		// The sentinel on disk is, byte for byte, the app's sentinel info, and sentinelMatch
		// depends on it.
		assertArrayEquals(Application.getSentinelInfo().getBytes(), Files.readAllBytes(Paths.get(Config.serverFolder, "sentinel.txt")));
		assertTrue(Application.sentinelMatch(res));
		assertTrue(new File(Config.serverFolder, "kuka_logger.txt").isFile());

		// the trigger file of the factory reset was there: the saved data went, and the user was told
		assertFalse(SAVED.exists());
		assertFalse(TRIGGER.exists());
		assertEquals(Device.app().getString(R.string.factory_reset), ShadowToast.getTextOfLatestToast());
		// without the trigger nothing goes
		SAVED.getParentFile().mkdirs();
		SAVED.createNewFile();
		DataInstaller.checkFactoryReset(null);
		assertTrue(SAVED.exists());

		// a later start with a missing file: only what is missing or older is extracted again
		Files.write(lang.toPath(), "changed".getBytes());
		lang.setLastModified(ZIP_TIME);
		Files.delete(voice.toPath());
		// Not forced: only files that are missing or older than their bundled copy are written
		// again.
		assertEquals(null, DataInstaller.RebuildDataDir(res, false));
		assertEquals("changed", new String(Files.readAllBytes(lang.toPath())));
		assertTrue(voice.isFile());

		// a new package (forced): the links come back
		final Path link = Paths.get(Config.serverFolder, "content");
		Files.delete(link);
		// Forced, as for a new package: the deleted link is made again and points at the card's
		// content.
		assertEquals(null, DataInstaller.RebuildDataDir(res, true));
		assertTrue(Files.isSymbolicLink(link));
		assertEquals(content.toPath().toRealPath(), link.toRealPath());
	}
}
