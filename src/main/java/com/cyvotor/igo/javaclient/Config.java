/*
 * Loads INI-style settings into a shared LayeredConfig, first when the class is initialized and
 * again on each later reload call, and copies them into public static fields that the rest of the
 * app reads. reload parses a bundled sys.txt and a per-device ini picked from config.zip, and can
 * parse further sys.txt files, each at a priority. UpdateCache then copies values into the fields,
 * using each field's current value as the default. detectRootPaths then finds the external content
 * directory by probing configured paths and /proc/mounts. The typed getters all delegate to the
 * shared LayeredConfig, so they need at least one parsed key first. find_libEGL separately picks a
 * GL driver library from egl.cfg.
 */
package com.cyvotor.igo.javaclient;

import android.media.AudioManager;
import android.os.Build;
import android.os.Environment;

import com.cyvotor.igo.javaclient.utils.EncodingDetector;
import com.cyvotor.igo.javaclient.utils.StreamUtility;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/*
 * Configuration
 */
public class Config {

	
    /**
     * Reason codes passed to reload. Only RELOAD_AT_INIT changes what is loaded (the bundled
     * sys.txt and the asset device ini); every other value only selects the log message.
     */
    public static final int RELOAD_AT_INIT                 = 0;
    public static final int RELOAD_AT_REINIT               = 1;
    public static final int RELOAD_AT_BOOT_RECEIVE         = 2;
    public static final int RELOAD_BEFORE_SD_READY         = 3;
    public static final int RELOAD_ON_MEDIA_CHANGE         = 4;
    public static final int RELOAD_AFTER_REBUILD_DATA      = 5;
    public static final int RELOAD_BEFORE_MEDIA_SCANNING   = 6;
    public static final int RELOAD_AFTER_MEDIA_SCANNING    = 7;

    /**
     * Codes for the muting device; def_android_muting_device selects the audio-focus one.
     */
    public static final int ANDROID_MUTING_DEVICE_EMPTY      = 0;
    public static final int ANDROID_MUTING_DEVICE_ANDROID    = 1;
    public static final int ANDROID_MUTING_DEVICE_AUDIOFOCUS = 2;

    // ------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    // INSIDE ANDROID:
    private static final String egl_cfg="/system/lib/egl/egl.cfg";
    /**
     * Returned by find_libEGL when egl.cfg cannot be read at all.
     */
    private static final String egl_cfg_missing_fallback="/system/lib/egl/libGLES_android.so";
    /**
     * find_libEGL accepts only egl.cfg lines whose first column equals this display index.
     */
    private static final int    egl_display_index=0;
    /**
     * With true, find_libEGL requires 1 in the second column of an egl.cfg line; with false it
     * would require 0.
     */
    private static final boolean egl_implementation_hardware=true;

    public static final String appname = "iGO_Israel";
    /**
     * Evaluated during class initialization, so Application.anApplication must already be set when
     * Config is first touched; serverFolder, sdcardRoot and dataFolderName all derive from it.
     */
    public static final String packageName = Application.anApplication.getApplicationContext().getPackageName();


    public static final String contentzip   = "content.zip";
    public static final String licensezip   = "license.zip";
    public static final String pluginszip   = "ui_plugins.zip";
    public static final String resourceszip = "resources.zip";

    /**
     * Used only as the source label that loadAliasesIni passes to the parser; the zip entry itself
     * is looked up by its full path in getAliasesIni.
     */
    private static final String aliases_ini = "!aliases.ini";
    public static final String bipbip_filename = "audio/!bipbip.wav";
    public static final String link_to_sdcard_igo_dir = "android_linked_root";
    public static final String licence_lock_hardcoded_to = "android_id";

    public static byte[] playStorePublicKey = new byte[] {(byte)0x00};

    public static boolean publicKeyDecodeNeeded = true;

    public static final int PLAY_EXP_INVALID_VERSION = 0;

    /**
     * Zero marks an unknown version; UpdateCache replaces these from the [android] keys
     * play_main_exp_version and play_patch_exp_version when present.
     */
    public static int play_main_exp_version  = PLAY_EXP_INVALID_VERSION;
    public static int play_patch_exp_version = PLAY_EXP_INVALID_VERSION;

    /**
     * Evaluates to true, as do start_on_GCoor and destroy_with_activity below.
     */
    public static final boolean inAppShopEnabled      = "1".equals("1");

    /**
     * App-private data path ending in "/". getAliasesIni and getDeviceConfig unpack config.zip
     * here, reload may read a sys.txt from here, and translatePath resolves relative paths against
     * it through serverStartDir.
     */
    public final static String   serverFolder         = Environment.getDataDirectory() + "/data/" + packageName + "/";


    public static final String[] extlist_license   = { ".lic", ".lyc" };
    public static final String[] extlist_lang      = { ".zip", ".gro" };
    public static final String[] extlist_voice     = { ".zip", ".gro" };
    public static final String[] extlist_plugins   = { ".zip" };

    public static final String[] assets_to_install = { "data.zip", "data.gro", "branding.zip", "branding.gro" };
    public static final String[] gravis71g_build_model_names  = { "Gravis 71G", "C_701" };

    /**
     * Prefix that translatePath adds to relative paths; it starts equal to serverFolder and
     * therefore ends with "/".
     */
    public static String serverStartDir=serverFolder;
    public static final String libName="igo_jni";

    public static final String def_additional_assets = "";
    public static final boolean def_has_physical_home_button = true;

    public static final int def_wait_for_gdbserver = 60000;
    public static final int def_wait_for_sdcard_on_boot = 30000;

    public static final int def_on_low_memory = 12000000;

    public static final int def_cache_size = 20000000;

    public static final int def_startengine_timeout = 120000; 

    public static final int def_mediascanning_timeout = 20000;

    public static final int def_SOUND_TIMEOUT=1500;

    /**
     * Evaluates to true because "1" is not the empty string.
     */
    public static final boolean install_to_sd = !"1".equals("");

    /**
     * Evaluates to false, and sd_config_allowed copies it, so with these values reload reads
     * neither the device ini from the card's config.zip nor the card's sys.txt.
     */
    public static final boolean load_systxt_from_sd = !"".equals("");
    private static final boolean sd_config_allowed = load_systxt_from_sd;

