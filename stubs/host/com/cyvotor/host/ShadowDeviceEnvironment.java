package com.cyvotor.host;

import android.os.Environment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/**
 * The host's part: the simulated device's external storage is one folder under target/ (the
 * system property device.sdcard) that keeps its path from run to run, as a device's card does.
 */
@Implements(Environment.class)
public class ShadowDeviceEnvironment extends ShadowEnvironment {
	@Implementation
	protected static File getExternalStorageDirectory() {
		final File dir = new File(System.getProperty("device.sdcard"));
		// Creates the folder on each call; Android's does not.
		dir.mkdirs();
		return dir;
	}
}
