package com.cyvotor.igo.javaclient;

import com.cyvotor.host.Device;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The log file: written while its trigger file exists, rotated by size over a number of files. */
@RunWith(RobolectricTestRunner.class)
public class DebugLogTest {
	private static final File DATA = new File(System.getenv("ANDROID_DATA"), "data/com.cyvotor.igo.javaclient");

	@BeforeClass
	public static void loggingDevice() throws Exception {
		Device.installFresh();
		// an installed app whose settings turn the log file on
		Files.copy(Paths.get("src/main/res/raw/sentinel.txt"), new File(DATA, "sentinel.txt").toPath());
		// Each file holds one kilobyte and there are at most three files. The log is written only
		// while log.on exists in the data folder.
		Files.write(new File(DATA, "sys.txt").toPath(), ("[android]\nlogcat_file = \"logs/app.log\"\nlogcat_file_trigger = \"log.on\"\n"
				+ "logcat_max_file_count = 3\nlogcat_max_file_size_in_kilobytes = 1\nlogcat_date = 0\n").getBytes());
		new File(DATA, "logs").mkdir();
		new File(DATA, "log.on").createNewFile();
	}

	private static String read(String name) throws Exception {
		return new String(Files.readAllBytes(new File(DATA, "logs/" + name).toPath()), "UTF-8");
	}

	@Test
	public void linesGoToRotatingFilesWhileTheTriggerIsThere() throws Exception {
		DebugLogger.D3("Route", "turn left in 300 m");
		// For D3 the line carries the W level and the cyvotor tag, and the tag passed in starts
		// the message.
		assertTrue(read("app.log").contains("W/cyvotor: Route:turn left in 300 m\n"));

		// about 1 KB a file, three files, the sentinel at the top of each
		for (int i = 0; i < 60; i++)
			DebugLogger.D3("Route", "line " + i + " of the drive");
		assertTrue(read("app2.log").contains(Application.getSentinelInfo()));
		assertTrue(read("app3.log").contains("Route:line"));
		assertFalse(new File(DATA, "logs/app4.log").exists());
		final String last = "the last line";
		DebugLogger.D3("Route", last);
		// Which file is current after rotation is not fixed, so all three are searched.
		assertTrue(read("app.log").contains(last) || read("app2.log").contains(last) || read("app3.log").contains(last));

		// the trigger gone, the next start of the log writes no file
		DebugLogger.closeLog();
		new File(DATA, "log.on").delete();
		Files.delete(new File(DATA, "logs/app.log").toPath());
		DebugLogger.reset();
		DebugLogger.D3("Route", "not in a file");
		assertFalse(new File(DATA, "logs/app.log").exists());
	}
}