    /**
     * Evaluates to true; is_toolbox and is_synctool on the next lines evaluate to false.
     */
    public static final boolean ignore_spoofed_keys = !"".equals("0");
    public static final boolean is_toolbox="".equals("1");
    public static final boolean is_synctool="".equals("1");

    public static String def_generic_synctool_igo_package_name = "com.cyvotor.igo.javaclient";
    public static int def_generic_synctool_kill_igo_trycount = 3;
    public static int def_generic_synctool_waiting_time = 1000;

    public static final boolean start_on_GCoor = "1".equals("1");

    public static final boolean destroy_with_activity = "1".equals("1"); // define desired behaviour of activity

    /**
     * Stays null unless the [folders] content key is set.
     */
    public static String content_folder=null;

    // ------------------------------------------------------------------------------------------------------------------------------------------------------------------------


    public static final int install_timeout=60000;
    public static final String oslangcodes_ini="content/config/oslangcodes.ini";
    public static final int gps_time_treshold=1471228928;
    public static final int getGpsMinTime=999;
    
    private static final String logname="Config";
    public static final int audio_mode=AudioManager.MODE_NORMAL;  // AudioManager.MODE_IN_CALL MODE_NORMAL

    public static final boolean def_register_functors=true;

    /**
     * Initial guess for the external data root; UpdateCache may replace it from [folders]
     * sdcardpath, and detectRootPaths may replace it or set it to null when no content directory
     * is found.
     */
    public static String sdcardRoot=Environment.getExternalStorageDirectory()+"/Android/data/"+packageName+"/";
    /**
     * Initial guess for the content directory under sdcardRoot; overridable by [folders]
     * linked_root. Users must handle null, which detectRootPaths writes when every probe fails.
     */
    public static String sdcardDir=sdcardRoot+"files/";

    /**
     * Set by UpdateCache to true only when show_background_notification is 2 or more.
     */
    public static boolean start_service_foreground=false;

    public static final boolean googleaddressdecoder=false;
    public static final boolean useCustomLicensingPolicy=false;
    public static final boolean isGooglePlay=true;

    public static final boolean delete_old_solib=true;
    public static final boolean delete_tahoma=true;
    public static final boolean delete_tuttifrutti=true;
    public static final boolean install_tahoma=false;
    public static final boolean install_tuttifrutti=false;
    public static final boolean sd_full_on_install_is_fatal=false;
    public static final boolean sdcard_on_notification_bar=false;

    // ------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    // EGL:
    private static final String[] egl_variants=new String[] {
        "/system/lib/egl/libGLES_%s.so",
        "/system/lib/egl/libEGL_%s.so",
        "/system/lib/egl/libGLES_v1_CM_%s.so",
        "/system/lib/egl/libGLES_v2_%s.so"
    };

    public static final boolean	def_setup_audio_path = false;
    public static final int def_android_muting_device = ANDROID_MUTING_DEVICE_AUDIOFOCUS;
    public static final boolean def_bipbip_during_call = true;
    public static final int def_bipbip_timeout = 1400;
    public static final int def_bt_route = 16;
    public static final boolean def_bt_sco_on = false;
    public static final boolean def_speakerphone_on = false;
    public static final boolean def_sensors_on = false;
    public static final boolean def_interface_vfont_enabled = false;
    public static final int def_getdeviceid_trycount = 5;
    
    /**
     * Both operands are false, so debug is false; gdb on the next line evaluates the same way.
     */
    public static final boolean debug = !"".equals("") || "".equals("DEBUG");
    public static final boolean gdb = !"".equals("") || "".equals("GDB");

    /**
     * First directory name that detectRootPaths searches for; appname is tried only if this fails.
     * [folders] data_folder_name overrides it.
     */
    public static String dataFolderName   = packageName;  
    public static boolean create_sdcard_dir=true;
    public static boolean check_folders_after_rebuild=false;
    /**
     * When [folders] linked_root_list is also absent, detectRootPathsProcedure skips the list
     * step.
     */
    public static final String def_linked_root_list = null;    

    public static String ux_plugin_folder="ux";

    /**
     * Reset by every UpdateCache call to [folders] non_navi_card_path, or to "" when that key is
     * absent.
     */
    public static String nonNaviRoot;

    /**
     * When the [gps] key turns this on, UpdateCache also forces location_nmea to true.
     */
    public static boolean accuracy_workaround=false;
    public static final boolean	def_use_last_known_position=false;
    public static boolean check_gps_timestamp=true;
    public static boolean location_gps=true;
    public static boolean location_net=true;
    public static boolean location_nmea=false;
    public static boolean lock_to_external_sd=false;
    public static boolean location_log=false;
    public static final String def_location_log_filename="LocationManager";
    public static final boolean def_location_log_repeat=true;
    /**
     * NaN means no default position; useDefaultLocation needs both coordinates to be numbers.
     */
    public static double  default_latitude=Double.NaN;
    public static double  default_longitude=Double.NaN;

    public static final boolean def_start_on_boot = "0".equals("1");
    public static String logcat_file=null;
    public static int logcat_file_delay=0;
    public static String logcat_tag="cyvotor";
    /**
     * Separator written after the log tag; UpdateCache switches it to one that embeds the process
     * id when [android] logcat_pid is true.
     */
    public static String logcat_pid=": ";
    /**
     * Because debug is false, this starts at 3 until [android] logcat_level overrides it.
     */
    public static int  logcat_level=Config.debug?5:3;
    public static int  logcat_oslevel=5;
    public static int  log_fps=0;
    public static boolean logcat_thread=false;
    public static boolean logcat_date =true;
    
    public static final String def_imei = null;
    public static boolean getdeviceid_gemini=false;

    public static int background_shutdown_timeout=600000;
    
    public static final String def_locked_to = null;
    public static boolean fourway_orientable_device=false;

    public static int memorywatcher_timeout_foreground=30*1000;
    /**
     * Unlike the foreground value this is a long and is read with getLong.
     */
    public static long memorywatcher_timeout_background=-1;

