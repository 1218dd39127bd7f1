package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Stand-in for the Play expansion file downloader's helpers: the expansion files of an app live in
 * its OBB folder as main.version.package.obb and patch.version.package.obb.
 */
public class Helpers {

	/** The OBB folder of the app on the external storage. */
	public static String getSaveFilePath(Context context) {
		return Environment.getExternalStorageDirectory() + File.separator + "Android" + File.separator + "obb"
				+ File.separator + context.getPackageName();
	}

	public static String getExpansionAPKFileName(Context context, boolean mainFile, int versionCode) {
		return (mainFile ? "main." : "patch.") + versionCode + "." + context.getPackageName() + ".obb";
	}

	public static String generateSaveFileName(Context context, String fileName) {
		return getSaveFilePath(context) + File.separator + fileName;
	}
}
