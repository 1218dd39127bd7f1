/*
 * Lists every name under /sys/block and /sys/dev/block, so one device can appear once under each.
 * For each name it builds a Karton with the major and minor number; when a cid file is found, it
 * adds the card's name, type, cid value and a cid_sdscore of 10. A second pass gives each entry
 * still lacking a cid value the cid of a same-major entry with a lower minor. Mount merges the
 * result with the mount list.
 */
package com.cyvotor.igo.javaclient.sdcard;

import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.utils.StreamUtility;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class SDCard {
	private final static String logname = "SDCard";

	public static Kartonok getCids() {
		
		Kartonok ret = new Kartonok();
		Pattern starpattern = Pattern.compile(".*");
		String[] sdlist1 = StreamUtility.getFileList("/sys/block/", starpattern);
		String[] sdlist2 = StreamUtility.getFileList("/sys/dev/block/", starpattern);
		List<String> sdlist = new ArrayList<String>();
		sdlist.addAll(Arrays.asList(sdlist1));
		sdlist.addAll(Arrays.asList(sdlist2));

		String major, minor, dev, blockdir, name, type, cid;		

		for (String blockdir2:sdlist) {
			cid = "";
			name = "";
			type = "";
			major = "0";
			minor = "0";
			blockdir = blockdir2;

			dev = "/sys/block/" + blockdir + "/dev";
			if (!new File(dev).exists())
				dev = "/sys/dev/block/" + blockdir + "/dev";
			try {
				// A dev file reading "179:1" gives major "179" and minor "1"; on a read failure
				// both stay "0".
				String ma_mi = StreamUtility.readFile(dev).trim();
				major = ma_mi.replaceAll(":.*", "");
				minor = ma_mi.replaceAll(".*:", "");
			} catch (IOException e2) {
				DebugLogger.D2(logname, "device/major:minor", e2);
			}

			// Three places are tried for the cid file, in order. The last goes through the parent
			// of the block entry. If none exists, dev and cid keep that last path.
			dev = "/sys/dev/block/" + major + ":" + minor + "/device";
			cid = dev + "/cid";
			if (!new File(cid).exists()) {
				dev = "/sys/block/" + blockdir + "/device";
			    cid = dev + "/cid";
			}
			if (!new File(cid).exists()) {
				dev = "/sys/dev/block/" + major + ":" + minor + "/../device";
			    cid = dev + "/cid";
			}
			
			// Entries without a cid are still added, so the second pass and Mount can match them.
			Karton l = new Karton();
			l.put("blockdir", blockdir);
			l.put("cid_major", major);
			l.put("cid_minor", minor);

			if (new File(cid).exists()) {
				name = dev + "/name";
				type = dev + "/type";
				l.put("cid_path", cid);

				try {
					l.put("cid_name", StreamUtility.readFile(name).trim());
				} catch (IOException e) {
					DebugLogger.D2(logname, "device/name", e);
				}

				try {
					l.put("cid_type", StreamUtility.readFile(type).trim());
				} catch (IOException e) {
					DebugLogger.D2(logname, "device/type", e);
				}

				try {
					l.put("cid_value", StreamUtility.readFile(cid).trim());
				} catch (IOException e) {
					DebugLogger.D2(logname, "device/cid", e);
				}

				// Only entries with their own cid file get this score; values copied in the second
				// pass do not.
				l.put("cid_sdscore", "10");
			}
			ret.add(l);
		}

		// Map partitions to the underlying block device and find its identifier
		// its not perfect because one controller can control several disks
		// mapping partitions to disk is heuristic only
		for (Karton cidpart : ret) {
			if (cidpart.get("cid_value") != null) continue;
			Karton lastcid = null;
			int lastmi = -1;
			int partminor = Integer.parseInt(cidpart.get("cid_minor"));
			int mmdisk = Integer.parseInt(cidpart.get("cid_major"));
			for (Karton disk : ret) {
				int crtmi = Integer.parseInt(disk.get("cid_minor"));
				if (mmdisk != Integer.parseInt(disk.get("cid_major")))
					continue; // skip
				// Keeps the highest lower minor that has an original cid. For part 179:9 with cids
				// at 179:0 and 179:8, 179:8 wins.
				if (partminor > crtmi						// Lower minor id should be the whole disk id
					&& disk.get("cid_value") != null			// We have a CID for it
					&& disk.get("cid_copied")==null 			// skip items copied
					&& (lastcid == null || lastmi < crtmi)) {	// is this heuristics good enough?
					lastcid = disk;
					lastmi = crtmi;
				}
			}
			if (lastcid != null) {
				cidpart.put("cid_value", lastcid.get("cid_value"));
				// copy these as well
				if (cidpart.get("cid_name") == null)
					cidpart.put("cid_name", lastcid.get("cid_name"));
				if (cidpart.get("cid_type") == null)
					cidpart.put("cid_type", lastcid.get("cid_type"));
				if (cidpart.get("cid_path") == null)
					cidpart.put("cid_path", lastcid.get("cid_path"));
				
				// Marks the entry so that entries visited later in this pass never take a value
				// that was only copied.
				cidpart.put("cid_copied", "true");
			}
		} //for cidpart, digging the heap

		return ret;
	}
}