    public static int    update_denied_timeout_foreground=5*1000;
    public static int    background_shutdown_distance=100;

    // Canvas and coordinate transformation section
    public static final int CANVAS_MATRIX_HACK_NONE=0;
    public static final int CANVAS_MATRIX_HACK_NULL=1;
    public static final int CANVAS_MATRIX_HACK_IDENTITY=2;
    public static final int CANVAS_MATRIX_HACK_INVERT=3;
    public static final int CANVAS_MATRIX_HACK_INVERT_NEGOFFSET=4;
    public static final int CANVAS_MATRIX_HACK_INVERT_ZEROOFFSET=5;
    public static int canvas_matrix_hack=CANVAS_MATRIX_HACK_NONE;
    /**
     * The mouse codes reuse 0 and 3, the same values as the canvas NONE and INVERT codes.
     */
    public static final int MOUSE_MATRIX_HACK_NONE=0;
    public static final int MOUSE_MATRIX_HACK_INVERT=3;
    public static int mouse_matrix_hack=MOUSE_MATRIX_HACK_INVERT;


    public static int    navigation_audio_stream=AudioManager.STREAM_MUSIC;

    public static final boolean def_tablet=false;

    public static boolean def_notify_network_status=true;

    public static int dragprocesstime=20;

    public static int    network_jelre_fanyalodunk_timeout=0;
    public static int    gps_lost_timeout=30*1000;
    public static boolean enableInsertContactWithNewApi=false;
    public static boolean upside_down_bug=false;
    public static int    horizontal_accuracy_treshold=100;
    public static int    orientationchange_timeout=4000;
    public static boolean fullscreen=false;

    public static boolean disable_restart_after_phone_call=false;

    public static final boolean def_show_background_notification=true;

    public static final String def_factory_reset = null;

    public static final boolean def_disable_volume_changed_action=false;
    public static boolean def_callSystemExit=false;
    public static final boolean def_oldViewContactMethod=false;

    public static String def_customMissingContentMessage = "";

    public static boolean check_for_dead_links=false;

    public static boolean def_wait_for_closing_igo=false;
    public static boolean def_recheck_igo_folder_after_restart=false;
    public static boolean def_no_zip_if_city_available=false;
	
    public static int def_paint_data_unavailable_timeout=10;

    /**
     * Created by the parser on the first key=value line. All typed getters dereference it, so it
     * must be non-null before any of them runs.
     */
    private static LayeredConfig mLayeredConfig = null;

    private static final String sysTxtName = "sys.txt";

    static {
        // Must stay after every static field initializer above. Java runs static initializers in
        // textual order, so moving this block earlier would let the later initializers, such as
        // mLayeredConfig = null or the sdcardRoot guess, overwrite what reload loaded.
        reload(RELOAD_AT_INIT);
    }

