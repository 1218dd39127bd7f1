/*
 * Rebuilds the app's on-device data from packaged resources and assets. RebuildDataDir is the
 * entry point: it can check soft links, and when forced it clears and refreshes files in
 * Config.serverFolder. It then writes asset-backed zips (license, content, UI plugins, resources)
 * to a temporary file, unzips each one and deletes the temporary file, and finally checks that the
 * expected folders hold files with the configured extensions. A SharedPreferences cache keeps the
 * entry count of each asset directory so that later runs skip AssetManager.list unless forced.
 * Other public helpers handle a factory-reset marker file, the JNI library and a debugger binary,
 * and all of them rely on the static Config paths being set first.
 */
package com.cyvotor.igo.javaclient;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.widget.Toast;

import com.cyvotor.igo.javaclient.utils.StreamUtility;
import com.cyvotor.igo.javaclient.utils.ZipUtility;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public class DataInstaller {
	private static final String logname = "DataInstaller";

	/**
	 * @return Exception that happened while missing data rebuilding or null if
	 *         no exception
	 */
	public static Exception RebuildDataDir(Resources res, boolean force)
			throws Exception {
		DebugLogger.D5(logname, "entering RebuildDataDir()");

		// A single empty extension, used only for the SD card root check below.
		String[] extlist = { "" };
		// Fails with ImproperContent before any link or file work if the SD card root is unknown.
		if (Config.sdcardDir == null)
			throw new ImproperContent("/sdcard/iGO");
		if (Config.check_for_dead_links) {
			recreateSoftLinks(res, false);
		}
		if (Config.check_folders_after_rebuild)
			checkFolderContent(new File(Config.sdcardDir), extlist);

		if (force) {
			NNG.intParams[0] = 1;

			// Refreshing the server folder has to happen before unpacking, because it recreates
			// the links that the unpack targets go through.
			RebuildDataDir_serverFolder(res);
		}
		File license_dir = new File(Config.serverFolder + "license");
		File lang_dir = new File(Config.serverFolder + "content/lang");
		File voice_dir = new File(Config.serverFolder + "content/voice");
		File ux_plugin_dir = new File(Config.serverFolder
				+ Config.ux_plugin_folder);
		// An IOException from unpacking is caught here rather than thrown, so the folder checks
		// still run and the error is handed back to the caller as the return value.
		IOException e_from_zipping = null;
		try {
			RebuildDataDir_SDCard(res, force, license_dir, lang_dir, voice_dir,
					ux_plugin_dir);
			e_from_zipping = null;
		} catch (IOException e) {
			e_from_zipping = e;
		}
		try {
			if (Config.check_folders_after_rebuild) {
				checkFolderContent(license_dir, Config.extlist_license);
				checkFolderContent(lang_dir, Config.extlist_lang);
				checkFolderContent(voice_dir, Config.extlist_voice);
			}
		} catch (Exception e) {
			// When both unpacking and a folder check failed, the unpacking error is thrown because
			// it explains why the folder is empty.
			if (e_from_zipping != null)
				throw e_from_zipping; // attempts to unpack license.zip and
										// content.zip went unsuccessful. raise
										// more related exception
			else
				throw e;
		}
		// The sentinel is written only after a forced rebuild in which every unzip succeeded.
		if (force && e_from_zipping == null) {
			StreamUtility.copyRawResource(res, R.raw.sentinel,
					Config.serverFolder + "sentinel.txt");
		}
		DebugLogger.D4(logname, "exiting RebuildDataDir()");
		return e_from_zipping;
	}

	private static void RebuildDataDir_SDCard(Resources res, boolean force,
			File license_dir, File lang_dir, File voice_dir,
			File ux_plugin_dir) throws IOException {
		Map<String, Map<String, Long>> all_zip_contents = null;
		// Maps each zip name to its entry map, which unzipNeeded compares against what is already
		// on disk.
		all_zip_contents = Application.getContentsOfZips(res);

		if (Config.install_to_sd) {
			for (String asset : Config.assets_to_install) {
				String path = Config.sdcardDir + asset;
				String resName = asset.replace('.', '_');
				// An asset is written when forced or when its file is missing, and only if its
				// asset directory has entries. For example, asset "x.dat" is read from resource
				// name "x_dat".
				if ((force || !new File(path).exists())
						&& getCachedAssetListLength(res, resName, force) != 0) {
					DebugLogger.D3(logname, "creating " + path);
					StreamUtility.unsplitAsset(res, resName, path);
				}
			}
		}

		// The checks short-circuit in this order: the cached asset count is tested first, then
		// force, then an empty license folder, and only then the costlier unzipNeeded comparison.
		if (getCachedAssetListLength(res, "license_zip", force) != 0
				&& (force
						|| StreamUtility.getFileList(license_dir,
								Config.extlist_license).length == 0 || ZipUtility
							.unzipNeeded(
									all_zip_contents.get("license.zip"),
									Config.serverFolder + "license/"))) {
			DebugLogger.D3(logname, "creating license/");
			String licenseZipfileName = Config.sdcardDir + "license.zip";
			StreamUtility.unsplitAsset(res, "license_zip", licenseZipfileName);
			try {
				if (!Config.install_to_sd)
					ZipUtility.unzip(licenseZipfileName, "", Config.serverFolder
							+ "license/");
				else
					ZipUtility.unzip(licenseZipfileName, "", Config.sdcardDir
							+ "license/");

			} finally {
				// The temporary zip is deleted in finally, so it does not stay on the card even
				// when unzip throws.
				new File(licenseZipfileName).delete();
			}
		}

		// Content is unpacked when either the lang folder or the voice folder has no matching
		// files.
		if (getCachedAssetListLength(res, "content_zip", force) != 0
				&& (force
						|| StreamUtility.getFileList(lang_dir,
								Config.extlist_lang).length == 0
						|| StreamUtility.getFileList(voice_dir,
								Config.extlist_voice).length == 0 || ZipUtility
							.unzipNeeded(all_zip_contents.get("content.zip"),
									Config.serverFolder + "content/"))) {
			DebugLogger.D3(logname, "creating content/");
			String contentZipfileName = Config.sdcardDir + "content.zip";
			StreamUtility.unsplitAsset(res, "content_zip", contentZipfileName);
			try {
				if (!Config.install_to_sd)
					ZipUtility.unzip(contentZipfileName, "",
							Config.serverFolder + "content/");
				else
					ZipUtility.unzip(contentZipfileName, "", Config.sdcardDir
							+ "content/");

			} finally {
				new File(contentZipfileName).delete();
			}
		}

		String plug_path = Config.serverFolder + Config.ux_plugin_folder + "/";
		if (getCachedAssetListLength(res, "ui_plugins_zip", force) != 0
				&& (force
						|| StreamUtility.getFileList(ux_plugin_dir,
								Config.extlist_plugins).length == 0 || ZipUtility
							.unzipNeeded(all_zip_contents.get("ui_plugins.zip"),
									plug_path))) {
			DebugLogger.D3(logname, "creating ui plugins");
			// The location of the temporary zip is configurable and defaults to the SD card root.
			String path_folder = Config.getBool("android",
					"temp_files_in_server_folder", false) ? Config.serverFolder
					: Config.sdcardDir;
			String pluginsZipfileName = path_folder + "ui_plugins.zip";
			boolean clear_folder = Config.getBool("android",
					"clear_ux_folder_before_install", true);
			StreamUtility.unsplitAsset(res, "ui_plugins_zip",
					pluginsZipfileName);
			// Unzip runs only if unsplitAsset actually produced the file.
			if (new File(pluginsZipfileName).exists()) {
				try {
					File folder = new File(plug_path);
					if (!folder.isDirectory()) {
						// A plain file sitting at the plugin path is only logged, and the unzip is
						// still attempted.
						if (folder.exists()) {
							DebugLogger.D2(logname, "Non-directory: "
									+ plug_path);
						} else {
							if (folder.mkdirs()) // create missed folders
								DebugLogger.D3(logname, "Directory created: "
										+ plug_path);
							else
								DebugLogger.D2(logname,
										"Directory creation failed: "
												+ plug_path);
						}
					}

					// deleteFolderContent removes only direct children, and File.delete fails on a
					// subfolder that is not empty, so nested folders can survive.
					if (clear_folder)
						deleteFolderContent(plug_path);
					ZipUtility.unzip(pluginsZipfileName, "", plug_path);
				} finally {
					new File(pluginsZipfileName).delete();
				}
			}
		}
		// Only toolbox builds get resources, and they are unzipped straight into the root folder
		// rather than into a subfolder.
		if (Config.is_toolbox
				&& getCachedAssetListLength(res, "resources_zip", force) != 0
				&& (force || ZipUtility.unzipNeeded(
						all_zip_contents.get("resources.zip"),
						Config.serverFolder + "resources/"))) {
			DebugLogger.D3(logname, "creating resources/");
			String resourcesZipfileName = Config.sdcardDir + "resources.zip";
			StreamUtility.unsplitAsset(res, "resources_zip",
					resourcesZipfileName);
			try {
				if (!Config.install_to_sd)
					ZipUtility.unzip(resourcesZipfileName, "",
							Config.serverFolder);
				else
					ZipUtility.unzip(resourcesZipfileName, "",
							Config.sdcardDir);
			} finally {
				new File(resourcesZipfileName).delete();
			}
		}
	}

	private static void RebuildDataDir_serverFolder(Resources res)
			throws IOException {
		// Forced, so every link is recreated whatever state it is in now.
		recreateSoftLinks(res, true);

		String audiodirpath = Config.serverFolder + "audio";
		DebugLogger.D5(logname, "audiodirpath: " + audiodirpath);
		// The whole audio folder is removed on each forced rebuild.
		StreamUtility.deleteRecursive(new File(audiodirpath));

		String syspath = Config.serverFolder + "sys.txt";

		// sync_files.ini is needed only by the sync tool and toolbox builds.
		if (Config.is_synctool || Config.is_toolbox)
			StreamUtility.copyRawResource(res, R.raw.sync_files,
					Config.serverFolder + "sync_files.ini");

		String sourcePath = null;
		String destPath = null;

		sourcePath = Config.serverFolder + "tahoma.ttf";
		destPath = Config.serverFolder + "tahoma.ttf";
		DebugLogger.D3(logname, "deleting tahoma");
		File file = new File(sourcePath);
		// The return value of delete only controls logging, so a missing file is not an error.
		if (file.delete()) { // if actually deleted file, log keeping
			DebugLogger.D3(logname, "deleted " + sourcePath);
		}
		file = new File(destPath);
		if (file.delete()) { // if actually deleted file, log keeping
			DebugLogger.D3(logname, "deleted " + destPath);
		}

		// The old and the renamed Frutiger font files are both removed.
		sourcePath = Config.serverFolder + "FrutigerOTS.ttf";
		destPath = Config.serverFolder + "FrutigerNextCom-Regular.ttf";
		DebugLogger.D3(logname, "deleting frutti");
		file = new File(sourcePath);
		if (file.delete()) { // if actually deleted file, log keeping
			DebugLogger.D3(logname, "deleted " + sourcePath);
		}
		file = new File(destPath);
		if (file.delete()) { // if actually deleted file, log keeping
			DebugLogger.D3(logname, "deleted " + destPath);
		}

		DebugLogger.D3(logname, "creating kuka_logger, monkey");

		StreamUtility.copyRawResource(res, R.raw.kuka_logger,
				Config.serverFolder + "kuka_logger.txt");
		StreamUtility.copyRawResource(res, R.raw.monkey, Config.serverFolder
				+ "monkey.txt");

		// Vector fonts are written only when the interface config enables them.
		if (Config.getBool("interface", "vfont_enabled", false)) {
				DebugLogger.D3(logname, "creating vfonts");
				StreamUtility.unsplitAsset(res, "tahoma_vfont",
						Config.serverFolder + "tahoma.vfont");
				StreamUtility.unsplitAsset(res, "tahomabd_vfont",
						Config.serverFolder + "tahomabd.vfont");
		}

		{
			// The value is a comma-separated list with no trimming. For example, "a.bin,b.txt"
			// writes assets "a_bin" and "b_txt" as serverFolder + "a.bin" and serverFolder +
			// "b.txt". The empty default skips the loop.
			String additional_assets = Config.getString("android", "additional_assets", "");
			if (additional_assets.length()>0) {
				String[] additional_assets_list = additional_assets.split(",");
				
				for(String asset : additional_assets_list) {
					String path = Config.serverFolder + asset;
					String resName = asset.replace('.', '_');

					DebugLogger.D3(logname, "creating"+path);
					StreamUtility.unsplitAsset(res, resName, path);
				}
			}
		}
	}
	
	/**
	 * Removes the JNI library from the server folder only when forced, and otherwise does nothing.
	 */
	public static void RebuildLibDir(Resources res, boolean force) {
		if(force) {
			File file = new File(Config.serverFolder+"libigo_jni.so");
			if (file.delete()) { // if actually deleted file, log keeping
				DebugLogger.D3(logname, "Deleted old version of " + "libigo_jni.so");
			}
		}
	}

	public static void checkFactoryReset(IgoActivity activity) {
		String pathFR = Config.getString("android", "factory_reset",
				Config.def_factory_reset);
		// The configured path is translated before the file check, so it may use Config's path
		// notation.
		if (pathFR != null) {
			File file = new File(Config.translatePath(pathFR));
			if (file.exists()) {
				// A null activity only skips the toast, and the reset itself still happens.
				if (activity != null)
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(activity, R.string.factory_reset,
									Toast.LENGTH_LONG).show();
						}
					});
				DebugLogger.D3(logname, "iGO factory reset by " + pathFR);
				// The marker is deleted so the reset runs only once, and then the saved data
				// folder is removed.
				file.delete();
				StreamUtility.deleteRecursive(new File(Config.serverFolder
						+ "save"));
			}
		}

	}

	private static void checkFolderContent(File folder, String[] extList)
			throws ImproperContent {
		// Builds a string for the log only, prepending each extension. For {"a","b"}: "," becomes
		// ",a," then ",b,a,", and substring(1) gives "b,a,", in reverse order with a trailing
		// comma.
		String extListStr = ",";
		for (String e : extList)
			extListStr = "," + e + extListStr;
		extListStr = extListStr.substring(1);
		DebugLogger.D5(logname, String.format(
				"checkFolderContent(%s, [%s])", folder, extListStr));
		File[] files = StreamUtility.getFileList(folder, extList);
		if (files.length == 0) {
			// The exception message is cut to begin at this marker when the path contains it. For
			// example, "/mnt/sdcard/iGO_Israel/license" becomes "iGO_Israel/license".
			String content_pattern = "iGO_Israel";
			String path = folder.getAbsolutePath();
			int ind = path.indexOf(content_pattern);
			String content_path = ind >= 0 ? path.substring(ind) : path;
			throw new ImproperContent(content_path);
		}
	}

	public static boolean checkLink(String path) {
		File link = new File(path);
		// File.exists follows the link, so a dangling link counts as absent.
		return link.exists();
	}

	private static void createFolder(String verpath) {
		try {
			File verfile = new File(verpath);
			// The result of mkdirs is ignored, and only thrown exceptions are logged.
			verfile.mkdirs();
		} catch (Exception e) {
			DebugLogger.D2(logname, "Unable to create folder: " + verpath, e);
		}
	}

	/**
	 * A missing path or a non-directory is a silent no-op.
	 */
	private static void deleteFolderContent(String dirPath) {
		File dir = new File(dirPath);
		if (!dir.exists())
			return;
		File[] files = dir.listFiles();
		// listFiles() gives null when the path is not a directory
		if (files == null)
			return;
		for (File file : files) {
			file.delete();
		}
	}

	private static int getCachedAssetListLength(Resources res, String dirname,
			boolean force) throws IOException {
		Application app = Application.anApplication;
		SharedPreferences sh = app.getSharedPreferences(
				"ASSET_LIST_LENGTH_CACHE", Context.MODE_PRIVATE);
		// -1 means "not cached". Force skips the cached read but still stores the fresh count.
		int result = -1;
		if (!force) {
			result = sh.getInt(dirname, -1);
		}
		if (result > -1)
			return result;
		SharedPreferences.Editor editor = sh.edit();
		// A count of 0 is cached as well, so an asset directory found empty once stays skipped
		// until a forced call. AssetManager.list can throw IOException, which propagates.
		result = res.getAssets().list(dirname).length;
		editor.putInt(dirname, result);
		// commit writes synchronously, so the next call sees the cached value.
		editor.commit();
		return result;
	}

	private static void recreateSoftLinks(Resources res, boolean force)
			throws IOException {
		// check softlink (either it doesn't exist or point out for other dir)
		if (!recreateSoftlink(Config.sdcardDir, "android_linked_root", force))
			throw new IOException("android_linked_root");
		String[] linkNames = { "content", "license", "debug", "sys.txt",
				"ui_nextgen", "save", "gfx", "tts_nua_ve1" };
		for (String linkName : linkNames) {
			String path = Config.sdcardDir + linkName;
			// The content link can point to a configured folder instead of the SD card default.
			if (linkName == "content" && Config.content_folder != null) {
				path = Config.content_folder;
			}
			if (!recreateSoftlink(path, linkName, force))
				throw new IOException(linkName);
		}
		// The UI plugin link goes straight to NNG.RecreateSoftlink, without the existence
		// short-circuit in recreateSoftlink.
		if (Config.install_to_sd) {
			if (!NNG.RecreateSoftlink(Config.sdcardDir
					+ Config.ux_plugin_folder, Config.ux_plugin_folder))
				throw new IOException(Config.ux_plugin_folder);
		}
		for (String asset : Config.assets_to_install) {
			String resName = asset.replace('.', '_');
			if (Config.install_to_sd) {
				if (!recreateSoftlink(Config.sdcardDir + asset, asset, force))
					throw new IOException(asset);
			} else {
				// Without SD installation, assets are copied into the server folder instead of
				// linked, on every call whatever the value of force.
				if (res.getAssets().list(resName).length != 0) {
					DebugLogger.D3(logname, "creating " + asset);
					StreamUtility.unsplitAsset(res, resName,
							Config.serverFolder + asset);
				}
			}
		}
	}

	public static boolean recreateSoftlink(String target, String link, boolean force) {
		// With force false this returns true without touching the link when target does not exist or
		// link already exists; with force true it always goes to NNG.RecreateSoftlink.
		return !force && (! (new File(target)).exists() || checkLink(link)) ? true : NNG.RecreateSoftlink(target, link);
	}

	/**
	 * Always reads the asset count with force, which refreshes the cache. If the asset exists, the
	 * binary is written and made executable, and waitFor blocks until chmod ends. Otherwise any
	 * old binary is removed. Every failure is logged and not thrown.
	 */
	public static void unpackDebugger(Resources r) {
		String dbgName = "gdbserver";
		String dbgPath = Config.serverFolder + dbgName;
		File dbgFile = new File(dbgPath);
		try {
			if (getCachedAssetListLength(r, dbgName, true) != 0) {
				DebugLogger.D3(logname, "creating " + dbgName);
				StreamUtility.unsplitAsset(r, dbgName, dbgPath);
				Runtime.getRuntime().exec(new String[] { "chmod", "755",
						dbgPath }).waitFor();
			} else {
				if (dbgFile.exists()) {
					DebugLogger.D3(logname, "deleting " + dbgName);
					dbgFile.delete();
				}
			}
		} catch (Exception e) {
			DebugLogger.D2(logname, "unpackDebugger", e);
		}
	}

}
