/*
 * Locates the main and patch expansion files for the native side. getExpansionFileName picks a
 * version, either from configuration or from the app version code checked against the version
 * numbers parsed from files in the save folder. It then builds the full path through the
 * downloader Helpers. The instance getters use the current activity as context and are registered
 * under googleplay keys.
 */
package com.cyvotor.igo.javaclient.googleplay;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.Helpers;
import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.Config;
import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;
import com.cyvotor.igo.javaclient.functors.IFunctorCollection;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExpansionFileHelpers implements IFunctorCollection {
	private static final String logname = "ExpansionFileHelpers";

	/**
	 * Returns the version numbers of files named main.<n>.<package>.obb or patch.<n>.<package>.obb
	 * in the save folder, sorted ascending. The list is empty when the folder cannot be listed or
	 * nothing matches.
	 */
	private static ArrayList<Integer> getAvailableExpansionVersions(Context context, boolean isMain) {
		
		final String strSaveFilePath = Helpers.getSaveFilePath(context);
		
		final File file = new File(strSaveFilePath);

		final File[] files = file.listFiles();

		ArrayList<Integer> results;

		if (files == null) {
			DebugLogger.D2(logname, "Cannot find any .obb files at all");
			results = new ArrayList<Integer>();
		} else {
			final Pattern mainPattern = Pattern.compile("^main\\.(\\d+)\\." + context.getPackageName() + ".obb$");
			final Pattern patchPattern = Pattern.compile("^patch\\.(\\d+)\\." + context.getPackageName() + ".obb$");
			results = new ArrayList<Integer>(files.length);

			for (File fileEntry : files) {
				if (fileEntry.isFile()) {

					Matcher m;
					if (isMain)
						m = mainPattern.matcher(fileEntry.getName());
					else
						m = patchPattern.matcher(fileEntry.getName());
					if (m.matches()) {
						// A digit run too long for an int makes parseInt throw
						// NumberFormatException, which is not caught here.
						results.add(Integer.parseInt(m.group(1)));
					} else { 
						Matcher altMatcher;
						if (isMain)
							altMatcher = patchPattern.matcher(fileEntry.getName());
						else
							altMatcher = mainPattern.matcher(fileEntry.getName());
						// Files of the other kind are expected and not logged, and only names
						// matching neither pattern are logged.
						if (!altMatcher.matches())
							DebugLogger.D2(logname, " File found but does not match required pattern:" + fileEntry.getName());
					}
				}
			}
			
			if (results.isEmpty())
			{
				DebugLogger.D2(logname, "Cannot find any proper " + ( isMain ? "main" : "patch" ) + " .obb file");
			}

			// Ascending order is needed by the binary search and by the pick of the last element
			// in getExpansionFileName.
			Collections.sort(results);
		}

		return results;
	}

	public static int getVersionCode(Context context) {
		// Stays 0 if the package lookup fails, and the stack trace is printed.
		int versionCode = 0;
		try {
			final PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionCode = pinfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return versionCode;
	}

	/**
	 * Builds the full path of the main or patch expansion file. Uses the
	 * configured version, or else the app version code; if that version is
	 * not among the files found in the save folder, the highest one found is
	 * used instead
	 * 
	 * @param context
	 *            context for id checks
	 * @param isMain
	 *            whether it is main file or patch file is checked
	 * @return fully qualified name of the file
	 */
	private static String getExpansionFileName(Context context, boolean isMain) {
		// A nonzero configured version is used as is, without checking that such a file exists.
		int versionCode = isMain ? Config.play_main_exp_version : Config.play_patch_exp_version; 
		if (versionCode == 0) {
			versionCode = getVersionCode(context);

			final ArrayList<Integer> versions = getAvailableExpansionVersions(context, isMain);
			// Example: with app version 120 and files 100 and 110 found, the result is 110. If 120
			// is present it stays 120, and with no files it stays 120 and the fallback is logged.
			if (!versions.isEmpty() && Collections.binarySearch(versions, versionCode) < 0) { 
				versionCode = versions.get(versions.size() - 1);
			} else if (versions.isEmpty()) {
				DebugLogger.D3(logname, "No version found for " + (isMain ? "main" : "patch") + " apk expansion, trying " + versionCode);
			}
		}
		
		final String fileName = Helpers.generateSaveFileName(context, Helpers.getExpansionAPKFileName(context, isMain, versionCode));
		return fileName;
	}

	public static String getMainExpansionFileName(Context context) {
		String mainExpansionFileName = getExpansionFileName(context, true);
		DebugLogger.D3(logname, "getMainExpansionFileName: " + mainExpansionFileName);
		return mainExpansionFileName;
	}

	public static String getPatchExpansionFileName(Context context) {
		String patchExpansionFileName = getExpansionFileName(context, false);
		DebugLogger.D3(logname, "getPatchExpansionFileName: " + patchExpansionFileName);
		return patchExpansionFileName;
	}
	
	public String getMainExpansionFileName() {
		return getMainExpansionFileName(Application.getIgoActivity());
	}

	public String getPatchExpansionFileName() {
		return getPatchExpansionFileName(Application.getIgoActivity());
	}

	@Override
	public void registerFunctors() {
		AndroidGo androidgo = AndroidGo.getInstance(); 
		// The method name strings must stay equal to the instance getters, not the static
		// overloads that take a Context.
		androidgo.registerFunctor("android.googleplay.get_main_exp_filename", this, "getMainExpansionFileName");
		androidgo.registerFunctor("android.googleplay.get_patch_exp_filename", this, "getPatchExpansionFileName");
	}
}
