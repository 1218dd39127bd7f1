/*
 * Stores a latitude/longitude pair in degrees and converts it to and from iGO's fixed-point form,
 * which is a signed int per axis with 23 fractional bits. The value 250.0 marks an unset or failed
 * coordinate. Each failing path shown sets both axes to it, and isValid checks for it.
 */
package com.cyvotor.igo.javaclient.androidgo.types;

import com.cyvotor.igo.javaclient.DebugLogger;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/////////////////////////////////////////////////////////////
////Representation of iGO coordinate
///////////////////////////////////////////////////////////
public class GCoor {
	private final static int FIX_POINT_PRECISION = 23;
	final public static double INVALID = 250.0;
	public double latitude;
	public double longitude;
	
	public GCoor() {
		latitude = INVALID;
		longitude = INVALID;
	}
	public GCoor(double lat, double lon) {
		latitude = lat;
		longitude = lon;
	}
	
	public GCoor(long packedGcoor)
	{
		// The high 32 bits hold longitude and the low 32 bits hold latitude. The shift keeps the
		// sign, and the int cast reads the low half as signed. The scale is 2^23 = 8388608, so
		// 12582912 decodes to 1.5.
		longitude = (packedGcoor >> 32);
		longitude /= (1 << FIX_POINT_PRECISION);
		latitude = (int) (packedGcoor & 0xFFFFFFFF);
		latitude /= (1 << FIX_POINT_PRECISION);
	}
	
	public static GCoor createFromString(String latitude, String longitude)
	{
		GCoor gcoor = new GCoor();
		try
		{
			gcoor.latitude = Double.parseDouble(latitude);
			gcoor.longitude = Double.parseDouble(longitude);
		}
		catch( NumberFormatException e)
		{
			// A failure on either string resets both axes, even if latitude had already parsed.
			gcoor.latitude = INVALID;
			gcoor.longitude = INVALID;
		}
		return gcoor;
	}
	
	public GCoor(DataInputStream is) {
		try {
			// Stream order is latitude then longitude, the reverse of the packed long's high/low
			// layout.
			latitude = is.readInt();
			longitude = is.readInt();
			latitude /= (1 << FIX_POINT_PRECISION);
			longitude /= (1 << FIX_POINT_PRECISION);
		} catch (Exception e) {
			 DebugLogger.D1("Gcoor", "load from inputstream failure", e);
			latitude = INVALID;
			longitude = INVALID;
		}
	}
	
	public boolean isValid() { return (latitude != INVALID) && (longitude != INVALID); };
	
	public String toString() { return String.format("lat: %f, lon: %f", latitude, longitude); };
	public void writeOut(DataOutputStream outStream) throws IOException
	{
		// The int cast truncates toward zero. INVALID survives the round trip: 250 × 8388608 =
		// 2097152000 still fits in an int and reads back as exactly 250.0.
		outStream.writeInt((int)(latitude*(1 << FIX_POINT_PRECISION)) );
		outStream.writeInt((int)(longitude*(1 << FIX_POINT_PRECISION)) );
	};
}
