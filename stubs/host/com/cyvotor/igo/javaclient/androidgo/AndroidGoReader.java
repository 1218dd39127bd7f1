package com.cyvotor.igo.javaclient.androidgo;

import java.io.IOException;
import java.io.InputStream;

/**
 * The host's part: lets the engine stand-in (com.cyvotor.host.ShadowNNG) read the bridge's tagged
 * values with the app's own reader, which is package-private.
 */
public final class AndroidGoReader {
	public static Object readValue(InputStream in) throws IOException {
		return new AndroidGoInputStream(in).readSupportedObject().value;
	}
}