    /**
     * Copies layered settings into the static fields. Each lookup passes the field's current value
     * as the default, so a missing key keeps the value from the initializer or from an earlier
     * reload. The copying order is fixed only where one value depends on another.
     */
    private static void UpdateCache() {
        // Returning while nothing has been parsed avoids dereferencing a null mLayeredConfig in
        // the getters.
        if (mLayeredConfig == null)
            return;

        location_gps = getBool("gps", "location_gps", location_gps);
        location_net = getBool("gps", "location_net", location_net);
        location_log = getBool("gps", "location_log", location_log);

        default_latitude = getDouble("gps", "default_latitude", default_latitude);
        default_longitude = getDouble("gps", "default_longitude", default_longitude);

        location_nmea = getBool("gps", "location_nmea", location_nmea);

        accuracy_workaround=getBool("gps", "accuracy_workaround", accuracy_workaround);
        // Forcing NMEA on is tied to this workaround; location_nmea was read just above, so a true
        // accuracy_workaround overrides a false location_nmea.
        if(accuracy_workaround) {
            location_nmea=true;
            Application.D3(logname,"Android accuracy_workaround enabled");
        } else {
            Application.D3(logname,"Android accuracy_workaround disabled");
        }
        network_jelre_fanyalodunk_timeout=getInt("gps","network_jelre_fanyalodunk_timeout", network_jelre_fanyalodunk_timeout);
        Application.D3(logname, String.format("network_jelre_fanyalodunk_timeout = %d", network_jelre_fanyalodunk_timeout));
        check_gps_timestamp=getBool("gps", "check_gps_timestamp", check_gps_timestamp);

        log_fps=getInt("debug", "log_fps", log_fps);
        
        logcat_file=getString("android", "logcat_file", logcat_file);
        logcat_tag =getString("android", "logcat_tag", logcat_tag);
        lock_to_external_sd = getBool("android", "lock_to_external_sd", lock_to_external_sd);
        logcat_level=getInt("android", "logcat_level", logcat_level);
        logcat_oslevel=getInt("android", "logcat_oslevel", logcat_oslevel);
        logcat_date =getBool("android", "logcat_date", logcat_date);
        logcat_thread=getBool("android", "logcat_thread", logcat_thread);
        // The default is the literal false, not the current field, so every call rebuilds the
        // separator from the config. For example, true with pid 1234 gives " (1234): ", and an
        // absent key gives ": ".
        logcat_pid=getBool("android", "logcat_pid", false)?" ("+android.os.Process.myPid()+"): ":": ";
        logcat_file_delay=getInt("android", "logcat_file_delay", logcat_file_delay);

        memorywatcher_timeout_foreground = getInt("android", "memorywatcher_timeout_foreground", memorywatcher_timeout_foreground);
        memorywatcher_timeout_background = getLong("android", "memorywatcher_timeout_background", memorywatcher_timeout_background);

        background_shutdown_timeout = getInt("android", "background_shutdown_timeout", background_shutdown_timeout);
        background_shutdown_distance = getInt("android", "background_shutdown_distance", background_shutdown_distance);

        // The default is the current code as text, for example "0". No name below matches a
        // number, so an absent key, a numeric value or an unknown word leaves canvas_matrix_hack
        // unchanged.
        String str=getString("android", "canvas_matrix_hack",     ""+canvas_matrix_hack);
        if(str.equalsIgnoreCase("none"))                        canvas_matrix_hack = CANVAS_MATRIX_HACK_NONE;
        else
        if(str.equalsIgnoreCase("null"))                        canvas_matrix_hack = CANVAS_MATRIX_HACK_NULL;
        else
        if(str.equalsIgnoreCase("identity"))                    canvas_matrix_hack = CANVAS_MATRIX_HACK_IDENTITY;
        else
        if(str.equalsIgnoreCase("invert"))                      canvas_matrix_hack = CANVAS_MATRIX_HACK_INVERT;
        else
        if(str.equalsIgnoreCase("invert-negoffset"))            canvas_matrix_hack = CANVAS_MATRIX_HACK_INVERT_NEGOFFSET;
        else
        if(str.equalsIgnoreCase("invert-zerooffset"))           canvas_matrix_hack = CANVAS_MATRIX_HACK_INVERT_ZEROOFFSET;

        // Same scheme as the canvas setting: only none or invert, in any case, changes the value;
        // anything else keeps it.
        str=getString("android", "mouse_matrix_hack",       ""+mouse_matrix_hack);
        if(str.equalsIgnoreCase("none"))                        mouse_matrix_hack = MOUSE_MATRIX_HACK_NONE;
        else
        if(str.equalsIgnoreCase("invert"))                      mouse_matrix_hack = MOUSE_MATRIX_HACK_INVERT;

        navigation_audio_stream=getInt("android", "navigation_audio_stream", navigation_audio_stream);
        dragprocesstime=getInt("android", "dragprocesstime", dragprocesstime);
        upside_down_bug=getBool("android", "upside_down_bug", upside_down_bug);
        // The default depends on [device] type. For example, type "MOZ" with no
        // fourway_orientable_device key gives true.
        fourway_orientable_device=getBool("android", "fourway_orientable_device", getString("device", "type", "").equalsIgnoreCase("moz"));

        orientationchange_timeout=getInt("android", "orientationchange_timeout", orientationchange_timeout);
        fullscreen=getBool("android", "fullscreen", fullscreen);
        disable_restart_after_phone_call=getBool("android", "disable_restart_after_phone_call", disable_restart_after_phone_call);

        update_denied_timeout_foreground = getInt("android", "update_denied_timeout_foreground", update_denied_timeout_foreground);
        getdeviceid_gemini=getBool("android", "getdeviceid_gemini", getdeviceid_gemini);

        check_for_dead_links=getBool("android", "check_for_dead_links", check_for_dead_links);

        dataFolderName=getString("folders","data_folder_name", dataFolderName);
        create_sdcard_dir=getBool("android","create_sdcard_dir", create_sdcard_dir);
        check_folders_after_rebuild=getBool("android","check_folders_after_rebuild", check_folders_after_rebuild);

        // These overrides are applied before detectRootPaths runs in reload, so a configured path
        // that is a real directory is kept as is.
        sdcardRoot = getString("folders", "sdcardpath", sdcardRoot);
        sdcardDir = getString("folders", "linked_root", sdcardDir);

        ux_plugin_folder = getString("folders","ux_folder", ux_plugin_folder);

        content_folder = getString("folders","content", content_folder);

        play_main_exp_version  = getInt("android", "play_main_exp_version" , play_main_exp_version );
        play_patch_exp_version = getInt("android", "play_patch_exp_version", play_patch_exp_version);

        // Optional directory to create on every cache update. An empty value does nothing, and an
        // existing path is left alone, with a log line if it is not a directory.
        String mkdirs=getString("folders","mkdirs", "");
        nonNaviRoot=getString("folders","non_navi_card_path", "");

        if(mkdirs.length()>0) {
            File f=new File(mkdirs);
            if(!f.isDirectory()) {
                if(f.exists()) {
                    Application.D2(logname,"non-directory:mkdirs="+mkdirs);
                } else {
                    if(f.mkdirs()) {
                        Application.D3(logname,"Directory created: "+mkdirs);
                    }
                }
            }
        }
        // The notification value 1 does not qualify; only 2 or higher turns the foreground service
        // on.
        start_service_foreground = 1 < getInt("android", "show_background_notification", 0);
    }

    /**
     * Looks up config/devices/<def_device>.ini in the open zip. An empty name is never looked up,
     * and a missing entry returns null.
     */
    private static ZipEntry checkDeviceIni(ZipFile zipFile, String def_device) {
        ZipEntry ze = null;
        Application.D3(logname, "trying to use device config by " + def_device + ".ini");
        if (def_device.length() > 0) {
            ze = zipFile.getEntry("config/devices/" + def_device + ".ini");
            if (ze != null) {
                Application.D3(logname, "using device config by : " + def_device);
            }
        }
        return ze;
    }

    /**
     * Runs the search only when sdcardRoot or sdcardDir is null or not an existing directory. It
     * tries dataFolderName first and then appname, and nulls both paths when neither is found. Any
     * exception, including one from getString, is logged and leaves the paths as they were at that
     * moment.
     */
    private static void detectRootPaths() {
        try {
            if(sdcardRoot == null || !StreamUtility.isDirectory(sdcardRoot) || sdcardDir == null || !StreamUtility.isDirectory(sdcardDir)) {
                Application.D4(logname, "detectRootPaths: searching better than: sdcardRoot= "+sdcardRoot + " sdcardDir= "+sdcardDir);
                // Passing null as the default lets detectRootPathsProcedure skip the list step
                // when the key is absent.
                String linked_root_list = getString("folders","linked_root_list", def_linked_root_list);
                if(!detectRootPathsProcedure(linked_root_list, dataFolderName)) {
                    if(!detectRootPathsProcedure(linked_root_list, appname)) {
                        Application.D2(logname, "detectRootPaths: Content dir not found");
                        sdcardDir = sdcardRoot = null;
                    }
                }
            } else {
                Application.D3(logname, "detectRootPaths: first guess matches");
            }
        } catch (Exception e) {
            Application.D1(logname, "detectRootPaths", e);
        } finally {
            Application.D3(logname, "sdcardRoot= "+sdcardRoot + " sdcardDir= "+sdcardDir);
        }
    }

