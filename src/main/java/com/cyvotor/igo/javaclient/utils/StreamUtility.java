/*
 * Moves bytes between streams, files, raw resources and assets, compares and reads whole streams,
 * lists and deletes directory contents, and writes length-prefixed UTF-8. Copies funnel into
 * appendFile: copyFile(String, String) opens the source for copyFile(InputStream, String), which
 * opens the destination for appendFile, and copyRawResource and unsplitAsset feed resource or
 * asset streams into the same chain. Streams a method opens itself are closed in finally blocks,
 * while streams passed in by the caller stay open.
 */
package com.cyvotor.igo.javaclient.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;

import com.cyvotor.igo.javaclient.DebugLogger;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.regex.Pattern;

public final class StreamUtility {

	private static final String logname = "StreamUtility";

	/**
	 * Copies in 1024-byte blocks until read returns -1, then flushes. Neither stream is closed,
	 * which lets unsplitAsset append several parts to one output. Errors are logged and rethrown.
	 */
	public static void appendFile(InputStream src, OutputStream out) throws IOException {
		try {
			byte[] buf = new byte[1024];

			for (;;) {
				int len = src.read(buf);
				if (len == -1) {
					break;
				}

				out.write(buf, 0, len);
			}

			out.flush();
		} catch (IOException e) {
			DebugLogger.D1(logname, "appendFile:", e);
			throw e;
		}
	}
	
	/** 
	 * Compares the contents of two streams. 
	 * @return true if both streams hold the same bytes
	 */
	public static boolean compareFiles(InputStream stream1, InputStream stream2) throws IOException {
        byte[] ba1 = new byte[1024];
        byte[] ba2 = new byte[1024];
        int l1 = 0;

        // The first differing byte or length returns false; only when both streams end on the same
        // call does the loop break to return true.
        for (;;) {
        	l1 = readChunk(stream1, ba1);
            int l2 = readChunk(stream2, ba2);
            // Each chunk is filled up to the end of its stream, so chunks of equal contents have
            // equal lengths; a difference in length ends the comparison.
            if (l1 != l2) {
                return false;
            }
            if (l1 == -1) {
                break;
            }
            while (--l1 >= 0) {
                if (ba1[l1] != ba2[l1]) {
                    return false;
                }
            }
        }

        return true;

	}

	/** Reads until the buffer is full or the stream ends; -1 at the end of the stream. */
	private static int readChunk(InputStream in, byte[] buffer) throws IOException {
		// Loops because one read may return fewer bytes than asked. For a 2500-byte stream,
		// successive calls return 1024, 1024, 452, then -1.
		int n = 0, r;
		while (n < buffer.length && (r = in.read(buffer, n, buffer.length - n)) != -1)
			n += r;
		return n == 0 ? -1 : n;
	}

    /** Copy a file.  Throws exception if failure */
	public static void copyFile(InputStream src, String to) throws IOException {
        OutputStream out = null;
		try {
	        // Creates or truncates the file at to, so any earlier content there is replaced.
	        out = new FileOutputStream(to);
	        
	        appendFile(src, out);
	        out.flush();
		} finally {
			if (out != null) {
				out.close();
			}
		}
    }

	/** Copy a file.  Throws exception if failure */
	public static void copyFile(String from, String to) throws IOException {
        InputStream in = null;
		try {
	        in = new FileInputStream(from);

	        copyFile(in, to);
		} finally {
			if (in != null) {
				in.close();
			}
		}
    }

	public static void copyRawResource(Resources res, int resource, String to) throws IOException {
		DebugLogger.D3(logname, "installing " + to);

		InputStream src = null;
		try {
            src = res.openRawResource(resource);
            copyFile(src, to);
		} finally {
			if (src != null) {
				src.close();
			}
		}
	}

    /**
     * Children go first because a directory must be empty for File.delete to succeed, and a plain
     * file has no listing and is simply deleted. Failures are only logged, so part of the tree may
     * remain.
     */
    public static void deleteRecursive(File fileOrDirectory) {

        File[] childFiles = fileOrDirectory.listFiles();
        if (childFiles != null)
        {
            for (File child : childFiles)
            {
                deleteRecursive(child);
            }
        }

        if( fileOrDirectory.delete() ) {
            DebugLogger.D3(logname, "deleteRecursive: deleted: " + fileOrDirectory.getName());
        } else {
            DebugLogger.D3(logname, "deleteRecursive: Cannot delete: " + fileOrDirectory.getName());
        }
    }

	/**
	 * A null or empty extension array gives a null filter, which lists every entry. A missing
	 * path, a plain file or any exception gives an empty array, never null.
	 */
	public static File[] getFileList(File inDir, String[] inExtensions) {
        File[] fileList = null;

        if (inDir.exists() && inDir.isDirectory()) {
            try {

                FilenameFilter filter = null;
                if ((inExtensions != null) && (inExtensions.length != 0)) {
                    filter = new ExtensionFilter(inExtensions);
                }

                fileList = inDir.listFiles(filter);

            } catch (Exception e) {
            }
        }

        if (fileList == null) {
            fileList = new File[0];
        }

        return fileList;
    }

    private static class ExtensionFilter implements FilenameFilter {
        final String[] mExtensions;

        public ExtensionFilter(String[] inExtensions) {
            mExtensions = inExtensions;
        }

