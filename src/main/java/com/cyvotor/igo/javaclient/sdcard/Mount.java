package com.cyvotor.igo.javaclient.sdcard;

import com.cyvotor.igo.javaclient.Config;
import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.NNG;
import com.cyvotor.igo.javaclient.utils.StreamUtility;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Collects mounted filesystems, scores them as SD card candidates and
 * matches them with card identifiers.
 */
public class Mount {
	
	private final static String logname = "Mount";
	
	/** 
	 * Collect Card Identifiers in device
	 * @param all get all ID or stop at first match
	 * @return Set of found IDs, or null on error
	 */
	public static Set<String> getCIDs(boolean all) {
		// Keeps insertion order, and so the score order of getSDList; duplicate CIDs are dropped.
		Set<String> cids = new LinkedHashSet<String>();
		Kartonok sdlist;

		try {
			sdlist = getSDList();
		} catch (IOException e) {
			DebugLogger.D1(logname, "getSDId():", e);
			return null;
		}

		for (Karton l : sdlist) {
			String fstype = l.get("mount_fstype");
			// Only vfat and ext* filesystems are considered; matches checks the whole string, so
			// "ext4" passes and "exfat" does not.
			if (fstype != null
				&& (fstype.matches("vfat") || fstype.matches("ext.")))
			{
				String is_sd = l.get("is_sd");
				String mount_dir = l.get("mount_dir");
				String cid_value  = l.get("cid_value");
				if (cid_value != null && !cid_value.equals("")
					&& mount_dir != null && is_sd != null && is_sd.equals("yes")) {
					// Upper-cased so the same CID written in different case counts once.
					cid_value = cid_value.toUpperCase();
					cids.add(cid_value);
					DebugLogger.D5(logname, "found CID (is_sd="+is_sd+") on " + mount_dir + " CID=" + cid_value);
					DebugLogger.D3(logname, "found CIDs set: " + cids.toString());
					// Without all, only the highest-scored match is returned.
					if (!all)
						break;
				}
			}
		}
		return cids;
	}

	protected static String[] getMajMin(String blockdevname) {
		// "n/a" when the native lookup fails, which later makes parseInt throw in isBetterCIDMatch
		// and so counts as no match.
		String[] ret = new String[] {"n/a","n/a"};
		NNG.MajMinNumbers mm = NNG.GetBlockDeviceMajMin(blockdevname);
		if (mm.valid) {
			ret[0] = Integer.toString(mm.major);
			ret[1] = Integer.toString(mm.minor);
		}

		return ret; 
	}

	/**
	 * Finds all mounted filesystems and return a Kartonok with found values
	 * @return
	 * @throws IOException
	 */
	public static Kartonok getMounts() throws IOException {
		Kartonok ret = new Kartonok();
		String contents ;
		contents = StreamUtility.readFile("/proc/mounts");

		// Each /proc/mounts line is device, directory, type and options, separated by whitespace.
		for (String line : contents.split("(?s)\\n")) {
			String[] items = line.split("\\s+");
			Karton karton = new Karton();

			// Shorter lines, such as a trailing empty one, are logged and skipped.
			if (items.length < 4) {
				DebugLogger.D2(logname, "getMounts: unrecognised mount entry: " + line);
			} else {
				karton.put("mount_dev", items[0]);
				karton.put("mount_dir", items[1]);
				karton.put("mount_fstype", items[2]);
				karton.put("mount_opt", items[3]);
				String[] majmin = getMajMin(items[0]);
				karton.put("mount_major", majmin[0]);
				karton.put("mount_minor", majmin[1]);
				ret.add(karton);
				
				DebugLogger.D5(logname, " " + majmin[0] + ":" + majmin[1] + " " + line);
			}
		}

		return ret;
	}
	
