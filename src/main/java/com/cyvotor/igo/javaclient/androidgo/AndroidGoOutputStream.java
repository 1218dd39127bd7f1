/*
 * Encodes values in the tag-then-payload layout that AndroidGoInputStream reads.
 * writeSupportedObject picks the type from the value's runtime class and writes that ArgumentTypes
 * ordinal as a one-byte tag. It then writes the payload with DataOutputStream's big-endian
 * primitives. writeSupportedObjectType writes the tag alone. Text goes either as UTF-8 through
 * StreamUtility, or as one byte per character through writeCString and writeString, both behind a
 * 16-bit length.
 */
package com.cyvotor.igo.javaclient.androidgo;

import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.androidgo.types.CString;
import com.cyvotor.igo.javaclient.androidgo.types.DateType;
import com.cyvotor.igo.javaclient.androidgo.types.GCoor;
import com.cyvotor.igo.javaclient.androidgo.types.TimeType;
import com.cyvotor.igo.javaclient.utils.ByteArrayOutputStreamDirect;
import com.cyvotor.igo.javaclient.utils.StreamUtility;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/***************************************************
 * Write to AndroidGo stream abstraction
 *
 ***************************************************/
public class AndroidGoOutputStream extends DataOutputStream {
	private final static String logname = AndroidGoOutputStream.class.getName();
	
	public AndroidGoOutputStream(OutputStream out) {
		super(out);
	}
	
	/**
	 * The length prefix is the character count, and writeShort keeps only its low 16 bits. Each
	 * character contributes only its low byte, so 'A' (0x41) is written as 0x41 but U+20AC is
	 * written as 0xAC.
	 */
	public void writeCString(CString str) throws IOException {
		writeShort(str.length());
		for (int i = 0; i < str.length(); i++) {
			short val = (short)str.charAt(i);
			writeByte(val & 0xff);
		}
	}
	
	/**
	 * Same one-byte-per-character encoding as writeCString, applied to a plain String.
	 */
	public void writeString(String str) throws IOException {
		writeShort(str.length());
		for (int i = 0; i < str.length(); i++) {
			short val = (short)str.charAt(i);
			writeByte(val & 0xff);
		}
	}
	
	/**
	 * The branch follows the runtime class, so a Java String always goes as UTF-8 and a CString
	 * goes as one byte per character. For an unsupported non-null class, neither tag nor payload
	 * is written; the class is only logged.
	 */
	public void writeSupportedObject(Object o) throws IOException {
		if (o instanceof Integer) {
			writeByte(AndroidGo.ArgumentTypes.TYP_INT.ordinal());
			writeInt((Integer)o);
		} 
		else if (o instanceof Boolean) {
			writeByte(AndroidGo.ArgumentTypes.TYP_BOOL.ordinal());
			writeBoolean((Boolean)o);
		} 
		else if (o instanceof String) {
			writeByte(AndroidGo.ArgumentTypes.TYP_WSTRING.ordinal());
			writeUtf8((String)o);
		} 
		else if (o instanceof CString) {
			writeByte(AndroidGo.ArgumentTypes.TYP_CSTRING.ordinal());
			writeCString((CString)o);
		} 
		else if (o instanceof Long) {
			writeByte(AndroidGo.ArgumentTypes.TYP_QWORD.ordinal());
			writeLong((Long)o);
		} 
		else if (o instanceof GCoor) {
			writeByte(AndroidGo.ArgumentTypes.TYP_GCOOR.ordinal());
			((GCoor)o).writeOut(this);
		}
		else if (o instanceof byte[]) {
			byte[] data = (byte[])o;
			writeByte(AndroidGo.ArgumentTypes.TYP_BUFFER.ordinal());
			writeInt(data.length);
			write(data);
		}
		else if (o instanceof ByteArrayOutputStreamDirect.ByteArrayRegion) {
			ByteArrayOutputStreamDirect.ByteArrayRegion data = (ByteArrayOutputStreamDirect.ByteArrayRegion)o;
			writeByte(AndroidGo.ArgumentTypes.TYP_BUFFER.ordinal());
			writeInt(data.size);
			write(data.buffer, 0, data.size);
		}
		else if (o instanceof TimeType) {
			writeByte(AndroidGo.ArgumentTypes.TYP_TIMETYPE.ordinal());
			// Time of day travels as one 32-bit count of milliseconds since midnight.
			writeInt(((TimeType)o).getMillisecFromMidnight());
		}
		else if (o instanceof DateType) {
			writeByte(AndroidGo.ArgumentTypes.TYP_DATETYPE.ordinal());
			DateType d = (DateType)o;
			writeShort(d.getYear());
			writeByte(d.getMonth());
			writeByte(d.getDay());
		}
		else if (o instanceof Double) {
			writeByte(AndroidGo.ArgumentTypes.TYP_DOUBLE.ordinal());
			// writeDouble stores the raw IEEE 754 bits as eight bytes, which the reader turns back
			// with Double.longBitsToDouble.
			writeDouble((Double)o);
		}
		else {
			DebugLogger.D2(logname, "Unsupported argument type: " + o.getClass().toString());
		}
	}
	
	/**
	 * Writes only the one-byte tag for the value's type, with no payload. The type comes from
	 * ArgumentTypes.getSupportedObjectType; an unknown type writes nothing and is logged.
	 */
	public void writeSupportedObjectType(Object o) throws IOException {		
		// Find the corresponding ArgumentType to given object
		AndroidGo.ArgumentTypes type = AndroidGo.ArgumentTypes.getSupportedObjectType(o);
		if ( type == AndroidGo.ArgumentTypes.TYP_UNKNOWN) {
			DebugLogger.D2(logname, "Unsupported argument type: " + o.getClass().toString());
		} else {
			// Write the corresponding type to stream
			writeByte(type.ordinal());
		}
	}
	
	/**
	 * The UTF-8 string layout is produced by StreamUtility.writeUtf8, writing into this stream.
	 */
	public void writeUtf8(String str) throws IOException {
		StreamUtility.writeUtf8(str, this);		
	}
}