    private static boolean detectRootPathsProcedure(String linked_root_list, String dataDirName) {
        boolean do_break=false;

        do{
            if(sdcardDir != null) {
                if(try_sdcardDir(sdcardDir, dataDirName)) {
                    Application.D3(logname, "detectRootPaths: found specified dir");
                    do_break=true;
                    break;
                }
            }

            if(linked_root_list != null) {
                // For example, "/mnt/a  /mnt/b" splits into ["/mnt/a", "/mnt/b"], because \s+
                // treats any run of spaces as one separator.
                if(try_sdcard_dirlist(linked_root_list.split("\\s+"), dataDirName)) {
                    Application.D3(logname, "detectRootPaths: found on linked_root_list");
                    do_break=true;
                    break;
                }
            }

            // String.matches needs the whole mount point to match, so "/mnt/sdcard" qualifies and
            // "/sdcard" does not, because the pattern requires a character before "/sd".
            if(try_sdcard_dirlist(getMountedDirs(".*/sd.*", null, false), dataDirName)) {
                Application.D3(logname, "detectRootPaths: found mounted /sd*");
                do_break=true;
                break;
            }
            if(try_sdcard_dirlist(getMountedDirs(null, null, false), dataDirName)) {
                Application.D3(logname, "detectRootPaths: found in /proc/mounts");
                do_break=true;
                break;
            }
        } while(false);

        return do_break;
    }

    /**
     * Parses egl.cfg lines of the form "<display> <impl> <name>" and accepts only those with
     * display 0 and, while egl_implementation_hardware is true, impl 1. For each accepted name it
     * tries the four egl_variants paths and returns the first file that exists. For example, "0 1
     * foo" tries /system/lib/egl/libGLES_foo.so first. If nothing exists it returns "libEGL.so",
     * and if egl.cfg cannot be read it returns egl_cfg_missing_fallback.
     */
    public static String find_libEGL() {
        String name = null;
        try {
            // Whole-line match with exactly three fields: two numbers and one word. Lines such as
            // "# comment" or "0 1" fail here and are skipped as comments.
            Pattern eglCfgLine = Pattern.compile("^\\s*(\\d+)\\s+(\\d+)\\s+(\\S+)\\s*$");
            String[] egl_cfgs = StreamUtility.readFile(egl_cfg).split("(?s)\\n");
            for( String cfg : egl_cfgs ) {
                Matcher matcher = eglCfgLine.matcher(cfg);
                if(!matcher.matches()) {
                    Application.D5(logname,"find_libEGL: comment line:     "+cfg);
                    continue;
                }
                int graphics_api_category = Integer.parseInt(matcher.group(1));
                int hardware_acceleration_level = Integer.parseInt(matcher.group(2));
                name = matcher.group(3);
                // For example, "0 0 android" is rejected because its second column is 0 while
                // hardware mode expects 1.
                if( (graphics_api_category != egl_display_index) || (hardware_acceleration_level != (egl_implementation_hardware ? 1 : 0) ) ) {
                    Application.D5(logname,"find_libEGL: non-matching line: "+cfg);
                    continue;
                }
                for( String v : egl_variants ) {
                    File f = new File(String.format(v, name));
                    name = f.getAbsolutePath();
                    if(f.exists()) {
                        Application.D5(logname,"find_libEGL: using line:        "+cfg);
                        Application.D4(logname,"find_libEGL: using lib: "+name);
                        return name;
                    }
                    Application.D5(logname,"find_libEGL: not found: "+name);
                }
            }
            // Reached only when no accepted line yields an existing file, including an empty
            // egl.cfg.
            name="libEGL.so";
        } catch (IOException e) {
            Application.D2(logname,"find_libEGL:egl.cfg not found",e);
            name=egl_cfg_missing_fallback;
        }
        Application.D2(logname,"find_libEGL: better then nothing: "+name);
        return name;
    }

    private static boolean generateChecksum(File zip, File cks) {
        boolean success=false;
        if(zip.exists()) {
            long length=zip.length();
            if(cks.exists()) {
                if(!cks.canWrite()) {
                    Application.D2(logname,"cks is read only");
                    return success;
                }
                if(cks.isDirectory()) {
                    Application.D2(logname,"cks is directory");
                    return success;
                }
                if(!cks.delete()) {
                    Application.D2(logname,"cks can not be deleted");
                    return success;
                }
            }
            try {
                FileOutputStream fos = new FileOutputStream(cks);
                // little-endian length followed by CR LF as UTF-16LE
                byte c[]=new byte[4];
                c[3] = (byte)((length >>> 24) & 0xFF);
                c[2] = (byte)((length >>> 16) & 0xFF);
                c[1] = (byte)((length >>>  8) & 0xFF);
                c[0] = (byte)((length)        & 0xFF);
                fos.write(c);
                c[0] = 13;
                c[1] = 0;
                c[2] = 10;
                c[3] = 0;
                fos.write(c);
                fos.close();
                success=true;
            } catch (Exception e) {
                Application.D2(logname,"cks can not be written");
            }
        }
        return success;
    }

