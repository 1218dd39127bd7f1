package com.cyvotor.igo.javaclient.utils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;

/**
 * Tells the character set of a text file.
 */
public final class EncodingDetector {

	/**
	 * A byte-order mark names the set and is skipped; text without one is UTF-8 when it decodes as
	 * UTF-8, else Latin-1. The stream is left at the start of the text.
	 */
	public static String detect(BufferedInputStream in) throws IOException {
		// Three bytes cover the longest mark tested here.
		in.mark(3);
		final int b0 = in.read(), b1 = in.read(), b2 = in.read();
		// Returned without reset, so the three mark bytes stay consumed.
		if (b0 == 0xEF && b1 == 0xBB && b2 == 0xBF)
			return "UTF-8";
		in.reset();
		// && binds tighter than ||, so this tests the two byte pairs.
		if (b0 == 0xFE && b1 == 0xFF || b0 == 0xFF && b1 == 0xFE) {
			in.skip(2);
			return b0 == 0xFE ? "UTF-16BE" : "UTF-16LE";
		}
		// A mark this large lets reset work however much readInputStream consumes. The whole text
		// is held in memory.
		in.mark(Integer.MAX_VALUE);
		final byte[] text = StreamUtility.readInputStream(in, 4096);
		in.reset();
		try {
			Charset.forName("UTF-8").newDecoder().onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(text == null ? new byte[0] : text));
			return "UTF-8";
		} catch (CharacterCodingException e) {
			// Latin-1 maps every byte, so this fallback cannot fail.
			return "ISO-8859-1";
		}
	}
}