	/**
	 * Returns mounts merged with the block-device CIDs, highest total score first.
	 */
	public static Kartonok getSDList() throws IOException {
		Kartonok ret = getMounts();

		// Give sdscore to mountpoint candidates
		for (Karton l : ret)
			guessIsSD(l);

		// Merge SD cid with Filesystem mounts
		Kartonok cid = SDCard.getCids();
		Kartonok sdlist = mergeMountAndCid(ret, cid);

		for (Karton l : sdlist) {
			int sdscore = 0;
			sdscore += Integer.parseInt(nvl(l.get("mount_sdscore"), "0"));
			final int cid_sdscore = Integer.parseInt(nvl(l.get("cid_sdscore"), "0"));
			sdscore += cid_sdscore;
			// Zero-padded to 20 digits because sort compares strings, so the numbers need a fixed
			// width; shifted by the int range so that negative scores sort below positive ones.
			l.put("sdscore", String.format("%020d", (long) sdscore - Integer.MIN_VALUE));
			
			// Any CID score marks the row as SD; without one, only a negative mount score rules it
			// out, so a score of 0 still gives "yes".
			if (cid_sdscore > 0)
				l.put("is_sd", "yes");
			else if (sdscore < 0)
				l.put("is_sd", "not");
			else
				l.put("is_sd", "yes");
		}
		// Ascending sort, then reverse, gives descending order.
		sdlist.sort("sdscore");
		sdlist.reverse();
		return sdlist;
	}

	
	/**
	 * AnalyzeMountToCid
	 * Set a rough score  if the dir is a sd card, if a mounted dir is a sd card 
	 * @param l is a partially filled Karton
	 */
	public static boolean guessIsSD(Karton l) {
		// Defaults hold when the columns are missing: the row counts as internal and as a run dir,
		// which gives -20.
		boolean internal = true;
		boolean sdcard = false;
		boolean server_internal = false;
		boolean server_sd = false;
		boolean fscs = false;
		boolean rundir = true;

		//Karton values may be missing
		String
			mountdir = l.get("mount_dir")
			,mountdev = l.get("mount_dev")
			,fstype = l.get("mount_fstype");

		// consider external sd card
		if (mountdir!=null) {
			// matches needs the whole path to match; for example "/mnt/sdcard" scores as SD.
			sdcard = mountdir.matches(".*/(sd|xtern).*");
			internal = mountdir.matches("(.*ntern.*)|/cache|/data|/system");
		}

		if (mountdir!=null) {
			// The mount that holds the android server root; the non-navi root is a regular expression.
			server_sd  = ((Config.sdcardRoot != null) && Config.sdcardRoot.startsWith(mountdir + "/"));// android server root!
			server_internal = ((Config.nonNaviRoot != null) && mountdir.matches(Config.nonNaviRoot)); //for internal mounts
		}

		if (mountdev!=null)
			fscs = mountdev.matches("/dev/.*"); // consider as a physical block device

		if (fstype!=null)
			rundir = fstype.matches("(root|tmp|dev|proc|sys|cgroup).*"); // ignore

		// Example: "/mnt/sdcard" on /dev/block/... with type vfat and lock_to_external_sd off
		// gives 1 + 2 = 3.
		int sdscore = 0;

		if (sdcard) {

			// consider if external sdcard is lockable by default
			boolean lock_externalsd = Config.getBool("android", "lock_to_external_sd", false);

			// if yes, heavily lean towards external sdcard instead of devices in your system
			if (lock_externalsd) {
				// 11 outweighs a single -10 internal penalty.
				sdscore += 11;
			} else {
				// otherwise normal lean towards external sdcard (higher score)
				sdscore++;
			}
		}

		if (internal)
			sdscore -= 10;

		if (fscs)
			sdscore += 2;

		if (rundir)
			sdscore -= 10;
		
		if (server_sd)
			sdscore += 12;

		if (server_internal)
			sdscore -= 12;

		DebugLogger.D5(logname, "KARTON dir: " + mountdir
				+ " score: " + Integer.toString(sdscore));

		l.put("mount_sdscore", Integer.toString(sdscore));

		return sdscore > 0;
	}
	