        @Override
        public boolean accept(File dir, String name) {
            boolean match = false;
            // Plain case-sensitive suffix test: ".zip" accepts "a.zip" but not "a.ZIP".
            for (String ext : mExtensions) {
                if (name.endsWith(ext)) {
                    match = true;
                    break;
                }
            }
            return match;
        }
    }

    public static String[] getFileList(String directory, Pattern pattern) {
        String result[] = new File(directory).list();
        int length = result != null ? result.length : 0;

        if (length > 0) {
            int saved = length;
            // move non-matching names to the end, keeping matches in front
            while (--length >= 0) {
                if (!pattern.matcher(result[length]).matches()) {
                    result[length] = result[--saved];
                }
            }
            // Copies into a shorter array only when something was rejected.
            if (saved != result.length) {
                String[] prev = result;
                result = new String[saved];
                System.arraycopy(prev, 0, result, 0, saved);
            }
        } else {
            result = new String[0];
        }

        return result;
    }

    public static boolean isDirectory(String path){
        if(path != null){
            File file = new File(path);

            if(file.exists() && file.isDirectory() && file.canRead()){
                return true;
            }
        }
        return false;
    }

    /**
     * Reads a file from raw resource as a string
     * @param ctx
     * @param file - R.raw.somefile
     * @return
     */
    public static String readFile(Context ctx, int file) throws IOException {

        InputStream inputStream = null;
        try {
            inputStream = ctx.getResources().openRawResource(file);
            // The text is decoded with the platform default charset.
            byte[] data = readInputStream(inputStream, 4096);
            // An empty resource gives no data, which is empty text.
            return data == null ? "" : new String(data);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    DebugLogger.D2(logname, e.getMessage());
                }
            }
        }
    }

    /**
     * Reads a file as a string
     * @param filename
     * @return
     */
    public static String readFile(String filename) throws IOException {
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(filename);
            byte[] data = readInputStream(inputStream, 4096);
            // An empty file gives no data, which is empty text.
            return data == null ? "" : new String(data);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    DebugLogger.D2(logname, e.getMessage());
                }
            }
        }
    }

    /**
     * Reads input stream as a byte array.
     * @param iStream - input stream to read.
     * @param chunk - number of bytes read per iteration.
     * @return
     */
    public static byte[] readInputStream(InputStream iStream, final int chunk) throws IOException {
        int n;
        // Each read allocates an array of the old length plus n and copies both parts in. With
        // chunk 4096 and full reads, a 10000-byte stream grows data to 4096, then 8192, then 10000
        // bytes. chunk must be at least 1, and a stream that ends at once returns null.
        byte[] buffer = new byte[chunk];
        byte[] data = null;

        while ((n = iStream.read(buffer)) != -1) {
            int current_length = ((data == null) ? 0 : data.length);
            int new_block_length = n + current_length;
            byte[] temp_data = new byte[new_block_length];
            if (current_length > 0)
                System.arraycopy(data, 0, temp_data, 0, current_length );
            System.arraycopy(buffer, 0, temp_data, current_length, n);
            data = temp_data;
        }
        return data;
    }

    /**
     * Part names are sorted so the parts join in name order, e.g. part0, part1, part2. An empty or
     * missing folder writes nothing. On any error the destination is deleted and the first error
     * is thrown, with a read or write failure rewrapped to include to in its message.
     */
    public static void unsplitAsset(Resources res, String from, String to) throws IOException {
        DebugLogger.D3(logname, "installing " + to);
		File dst = new File(to);

		OutputStream out = null;
		InputStream src = null;
		IOException last_ex = null;

		try {
	        String[] parts = res.getAssets().list(from);
	        if (parts != null && parts.length > 0)
	        {
	            Arrays.sort(parts);

	            out = new FileOutputStream(dst);

	            for (String part : parts) {
		            String path = from + "/" + part;
		            src = res.getAssets().open(path, AssetManager.ACCESS_BUFFER);

		            appendFile(src, out);

		            src.close();
		            src = null;
	            }
	        }

		} catch (IOException e) {
			DebugLogger.D1(logname, "unsplitAsset", e);
			
			last_ex = new IOException(to + ":" + e.getLocalizedMessage());
		} finally {
			if (src != null) {
				try { src.close(); } catch (IOException e) {
					// A close failure is kept only when nothing failed earlier, so the first error
					// wins.
					if (last_ex == null) {
						last_ex = e;
					}
				}
			}
			if (out != null) {
				try { out.close(); } catch (IOException e) {
					if (last_ex == null) {
						last_ex = e;
					}
				}
			}
			if (last_ex != null) {
				dst.delete();
				throw last_ex;
			}
		}
	}

	/**
	 * Writes a two-byte big-endian byte count followed by standard UTF-8 bytes, not the modified
	 * UTF-8 of DataOutputStream.writeUTF. For example, "é" encodes to two bytes and is written as
	 * 00 02 C3 A9.
	 */
	public static void writeUtf8(String str, DataOutputStream dos)
			throws IOException {
		Charset charset = Charset.forName("UTF-8");
		ByteBuffer buf = charset.encode(str);
		int len = buf.limit();
		dos.writeShort(len);
		for (int i = 0; i < len; ++i) {
			dos.writeByte(buf.get(i));
		}
	}
}
