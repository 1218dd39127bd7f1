/*
 * Unit checks of the helpers the jobs rely on, each test on its own data. They cover
 * CircularByteBuffer growth, blocking and closing, EncodingDetector by byte order mark or by byte
 * patterns, and StreamUtility comparing streams that deliver bytes in differently sized reads.
 * They also cover ZipUtility refusing an entry that leaves the target folder, GPSUtils parsing and
 * formatting hemispheres and degrees, and Application.freeMemory checked against the host's
 * /proc/meminfo. TemporaryFolder gives each test its own files, removed afterwards.
 */
package com.cyvotor.igo.javaclient.utils;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.androidgo.types.GCoor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The rules that the jobs rest on: buffers, text encodings, file comparison, zips, coordinates. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void circularBufferGrowsOrBlocksAndEnds() throws Exception {
		// a growing buffer takes a whole piece before anyone reads
		final CircularByteBuffer growing = new CircularByteBuffer(true);
		// The growing buffer accepts 10000 bytes at once with no reader draining it.
		growing.getOutputStream().write(new byte[10000]);
		assertEquals(10000, growing.getInputStream().available());
		growing.getOutputStream().close();
		assertTrue(growing.isOutputClosed());
		// After the output is closed, a read into a 20000-byte array returns the 10000 bytes held,
		// and the next read returns -1.
		assertEquals(10000, growing.getInputStream().read(new byte[20000]));
		assertEquals(-1, growing.getInputStream().read());

		// a fixed one makes its writer wait for the reader
		final CircularByteBuffer fixed = new CircularByteBuffer(4);
		// Six bytes into a buffer of capacity 4: the writer has to block after four until the
		// reader makes room.
		final Thread writer = new Thread(() -> {
			try {
				fixed.getOutputStream().write(new byte[] { 1, 2, 3, 4, 5, 6 });
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		});
		writer.start();
		// The 300 ms join times out, and a thread still alive afterwards shows the write is
		// blocked.
		writer.join(300);
		assertTrue(writer.isAlive());
		final byte[] got = new byte[6];
		assertEquals(4, fixed.getInputStream().read(got));
		// Reading the first four bytes frees room, so the writer finishes within the 2 s join.
		writer.join(2000);
		assertFalse(writer.isAlive());
		// The last two bytes land at offsets 4 and 5, so got[5] holds the sixth byte written, 6.
		assertEquals(2, fixed.getInputStream().read(got, 4, 2));
		assertEquals(6, got[5]);

		// closed: the writer gets an error
		fixed.close();
		// After close, a write throws IOException instead of blocking.
		try {
			fixed.getOutputStream().write(7);
			fail();
		} catch (IOException expected) {
		}
	}

	@Test
	public void encodingIsToldByItsByteOrderMarkOrItsBytes() throws Exception {
		// FF FE is the UTF-16 little-endian byte order mark. After detection, the next read gives
		// 'a', so the mark has been consumed.
		final BufferedInputStream utf16 = new BufferedInputStream(new ByteArrayInputStream(new byte[] { (byte) 0xFF, (byte) 0xFE, 'a', 0 }));
		assertEquals("UTF-16LE", EncodingDetector.detect(utf16));
		assertEquals('a', utf16.read());
		final BufferedInputStream latin1 = new BufferedInputStream(new ByteArrayInputStream(new byte[] { 'K', (byte) 0xF6, 'r' }));
		// A lone 0xF6 is not valid UTF-8, so the text counts as ISO-8859-1. The next read still
		// gives 'K', so these bytes were not consumed.
		assertEquals("ISO-8859-1", EncodingDetector.detect(latin1));
		assertEquals('K', latin1.read());
		// "Kör" encoded in UTF-8 has a valid two-byte sequence, so it is detected as UTF-8.
		assertEquals("UTF-8", EncodingDetector.detect(new BufferedInputStream(new ByteArrayInputStream("Kör".getBytes("UTF-8")))));
	}

	/** A stream that gives at most 7 bytes a read, as a resource stream may. */
	private static InputStream trickling(byte[] data) {
		return new FilterInputStream(new ByteArrayInputStream(data)) {
			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				// Limits every block read to 7 bytes, so the comparison meets short reads that do
				// not line up with the other stream's reads.
				return super.read(b, off, Math.min(len, 7));
			}
		};
	}

	@Test
	public void filesCompareByContentWhateverTheReads() throws Exception {
		// Byte values wrap every 256, so the data is not constant.
		final byte[] text = new byte[3000];
		for (int i = 0; i < text.length; i++)
			text[i] = (byte) i;
		assertTrue(StreamUtility.compareFiles(trickling(text), new ByteArrayInputStream(text)));
		final byte[] other = text.clone();
		// Only the last byte differs, so the comparison has to reach the end of both streams.
		other[2999]++;
		assertFalse(StreamUtility.compareFiles(trickling(text), new ByteArrayInputStream(other)));
		// A stream of 2000 bytes against 3000 bytes that share the same prefix still compares
		// unequal.
		assertFalse(StreamUtility.compareFiles(new ByteArrayInputStream(text, 0, 2000), new ByteArrayInputStream(text)));
		// an empty file is empty text
		assertEquals("", StreamUtility.readFile(folder.newFile("empty.txt").getPath()));
	}

	@Test
	public void zipEntriesStayInTheirFolder() throws Exception {
		// The second entry name climbs out of the target folder with "../".
		final File zip = folder.newFile("evil.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("ok.txt"));
			out.write('x');
			out.putNextEntry(new ZipEntry("../escaped.txt"));
			out.write('x');
		}
		final File to = folder.newFolder("to");
		try {
			// The unzip must throw IOException rather than write outside the target folder, and
			// the catch confirms no escaped.txt appears in the parent.
			ZipUtility.unzip(zip.getPath(), "", to.getPath() + "/");
			fail();
		} catch (IOException expected) {
			assertFalse(new File(folder.getRoot(), "escaped.txt").exists());
		}
		// an empty zip has nothing to extract
		final File empty = folder.newFile("empty.zip");
		// Closing a ZipOutputStream with no entries still writes a valid, empty archive.
		try (OutputStream out = new ZipOutputStream(new FileOutputStream(empty))) {
		}
		// Unzipping an archive with no entries returns without an exception.
		ZipUtility.unzip(empty.getPath(), "", to.getPath() + "/");
	}

	@Test
	public void coordinatesKeepTheirHemispheres() {
		// "N lat x E lon" becomes "lat,lon", with the digits kept as given.
		assertEquals("48.036655,7.844536", GPSUtils.normalizeGPSCoords("N 48.036655 x E 7.844536"));
		// S and W make the values negative: "S 33.9 x W 18.4" gives "-33.9,-18.4".
		assertEquals("-33.9,-18.4", GPSUtils.normalizeGPSCoords("S 33.9 x W 18.4"));
		assertEquals("GPS[-33.9,-18.4]", GPSUtils.normalizeGPSFormatted("S 33.9 x W 18.4", 0));
		// Text that is not a coordinate comes back unchanged.
		assertEquals("not a place", GPSUtils.normalizeGPSCoords("not a place"));
		// longitude first
		final GCoor c = GPSUtils.parseGCoorFromString("at [W 70.25 S 33.5]");
		// The parser goes by the hemisphere letters, not by position. W 70.25 becomes the
		// longitude -70.25 even though it comes first.
		assertEquals(-33.5, c.latitude, 1e-9);
		assertEquals(-70.25, c.longitude, 1e-9);
		// Degrees, minutes and seconds: 48 + 20/60 + 30/3600 = 48.341666...
		assertEquals(48 + 20 / 60.0 + 30 / 3600.0, GPSUtils.parseDegree("48 20 30.0"), 1e-9);
		// The minus sign applies to the whole value: -(48 + 30/60) = -48.5, not -47.5.
		assertEquals(-48.5, GPSUtils.parseDegree("-48 30.0"), 1e-9);
		// Encoding then decoding gives back the longitude 19.25 exactly, with a delta of 0.
		final GCoor g = GPSUtils.decodeGPSCoord(GPSUtils.encodeGPSCoord(new GCoor(47.5, 19.25)));
		assertEquals(19.25, g.longitude, 0);
	}

	@Test
	public void freeMemoryIsTheSystemsAndFitsTheEngine() throws Exception {
		// Reads the host's /proc/meminfo, so this test needs a Linux machine.
		final String info = new String(Files.readAllBytes(new File("/proc/meminfo").toPath()));
		// Takes the MemFree figure, given in kB, and multiplies it by 1024 to get bytes.
		final long free = 1024L * Long.parseLong(info.replaceFirst("(?s).*MemFree:\\s+(\\d+).*", "$1"));
		final int told = Application.freeMemory();
		assertTrue(told > 0);
		// The expected value is clamped to Integer.MAX_VALUE, and free memory changes between the
		// two reads, so a 64 MiB difference is allowed.
		assertEquals(Math.min(Integer.MAX_VALUE, free), told, 64L * 1024 * 1024);
	}
}