	/**
	 * All three minors must parse as integers; otherwise the result is false.
	 */
	private static boolean isBetterCIDMatch(String mount_minor, String prev_cid_minor, String cid_minor) {
		/*
		 * Do we have a better match? 2 possibilities:
		 * 
		 * 1. previous CID minor = mount minor and CID minor < mount minor
		 * 2. CID minor > previous CID minor but < mount minor
		 */
		
		try {
    		int cid_minor_i = Integer.parseInt(cid_minor);
    		int mount_minor_i = Integer.parseInt(mount_minor);
    		int prev_cid_minor_i = Integer.parseInt(prev_cid_minor);
    		if ((prev_cid_minor_i==mount_minor_i && cid_minor_i < mount_minor_i) 
    			|| (prev_cid_minor_i < cid_minor_i && cid_minor_i < mount_minor_i))
    			return true;
		} catch (NumberFormatException e) {
        	DebugLogger.D2(logname, "Invalid minor number among these: "
					+ "mount_minor" + "=" +  mount_minor
					+ " " + "prev_cid_minor" + "=" +  prev_cid_minor
					+ " " + "cid_minor" + "=" +  cid_minor
				);
		}
		return false;
		
	}
	/**
	 * Adds CID columns onto the matching mount rows of a copy of mounts, then appends every CID
	 * row as a row of its own.
	 */
	private static Kartonok mergeMountAndCid(Kartonok mounts, Kartonok cids) {

		// Shallow clones: the Karton rows are shared with the input, so putAll below also changes
		// the mounts rows.
		Kartonok sdlist = (Kartonok)mounts.clone();
		Kartonok cids2 = (Kartonok)cids.clone();
		// Round 1 matches on exact major:minor, round 2 on the block directory name, and round 3
		// on major alone. Later rounds can overwrite columns set earlier.
		for (int round=1; round <=3; round++) {
			int mounts_i = mounts.size();
			while (mounts_i-- > 0) {
				Karton mount = mounts.get(mounts_i);
				String mount_dev = mount.get("mount_dev");
				String major_minor = "/"+mount.get("mount_major")+":"+mount.get("mount_minor");
				for (Karton cid : cids2) {
					boolean match = false;
					String cid_major_minor = "/"+cid.get("cid_major")+":"+cid.get("cid_minor");
					String cid_major_minor_stick = "/public:"+cid.get("cid_major")+","+cid.get("cid_minor");
					switch (round) {
						case 1:
							break;
						case 2:
							//Cid[blockdir] (of the disk)
							cid_major_minor = "/"+cid.get("blockdir");
							break;
						case 3:
							//Cid only major 259:* without any minor
							cid_major_minor = "/"+cid.get("cid_major")+":";
							break;
					}

					// Matches a device path ending in "/major:minor", the "/public:major,minor"
					// form, or an equal major:minor pair.
					if (mount_dev.endsWith(cid_major_minor))
						match = true;
					else if (mount_dev.endsWith(cid_major_minor_stick))
						match = true;
					else if (major_minor.equals(cid_major_minor))
						match = true;

					if (match) {
						sdlist.get(mounts_i).putAll(cid);
						// Stops at the first matching CID for this mount in this round.
						break;
					} else {
						// In round 3 the pattern "/major:" is a prefix of any mount with the same
						// major, so a partition picks the disk CID with the largest minor below
						// its own.
						if (round == 3 && major_minor.contains(cid_major_minor) && cid.get("cid_value") != null) {
							/*
							 * A device may have only one MMC controller with one device, so partitions
							 * like /dev/mmcblk0p14 have to be remapped to the disk /dev/mmcblk0.
							 * 
							 * Several mounts may share the same cid, so we choose the MAX
							 * cid minor which is lower than the mount minor
							 */
				    		Karton sdmount = sdlist.get(mounts_i);
				    		// A mount without a CID minor yet counts as matched by itself.
				    		if (isBetterCIDMatch(sdmount.get("mount_minor"), nvl(sdmount.get("cid_minor"), sdmount.get("mount_minor")), cid.get("cid_minor"))) {
								sdmount.put("cid_name", cid.get("cid_name"));
								sdmount.put("cid_type", cid.get("cid_type"));
								sdmount.put("cid_value", cid.get("cid_value"));
								sdmount.put("cid_path", cid.get("cid_path"));
								sdmount.put("cid_minor", cid.get("cid_minor"));
							}
						}
					}
				} //for (Karton cid...
			} //while (mounts_i-- > 0)
		} //for (round)
		// CID rows are added even when matched, so they also appear as separate entries.
		sdlist.addAll(cids2);

		return sdlist;
	}
	
	private static String nvl(String val, String nullval) {
		if (val == null)
			val = nullval;
		return val;
	}
}
