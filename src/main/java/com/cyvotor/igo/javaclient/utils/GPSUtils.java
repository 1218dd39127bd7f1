/*
 * Converts GPS positions between text and GCoor objects. One form is the "GPS[lat,lon]" tag, which
 * encodeGPSCoord writes and parseGPS with decodeGPSCoord reads back. The other is
 * hemisphere-lettered text such as "N 48.5 x E 7.8", which normalizeGPSCoords turns into "lat,lon"
 * and parseGCoorFromString reads from any bracketed text. getPositionFromAddress falls back to
 * that bracket parser, and parseDegree reads single degree values for parseGoogleCoordsFromString.
 */
package com.cyvotor.igo.javaclient.utils;

import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.androidgo.types.GCoor;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GPSUtils {
	private final static String logname = "GPSUtils";

	/**
	 * Unless the text inside the tag splits on commas into exactly two parts, the result is a
	 * fresh GCoor with unset fields, never null; a non-numeric part throws NumberFormatException
	 * to the caller.
	 */
	public static GCoor decodeGPSCoord(String str) {
		String strCoord = parseGPS(str);
		GCoor coord = new GCoor();
		if (strCoord != null) {
			String[] c = strCoord.split(",");
			if (c.length == 2) {
				coord.latitude = Double.parseDouble(c[0]);
				coord.longitude = Double.parseDouble(c[1]);
			}
		}
		return coord;
	}

	public static String encodeGPSCoord(GCoor coords) {
		return "GPS[" + coords.latitude + "," + coords.longitude + "]";
	}

	/**
	 * On a null result for the full address, the decoder is retried on the text before "GPS[". If
	 * that also fails, the bracket parser reads the whole address, so the result is null only when
	 * it finds no coordinate pair either.
	 */
	public static GCoor getPositionFromAddress(String sAddr) {
		GCoor gCoor = null;
		try {
			gCoor = googleAddressDecoder(sAddr);
			if (gCoor == null) {
				// is this a formatted address with the GPS position
				// encoded in the address?
				int iGPSPosition = sAddr.indexOf("GPS[");
				if (iGPSPosition != -1) {
					gCoor = googleAddressDecoder(sAddr.substring(0, iGPSPosition));
				}
			}
		} catch (IOException e) {
			DebugLogger.D2("iGO", e.getMessage(), e);
		}

		// If the lookup failed, we can still parse GPS coords directly
		// from the address (Google addresses will also match this pattern)
		if (gCoor == null) {
			gCoor = parseGCoorFromString(sAddr);
		}
		return gCoor;
	}

	// Address lookup is disabled; always returns null
	private static GCoor googleAddressDecoder(String sAddr) throws IOException {
		GCoor gCoor = null;
		return gCoor;
	}

	/**
	 * Rejects the empty string and " x ", the "lat x lon" shape with both sides empty; null throws
	 * NullPointerException.
	 */
	public static boolean isRelevantCoord(String sGCoor) {
		return sGCoor.length() > 0 && !sGCoor.equals(" x ");
	}

	/**
	 * this method converts coordinates like N 48.036655 x E 7.844536 into
	 * 48.036655,7.844536 Currently does NOT support signs, so if you append
	 * sign, it won't convert
	 * 
	 * @param s
	 * @return String formatted with coordinate latitude and longitude
	 */
	public static String normalizeGPSCoords(String s) {
		String newS = s;
		// Any shape other than "<letter> <number> x <letter> <number>" returns the input
		// unchanged. For example, "S 33.9 x W 18.4" gives "-33.9,-18.4", but "S33.9 x W 18.4" is
		// returned as is.
		String[] sp = s.split(" x ");
		if (sp.length == 2) {
			String[] lat = sp[0].split(" ");
			String[] lon = sp[1].split(" ");
			if (lat.length == 2) {
				double latitude;
				try {
					latitude = Double.parseDouble(lat[1]);
				} catch (NumberFormatException e) {
					DebugLogger.D4(logname, lat[1] + " represents no double value");
					return newS;
				}
				if (lat[0].equalsIgnoreCase("S"))
					latitude = -latitude;
				if (lon.length == 2) {
					double longitude;
					try {
						longitude = Double.parseDouble(lon[1]);
					} catch (NumberFormatException e) {
						DebugLogger.D4(logname, lon[1] + " represents no double value");
						return newS;
					}
					if (lon[0].equalsIgnoreCase("W"))
						longitude = -longitude;
					newS = latitude + "," + longitude;
				}
			}
		}
		return newS;
	}

	/**
	 * Format 1 gives bare "lat,lon"; every other value wraps it for parseGPS, including an input
	 * that failed to normalize.
	 */
	public static String normalizeGPSFormatted(String s, int geocodeFormat) {
		switch (geocodeFormat) {
		case 1:
			return normalizeGPSCoords(s);
		default:
			return "GPS[" + normalizeGPSCoords(s) + "]";
		}
	}

	// Parses a degree value given as degrees/minutes/seconds, degrees/minutes or decimal degrees
	public static Double parseDegree(String pos)
	{
		// Each layout is tried only while the value is still NaN, so the first that parses wins; a
		// bare integer such as "48" matches none and stays NaN.
		Double deg = Double.NaN;
		if (deg.isNaN()) // DD MM SS.SS
		{
			// Example "48 2 30.5" gives 48 + 2/60 + 30.5/3600 = 48.0418. A leading non-digit
			// prefix such as a hemisphere letter is skipped, and a seconds field of only "."
			// counts as 0.
			Pattern pat = Pattern.compile("^[^-\\d.]*(-?) *([\\d]+) +([\\d]+) +(\\d*\\.\\d*) *$");
			Matcher mat = pat.matcher(pos);
			if (mat.find()) {
				try {
					deg = (Double.parseDouble(mat.group(2)) + Double.parseDouble(mat.group(3)) / 60 + (mat
							.group(4).equals(".") ? 0 : Double.parseDouble(mat.group(4))) / 3600);
					if (mat.group(1).equals("-")) deg = -deg;
				} catch (NumberFormatException e) {}
			}
		}
		if (deg.isNaN()) // DD MM.MM
		{
			// Example "48 2.5" gives 48 + 2.5/60 = 48.0417.
			Pattern pat = Pattern.compile("^[^-\\d.]*(-?) *([\\d]+) +(\\d*\\.\\d*) *$");
			Matcher mat = pat.matcher(pos);
			if (mat.find()) {
				try {
					deg = (Double.parseDouble(mat.group(2)) + (mat.group(3).equals(".") ? 0 : Double
							.parseDouble(mat.group(3))) / 60);
					if (mat.group(1).equals("-")) deg = -deg;
				} catch (NumberFormatException e) {}
			}
		}
		if (deg.isNaN()) // D.DDDDDD
		{
			// Not anchored at the start, so "abc -7.5" gives -7.5. A lone "." rebuilds to "." and
			// fails to parse, leaving NaN.
			Pattern pat = Pattern.compile(" *(-?) *([\\d]*)\\.([\\d]*) *$");
			Matcher mat = pat.matcher(pos);
			if (mat.find()) {
				try {
					String ds = "";
					if (mat.group(1).equals("-")) ds = "-";
					if (!mat.group(2).equals("")) ds += mat.group(2);
					ds += ".";
					if (!mat.group(3).equals("")) ds += mat.group(3);
					deg = Double.parseDouble(ds);
				} catch (NumberFormatException e) {}
			}
		}
		return (deg);
	}

	/**
	 * 
	 * @param gCoorString
	 * @return GCoor
	 * 
	 *         TODO combine with the other GCoor method to reduce code
	 */
	public static GCoor parseGCoorFromString(String gCoorString) {
		// Form A needs a hemisphere letter before each of two bracketed numbers. When the first
		// letter is W or E, the numbers are read in longitude-then-latitude order. Example "[S
		// 33.9 x E 18.4]" gives latitude -33.9, longitude 18.4.
		Pattern pattern = Pattern
				.compile(".*\\[.*?([NnSsWwEe]).*?(-?\\d+(?:\\.\\d+)?).*?([NnSsWwEe]).*?(-?\\d+(?:\\.\\d+)?).*?]");
		Matcher matcher = pattern.matcher(gCoorString);

		DebugLogger.D4("parseGCoor:", String.format("MatchingA: '%s'", gCoorString));

		GCoor gCoor = null;
		if (matcher.find()) {
			String hemi = matcher.group(1);
			char hemi1 = (hemi != null ? hemi.toUpperCase() : " ").charAt(0);
			String s2 = matcher.group(2);
			char hemi2 = ((matcher.group(3).toUpperCase()) + " ").charAt(0);
			String s4 = matcher.group(4);
			gCoor = new GCoor();
			if (hemi1 == 'N' || hemi1 == 'S') {
				gCoor.latitude = Double.parseDouble(s2);
				gCoor.longitude = Double.parseDouble(s4);
				// Only positive values are negated, so an explicit minus together with S or W
				// stays negative.
				if (hemi1 == 'S' && gCoor.latitude > 0) {
					gCoor.latitude = -gCoor.latitude;
				}
				if (hemi2 == 'W' && gCoor.longitude > 0) {
					gCoor.longitude = -gCoor.longitude;
				}
			}
			else if (hemi1 == 'W' || hemi1 == 'E') {
				gCoor.longitude = Double.parseDouble(s2);
				gCoor.latitude = Double.parseDouble(s4);
				if (hemi2 == 'S' && gCoor.latitude > 0) {
					gCoor.latitude = -gCoor.latitude;
				}
				if (hemi1 == 'W' && gCoor.longitude > 0) {
					gCoor.longitude = -gCoor.longitude;
				}
			}
			DebugLogger.D4(
					"parseGCoor:",
					String.format("Match found A: '%c' '%c' '%f' '%f'", hemi1, hemi2, gCoor.latitude,
							gCoor.longitude));
		}
		else {
			// Form B reads the first two bracketed numbers as latitude then longitude, e.g.
			// "GPS[48.5,7.8]"; with no match the method returns null.
			Pattern patternB = Pattern.compile(".*\\[.*?(-?\\d+(?:\\.\\d+)?).*?(-?\\d+(?:\\.\\d+)?).*?]");
			Matcher matcherB = patternB.matcher(gCoorString);

			DebugLogger.D4("parseGCoor:", String.format("MatchingB: '%s'", gCoorString));
			if (matcherB.find()) {
				gCoor = new GCoor();
				gCoor.latitude = Double.parseDouble(matcherB.group(1));
				gCoor.longitude = Double.parseDouble(matcherB.group(2));
				DebugLogger.D4("parseGCoor:",
						String.format("Match found B: '%f' '%f' ", gCoor.latitude, gCoor.longitude));
			}

		}
		return gCoor;
	}

	/**
	 * Takes the text after the first "GPS[" up to the next "]", or to the end if none follows;
	 * null without "GPS[".
	 */
	public static String parseGPS(String s) {
		String sCoord = null;

		int i = s.indexOf("GPS[");
		if (i != -1) {
			sCoord = s.substring(i + 4);
			i = sCoord.indexOf(']');
			if (i != -1) sCoord = sCoord.substring(0, i);
		}
		return sCoord;
	}

	/**
	 * 
	 * This super-flexible parses for Google-Style-Coordinates even if separate
	 * lat/long boundaries exist "N48¡20'00.00"/E7¡31'44.16"
	 *
	 * @param str String to parse
	 * @return GCoor or null
	 */
	public static GCoor parseGoogleCoordsFromString(String str) {
		// Example "48 2 30.5 S, 7.5 E" gives latitude -48.0418 and longitude 7.5. If either side
		// parses to NaN, the result is null.
		Pattern pattern = Pattern.compile("([-+\\d\\. ]+)([NnSs]?) *, *([-+\\d\\. ]+)([EeWw]?)");
		Matcher matcher = pattern.matcher(str);
		if (matcher.find()) {
			Double lat = parseDegree(matcher.group(1));
			Double lon = parseDegree(matcher.group(3));
			if (!lat.isNaN() && !lon.isNaN()) {
				if (lat > 0 && matcher.group(2).toUpperCase().equals("S")) lat = -lat;
				if (lon > 0 && matcher.group(4).toUpperCase().equals("W")) lon = -lon;
				GCoor gCoor = new GCoor();
				gCoor.latitude = lat;
				gCoor.longitude = lon;
				return gCoor;
			}
		}
		return null;
	}
}
