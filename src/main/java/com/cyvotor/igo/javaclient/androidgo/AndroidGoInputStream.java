/*
 * Decodes values of the AndroidGo wire format from a byte stream, using DataInputStream's
 * big-endian primitives underneath. readSupportedObject reads a one-byte type tag and maps it to
 * an ArgumentTypes value. It then reads that type's payload and returns both as an
 * AndroidGoObject. The two string readers share one layout, a 16-bit length followed by that many
 * bytes, and differ only in charset. Values must be read in the order they were written, because
 * nothing marks where one value ends.
 */
package com.cyvotor.igo.javaclient.androidgo;

import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.androidgo.types.DateType;
import com.cyvotor.igo.javaclient.androidgo.types.GCoor;
import com.cyvotor.igo.javaclient.androidgo.types.TimeType;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/***************************************************
 * Read from AndroidGo stream abstraction
 *
 ***************************************************/
class AndroidGoInputStream extends DataInputStream {

	public AndroidGoInputStream(InputStream in) {
		super(in);
	}

	/**
	 * Reads a signed 16-bit length, then exactly that many bytes; readFully throws EOFException if
	 * the stream ends first. A decoding failure is logged and yields the empty string, but the
	 * bytes are still consumed.
	 */
	public String readCString() throws IOException {
		short len = readShort();
		byte[] bytes = new byte[len];
		readFully(bytes, 0, len);
		
		String out = "";
		try {
			out = new String(bytes, 0, len, "US-ASCII");
		} catch (Exception e) {
			DebugLogger.D3(getClass().toString(), "readCString, cant decode string to US-ASCII");
		}
		return out;
	}

	public AndroidGoObject readSupportedObject() throws IOException {
		AndroidGoObject obj = new AndroidGoObject();
		
		byte t = readByte();

		obj.type = AndroidGo.ArgumentTypes.getTypeByCode(t);
		switch (obj.type) {
		case TYP_BOOL:
			obj.value = readBoolean();
			break;
		case TYP_INT:
			obj.value = readInt();
			break;
		case TYP_QWORD:
			obj.value = readLong();
			break;
		case TYP_WSTRING:
			obj.value = readUtf8();
			break;
		case TYP_CSTRING:
			obj.value = readCString();
			break;
		case TYP_GCOOR:
			obj.value = new GCoor(this);
			break;
		case TYP_BUFFER:
			// A single read may return fewer bytes than asked for, so the loop keeps filling the
			// rest of the array until it is full or read reports end of stream; a size of 0 skips
			// reading and yields an empty array.
			int bufferSize = readInt();
			byte[] buffer = new byte[bufferSize];
			int readSize = 0;
			if (bufferSize > 0) {

				int readCheckSize = 0;
				do {
					readCheckSize = read(buffer, readSize, bufferSize-readSize);
					readSize += readCheckSize;
				} while (readSize != bufferSize && readCheckSize != -1);
				
				if (readCheckSize == -1) {
					// End of stream reached, not enough data to be read
					throw new IOException("Error while reading BUFFER type. End of stream reached prematurely.");
				}
			}
			
			obj.value = buffer;
			break;
		case TYP_TIMETYPE:
			obj.value = new TimeType(readInt());
			break;
		case TYP_DATETYPE:
			// Four bytes: a 16-bit year, then one byte each for month and day.
			short year = readShort();
			byte month = readByte();
			byte day = readByte();
			obj.value = new DateType(year, month, day);
			break;
		case TYP_DOUBLE:
			// The eight bytes are the raw IEEE 754 bits of the double, as writeDouble produces
			// them.
			obj.value = Double.longBitsToDouble(readLong());
			break;
		case TYP_UNKNOWN:
			throw new IOException(String.format("WARNING: Type (%d) is not mapped !!!!\n", t));
		default:
			throw new IOException(String.format("WARNING: Type (%s) is left out of enum !!!!\n", obj.type.toString()));
		}
		
		return obj;
	}

	/**
	 * Same layout as readCString, but the bytes are decoded as UTF-8, so the length counts bytes
	 * rather than characters.
	 */
	public String readUtf8() throws IOException {
		short len = readShort();
		byte[] bytes = new byte[len];
		readFully(bytes, 0, len);
		
		String out = "";
		try {
		    out = new String(bytes, 0, len, "UTF-8");
		} catch (Exception e) {
		    DebugLogger.D3(getClass().toString(), "readUtf8, cant decode string to UTF-8");
		}
		return out;
	}
}
