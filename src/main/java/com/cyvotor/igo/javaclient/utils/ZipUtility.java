/*
 * Extracts the zip entries whose names start with a given prefix into a target folder, copying
 * each through StreamUtility.copyFile. Files already on disk that are at least as new as their
 * entry are skipped. Every target path is checked with isInsideDir before anything is written.
 * unzipNeeded separately compares files on disk with a map of entry timestamps to tell whether
 * extraction is due.
 */
package com.cyvotor.igo.javaclient.utils;

import com.cyvotor.igo.javaclient.DebugLogger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class ZipUtility{

	private static final String logname = "ZipUtility";

	public static void unzip(String zipName, String subfolder, String toDir) throws IOException {
		long zipSize = new File(zipName).length();
        if(0 == zipSize || 22 == zipSize) {
            // An empty file or a bare 22-byte "end of central directory"
            // record (an empty zip) has nothing to extract; skip it.
            DebugLogger.D3(logname, "Empty zip file. No need to unzip.");
            return;
        }
		final ZipFile zf = new ZipFile(zipName);
        try {
            // The prefix match ignores case, and an empty subfolder selects every entry.
            subfolder = subfolder.toUpperCase();
            for (Enumeration<? extends ZipEntry> entries = zf.entries(); entries.hasMoreElements();) {
                final ZipEntry ze = entries.nextElement();
                final long timestamp = ze.getTime();
                if( !ze.isDirectory() ) {
                    final String fileName = ze.getName();

                    if (fileName.toUpperCase().startsWith(subfolder)) {

                        // This is plain concatenation, so toDir needs a trailing separator to act
                        // as a folder: "/data/out" with "a.txt" gives "/data/outa.txt". That is
                        // why isInsideDir measures such a toDir against its parent.
                        final String toName = toDir + fileName;

                        File toFile = new File(toName);
                        // An entry such as "../x" that resolves outside the base stops the whole
                        // extraction with an IOException, and entries already written stay.
                        if (!isInsideDir(toDir, toFile)) {
                            DebugLogger.D1(logname, "unzip: entry outside target directory: " + fileName, null);
                            throw new IOException(fileName);
                        }
                        // Zero-length files are removed so that they count as missing and are
                        // extracted again.
                        if (toFile.length() == 0) {
                            DebugLogger.D4(logname, "deleting " + fileName);
                            toFile.delete();
                        }

                        // Extracts when the file is missing or the entry is newer than the file.
                        if (false == toFile.exists() || timestamp > toFile.lastModified()) {
                            DebugLogger.D4(logname, "extracting " + fileName);
                            File dir=null;
                            try {
                                dir = new File(toFile.getParentFile().getCanonicalPath());
                            }
                            catch(Exception ex){
                                dir=new File(toName).getParentFile();
                            }

                            if (dir != null) {
                                dir.mkdirs();
                            }
                            final InputStream zin = zf.getInputStream(ze);
                            IOException ex=null;
                            try {
                                if(toFile.exists())
                                    toFile.delete();

                                StreamUtility.copyFile(zin, toName);
                                // Stamping the entry time lets a later run skip this file, since
                                // its time then no longer trails the entry's.
                                toFile.setLastModified(timestamp);
                            } catch (IOException e) {
                                DebugLogger.D1(logname, "unzip", e);
                                ex=new IOException(fileName + ":" + e.getLocalizedMessage());
                                toFile.delete();
                            }
                            // A size different from the entry's uncompressed size means an
                            // incomplete copy. The file is deleted, and the first error recorded
                            // is thrown after the entry stream is closed.
                            if (toFile.length() != ze.getSize()) {
                                DebugLogger.D4(logname, "deleting crappy " + fileName);
                                toFile.delete();
                                if (ex == null) {
                                    ex = new IOException(fileName);
                                }
                            }
                            zin.close();
                            if (ex != null) {
                                throw ex;
                            }
                        } else {
                            DebugLogger.D5(logname, zipName + "/" + fileName + " is older than " + toFile + " d=" + (timestamp - toFile.lastModified()));
                        }
                    }
                }
            }
        }
        finally{
            zf.close();
        }
	}

    /**
     * Resolves both paths canonically, so ".." and symbolic links are followed before the prefix
     * test. The appended separator keeps "/data/out2" from counting as inside "/data/out".
     */
    private static boolean isInsideDir(String toDir, File target) throws IOException {
        File base = new File(toDir.length() == 0 ? "." : toDir);
        if (toDir.length() > 0 && !toDir.endsWith("/") && !toDir.endsWith(File.separator)) {
            base = base.getAbsoluteFile().getParentFile();
        }
        String basePath = base.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath += File.separator;
        }
        return target.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Returns true when the map is null, or when any named file under dirContent is missing, not a
     * regular file, or older than its timestamp. An empty map returns false.
     */
    public static boolean unzipNeeded(Map<String,Long> mapZipLastModified, String dirContent){
        if(mapZipLastModified==null)
            return true;

        for (String zipContentFileName: mapZipLastModified.keySet() ) {
            File fileContentInsideZip = new File(dirContent,zipContentFileName);
            if(!fileContentInsideZip.exists()) {
                return true;
            }
            long zipTimeStamp=mapZipLastModified.get(zipContentFileName).longValue();
            if (fileContentInsideZip.lastModified()<zipTimeStamp || !fileContentInsideZip.isFile()){
                return true;// old and malformed files.
            }

        }
        return false;
    }
}