    /**
     * Returns a reader over config/devices/!aliases.ini from config.zip, or null. When from_asset
     * is set, the zip is first rebuilt from the "config_zip" asset into serverFolder, and a
     * failure there returns null at once. The entry is copied fully into memory so that the reader
     * stays usable after the finally block closes the entry stream and the zip.
     */
    private static BufferedReader getAliasesIni(boolean from_asset) {
        String zip=(from_asset ? serverFolder : sdcardDir)+"config.zip";
        BufferedReader deviceIniReader = null;
        ZipFile configZip = null;
        InputStream zis = null;
        String encoding = null;
        IOException pendingException = null;
        if (from_asset) {
            try {
                StreamUtility.unsplitAsset(Application.anApplication.getResources(), "config_zip", zip);
            } catch (IOException e) {
                return null;
            }
        }

        if(new File(zip).exists()) {
            try {
                configZip = new ZipFile(zip);
            } catch (Exception e) {
                Application.D1(logname, "failed to load config.zip: ", e);
                return null;
            }
            try {
                ZipEntry ze = configZip.getEntry("config/devices/!aliases.ini");
                if (ze != null) {
                    ByteArrayOutputStream temp = new ByteArrayOutputStream();
                    byte[] buff = new byte[1024];
                    int bytes;
                    zis = configZip.getInputStream(ze);
                    //detect encoding
                    BufferedInputStream bis = new BufferedInputStream(zis);
                    // Detection reads through the BufferedInputStream before the copy loop, and
                    // the copy loop then reads from the same stream.
                    encoding = EncodingDetector.detect(bis);
                    Application.D3(logname, "getAliasesIni(): !aliases.ini detected encoding:" + encoding);
                    //end encoding detecting
                    while ((bytes = bis.read(buff)) != -1) {
                        temp.write(buff, 0, bytes);
                    }
                    byte[] configFileContent = temp.toByteArray();
                    // Only set after a complete copy, so any exception leaves the result null.
                    deviceIniReader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(configFileContent),encoding));
                } else
                    Application.D3(logname, "getAliasesIni(): !aliases.ini not found");
            } catch (Exception e) {
                // Any failure is wrapped as an IOException and logged after cleanup instead of
                // being thrown, so callers see only a null reader.
                pendingException = new IOException(e.getLocalizedMessage());
            } finally {
                try {
                    if (zis != null)
                        zis.close();
                    if(configZip != null)
                        configZip.close();
                } catch (IOException e) {
                    // close errors after a successful read are ignored
                    if (pendingException == null && deviceIniReader == null) {
                        pendingException = e;
                    }
                }
            }
            if(pendingException != null)
                Application.D1(logname, "getAliasesIni(): ", pendingException);
        }
        return deviceIniReader;
    }

    /**
     * getBool, getDouble, getInt, getLong and getString all forward to mLayeredConfig without a
     * null check, so calling one before any key has been parsed throws NullPointerException.
     */
    public static boolean getBool(String section, String name, boolean defValue) {
        return mLayeredConfig.getBool(section, name, defValue);
    }

    /**
     * Same loading scheme as getAliasesIni, but the entry is chosen by a chain. It tries the
     * [device] type value (default Build.DEVICE), then the [aliases] entry for the lowercased
     * device, then, if devtype_fallback_to_model is set, the type with Build.MODEL as default and
     * the model's alias, and last default_android. For example, device "abc" with no abc.ini and
     * aliases abc=xyz loads config/devices/xyz.ini.
     */
    private static BufferedReader getDeviceConfig(boolean from_asset) {
        String zip=(from_asset ? serverFolder : sdcardDir)+"config.zip";
        BufferedReader deviceIniReader = null;
        ZipFile configZip = null;
        InputStream zis = null;
        String encoding = null;
        IOException pendingException = null;
        if (from_asset) {
            try {
                StreamUtility.unsplitAsset(Application.anApplication.getResources(), "config_zip", zip);
            } catch (IOException e) {
                return null;
            }
        }

        if(new File(zip).exists()) {
            try {
                configZip = new ZipFile(zip);
            } catch (Exception e) {
                Application.D1(logname,"failed to load config.zip: ",e);
                return null;
            }
            try {
                ZipEntry ze = null;
                ze=checkDeviceIni(configZip, getString("device", "type", Build.DEVICE));
                if (ze == null ){
                    // The aliases are loaded lazily, and only when the direct lookup fails. They
                    // go into the device-config layer before the [aliases] lookup below reads
                    // them.
                    loadAliasesIni(from_asset);
                    // Parsed keys are lowercased, so the device name is lowercased to match them.
                    String alias=getString("aliases",Build.DEVICE.toLowerCase(),"");
                    Application.D3(logname, "aliases loaded, Build.DEVICE:"+Build.DEVICE+" device:"+alias);
                    if( alias.length() > 0 ) {
                        ze = checkDeviceIni(configZip, alias);
                    }
                }
                // Reaching this point with ze null means the first branch ran, so the aliases the
                // model lookup below needs are already loaded.
                if( (ze==null) && (getBool("device", "devtype_fallback_to_model", false)) ) {
                    ze = checkDeviceIni(configZip, getString("device", "type", Build.MODEL));
                    Application.D3(logname, "devtype_fallback_to_model enabled, Build.MODEL:"+Build.MODEL);
                    if (ze == null ){
                        String alias=getString("aliases",Build.MODEL.toLowerCase(),"");
                        if( alias.length() > 0 ) {
                            ze = checkDeviceIni(configZip, alias);
                        }
                    }
                }
                if (ze == null) {
                    ze=checkDeviceIni(configZip, "default_android");
                }
                if (ze != null) {
                    ByteArrayOutputStream temp = new ByteArrayOutputStream();
                    byte[] buff = new byte[1024];
                    int bytes;
                    zis = configZip.getInputStream(ze);
                    //detect encoding
                    BufferedInputStream bis = new BufferedInputStream(zis);
                    encoding = EncodingDetector.detect(bis);
                    Application.D3(logname, "getDeviceConfig(): device ini detected encoding:" + encoding);
                    //end encoding detecting
                    while ((bytes = bis.read(buff)) != -1) {
                        temp.write(buff, 0, bytes);
                    }
                    byte[] configFileContent = temp.toByteArray();
                    deviceIniReader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(configFileContent), encoding));
                } else {
                    Application.D3(logname,"getDeviceConfig(): device config not found");
                }
            } catch (Exception e){
                // Like in getAliasesIni, errors become a logged IOException and leave
                // deviceIniReader null. This also covers a NullPointerException from getString
                // when nothing has been loaded.
                pendingException = new IOException(e.getLocalizedMessage());
            }finally{
                try {
                    if (zis != null)
                        zis.close();
                    if(configZip != null)
                        configZip.close();
                } catch (IOException e) {
                    // close errors after a successful read are ignored
                    if (pendingException == null && deviceIniReader == null) {
                        pendingException = e;
                    }
                }
            }
            if(pendingException != null) {
                Application.D1(logname, "getDeviceConfig(): ", pendingException);
            }
        }
        return deviceIniReader;
    }
        
    public static double getDouble(String section, String name, double defValue) {
        return mLayeredConfig.getDouble(section, name, defValue);
    }

    public static int getInt(String section, String name, int defValue) {
        return mLayeredConfig.getInt(section, name, defValue);
    }

    public static long getLong(String section, String name, long defValue) {
        return mLayeredConfig.getLong(section, name, defValue);
    }

    /**
     * Parses /proc/mounts and collects the mount point (second field) of each line that is an
     * existing directory and, if regex is non-null, matches it in full. dataDirName, when
     * non-null, is appended to each path, and create makes the result directory. A read failure is
     * logged and returns whatever was collected, possibly an empty array.
     */
    private static String[] getMountedDirs(String regex, String dataDirName, boolean create) {	// /proc/mounts parseling
        ArrayList<String> flist=new ArrayList<String>();

        try {
            String text=StreamUtility.readFile("/proc/mounts");
            String[] lines=text.split("(?s)\\n");

            for ( String line: lines ) { 
                // 0: /dev/block/vold/179:1
                // 1: /mnt/sdcard
                // 2: vfat
                // 3: rw,[..]
                String t[]=line.split("\\s+");
                // A line with fewer than two fields, such as a trailing empty line, is skipped.
                if (t.length>1 && (regex==null || t[1].matches(regex))) {
                    File f= new File(t[1]);
                    if(f.isDirectory()) {
                        t[1].replaceFirst("/*$","/");
                        if(dataDirName!=null) {
                            f=new File (f, dataDirName);
                        }
                        flist.add(f.getAbsolutePath());
                        if(create && f.mkdirs()) {
                            Application.D3(logname,"detectRootPaths: created "+sdcardDir);
                        }
                    }
                }
            }
        } catch (IOException e) {
            Application.D2(logname, "detectRootPaths:", e);
        }
        return flist.toArray(new String[flist.size()]);
    }

    public static String getString(String section, String name, String defValue) {
        return mLayeredConfig.getString(section, name, defValue);
    }

    /**
     * True when the constant is neither null, empty nor "0"; with "android_id" it returns true.
     */
    public static boolean isHardCodedLicenseLock() {
        return ((licence_lock_hardcoded_to != null) && (!licence_lock_hardcoded_to.isEmpty()) && (!"0".equals(licence_lock_hardcoded_to)));
    }

    /**
     * Feeds !aliases.ini into the device-config layer, labelled by its source. A missing file or a
     * read failure leaves the aliases unloaded without an error, and the reader is closed in every
     * case.
     */
    private static void loadAliasesIni(boolean from_asset)        {
        BufferedReader aliasesIniReader = null;
        try {
            aliasesIniReader = getAliasesIni(from_asset);
            if (aliasesIniReader != null) {
                loadConfig((from_asset ? "iGO.apk#" : sdcardDir + "config.zip#") + aliases_ini, aliasesIniReader, LayeredConfig.PRIO_DEVICE_CONFIG);
            }
        } catch(IOException e) {
            // ignore
        } finally {
            if (aliasesIniReader != null) {
                try { aliasesIniReader.close(); } catch (IOException e) { Application.D1(logname, "", e); }
            }
        }
    }


    /**
     * Unlike the reader overload's callers, this throws IOException for a missing file. Inside
     * reload that aborts the remaining steps of its try block, which are then skipped for that
     * call.
     */
    private static void loadConfig(String filename, int prio) throws IOException {
        File f = new File(filename);
        if (!f.exists() ) {
            throw new IOException("Missing " + filename);
        }
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(f), 10000);
            loadConfig(filename, reader, prio);
        } finally {
            if (reader != null)
                reader.close();
        }
    }

    /**
     * Minimal INI parser. Lines are trimmed; blank lines and ';' comments are skipped; "[ Name ]"
     * sets a lowercased section; key = value lines go into mLayeredConfig at prio. Keys before any
     * section fall under "". For example, `Logcat_Level = "4"` under [Android] stores
     * android/logcat_level = 4, with the key lowercased and the value's case kept.
     */
    private static void loadConfig(String filename, BufferedReader bufferedReader, int prio) throws IOException {
        String line, section = "";
        int lineno = 0;
        while ((line = bufferedReader.readLine()) != null) {
            line = line.trim();

            lineno++;
            if (line.matches("^\\s*$") || line.matches("^\\s*;.*")) // skip comment and emty lines
                continue;

            if (line.matches("^\\[.*")) {
                // Without a closing bracket the replacement does not match, and the whole trimmed
                // line, such as "[gps", lowercased becomes the section name.
                section = line.replaceFirst(".*\\[\\s*(.*?)\\s*\\].*", "$1").toLowerCase();
            }
            else if (line.matches("^\\s*(.*?)\\s*=\\s*(\"?)([^\"]*)(\"?)\\s*")) {
                String key = line.replaceFirst("^\\s*(.*?)\\s*=\\s*(\"?)([^\"]*)(\"?)\\s*", "$1").toLowerCase();
                String value = line.replaceFirst("^\\s*(.*?)\\s*=\\s*(\"?)([^\"]*)(\"?)\\s*", "$3");

                // Lazy creation means comment-only input leaves mLayeredConfig null, and the
                // getters then have nothing to read.
                if (mLayeredConfig == null)
                    mLayeredConfig = new LayeredConfig();

                mLayeredConfig.add(prio, section, key, value, filename);
            } else {
                Application.D2(logname,"bad line:"+sysTxtName+":"+lineno+":"+line);
            }
        }
    }
    
    /**
     * synchronized serializes reloads, so layer loading, UpdateCache and the path search of two
     * callers cannot interleave on the shared static state. On init it loads the bundled layers,
     * then updates the cache, creates sdcardDir if configured, and searches for the content root.
     * After that, the card device ini, the server-folder sys.txt and the card sys.txt are added
     * when their conditions hold.
     */
    public static synchronized void reload(int reason) {
        BufferedReader sysTxtReader = null;
        BufferedReader deviceIniReader = null;
        switch(reason) {
            case RELOAD_AT_INIT:                 Application.D3(logname, "reloading configs AT_INIT");break;
            case RELOAD_AT_REINIT:               Application.D3(logname, "reloading configs AT_REINIT");break;
            case RELOAD_AT_BOOT_RECEIVE:         Application.D3(logname, "reloading configs AT_BOOT_RECEIVE");break;
            case RELOAD_BEFORE_SD_READY:         Application.D3(logname, "reloading configs BEFORE_SD_READY");break;
            case RELOAD_ON_MEDIA_CHANGE:         Application.D3(logname, "reloading configs ON_MEDIA_CHANGE");break;
            case RELOAD_AFTER_REBUILD_DATA:      Application.D3(logname, "reloading configs AFTER_REBUILD_DATA");break;
            case RELOAD_BEFORE_MEDIA_SCANNING:   Application.D3(logname, "reloading configs BEFORE_MEDIA_SCANNING");break;
            case RELOAD_AFTER_MEDIA_SCANNING:    Application.D3(logname, "reloading configs AFTER_MEDIA_SCANNING");break;
            default:                             Application.D3(logname, "reloading configs DON'T KNOW WHY");break;
        }
        try {
            // The bundled sys.txt and the asset config.zip are parsed only on the first load;
            // later reasons re-read only the file-based sources.
            if(reason == RELOAD_AT_INIT) {
                sysTxtReader = new BufferedReader(new InputStreamReader(Application.anApplication.getResources().openRawResource(R.raw.sys)), 10000);
                // The two sys.txt sources take the priority of sys.txt and the device and alias inis
                // that of the device config.
                loadConfig("iGO.apk#" + sysTxtName, sysTxtReader, LayeredConfig.PRIO_SYSTXT);
                deviceIniReader = getDeviceConfig(true);
                if (deviceIniReader != null)
                    loadConfig("iGO.apk#device.ini", deviceIniReader, LayeredConfig.PRIO_DEVICE_CONFIG);
            }

            // Fields must be refreshed before detectRootPaths, which relies on sdcardDir,
            // dataFolderName and linked_root_list from the layers just loaded.
            UpdateCache();

            // Creating the directory first lets detectRootPaths accept the configured paths as
            // they are, instead of searching.
            if(reason == RELOAD_AT_INIT && create_sdcard_dir && sdcardDir != null) {
                File ds = new File(sdcardDir);
                if(!ds.exists()) {
                    Application.D3(logname, "creating sdcardDir: "+sdcardDir);
                    if(!ds.mkdirs()) {
                        Application.D3(logname, "failed to create sdcardDir: "+sdcardDir);
                    }
                }
            }

            detectRootPaths();

            // deviceIniReader is non-null here only on init when the asset supplied a device ini,
            // so the card's config.zip serves as an alternative, not an extra layer.
            if (sd_config_allowed && deviceIniReader == null) {
                deviceIniReader = getDeviceConfig(false);
                if (deviceIniReader != null) {
                    loadConfig(sdcardDir + "config.zip#device.ini", deviceIniReader, LayeredConfig.PRIO_DEVICE_CONFIG);
                }
            }

            // A missing server-folder sys.txt throws out of loadConfig and skips the card sys.txt
            // below.
            if (Application.sentinelMatch(Application.anApplication.getResources())) {
                loadConfig(serverFolder + sysTxtName, LayeredConfig.PRIO_SYSTXT);
            }

            if (load_systxt_from_sd) {
                loadConfig(sdcardDir + sysTxtName, LayeredConfig.PRIO_SYSTXT);
            }

        } catch(IOException e) {
            // ignore
        } finally {

            if (sysTxtReader != null) {
                try { sysTxtReader.close(); } catch (IOException e) { Application.D1(logname, "", e); }
            }

            if (deviceIniReader != null) {
                try { deviceIniReader.close(); } catch (IOException e) { Application.D1(logname, "", e); }
            }

        }


        // Runs even after an IOException so that layers added before the failure still reach the
        // cached fields; a configured path that does not exist is searched for again.
        UpdateCache();
        detectRootPaths();

    }

    /**
     * Prefixes relative paths with serverStartDir and returns absolute ones unchanged. For
     * example, "content/x" becomes serverFolder + "content/x". A null argument throws
     * NullPointerException.
     */
    public static String translatePath(String p) {
        if( !p.startsWith("/") ) {
            p=serverStartDir+p;
        }
        return p;
    }
    
    /**
     * True only when gps, network and NMEA location are all off and both default coordinates have
     * been configured, that is, are not NaN.
     */
    public static boolean useDefaultLocation() {
        return (location_gps==false) && (location_net==false) && (location_nmea==false) && !Double.isNaN(default_latitude) && !Double.isNaN(default_longitude);
    }
    
    /**
     * Checks maybesdcard/dataDirName and, if that is missing, each subdirectory of maybesdcard for
     * a dataDirName entry, stopping at the first one that is an existing directory. On a hit it
     * sets sdcardRoot to the parent and sdcardDir to the found path, both ending in "/". For
     * example, "/mnt/sdcard" with "pkg" may end as "/mnt/sdcard/ext/" and "/mnt/sdcard/ext/pkg/".
     */
    private static boolean try_sdcardDir(String maybesdcard, String dataDirName) {
        boolean success=false;
        Application.D3(logname, "trying "+maybesdcard + "/" + dataDirName);
        File f=new File(maybesdcard + "/" + dataDirName);
        if(!f.exists()) {
            // listFiles returns null for a missing or unreadable directory, and the null check
            // turns that into no candidates.
            File sub_files[]=f.getParentFile().listFiles();
            if(sub_files!=null) for (File sub_file : sub_files) {
                Application.D3(logname, "trying "+sub_file + "/" + dataDirName);
                if (sub_file.isDirectory()) {
                    f = new File(sub_file, dataDirName);
                    if (f.exists() && f.isDirectory()) {
                        break;
                    }
                }
            }
        }

        if(f.exists()) {
            sdcardRoot=f.getParentFile().getAbsolutePath()+"/";
            sdcardDir =f.getAbsolutePath()+"/";
            success=true;
        }
        return success;
    }

    /**
     * Returns true at the first entry that try_sdcardDir accepts; an empty array gives false and
     * leaves the paths unchanged.
     */
    private static boolean try_sdcard_dirlist(String dirlist[], String dataDirName) {
        boolean success=false;
        for (String aDirlist : dirlist) {
            if (try_sdcardDir(aDirlist, dataDirName)) {
                success = true;
                break;
            }
        }
        return success;
    }
}
