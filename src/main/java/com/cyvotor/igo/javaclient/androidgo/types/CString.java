/*
 * Wraps a Java string after passing it through US-ASCII, so the text handed to iGO calls holds
 * only ASCII characters. All of the CharSequence methods delegate to that converted string.
 */
package com.cyvotor.igo.javaclient.androidgo.types;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/////////////////////////////////////////////////////////////
// Class which represents "native" string of iGO
////////////////////////////////////////////////////////////
public class CString implements CharSequence {
	private String mStr;
	public CString(String str)
	{
		ByteBuffer ba = java.nio.charset.Charset.forName("US-ASCII").encode(str);
		// The backing array can be longer than the encoded data, so only the first limit() bytes
		// are decoded.
		byte[] result = ba.array();
		if (result != null)
		{
			try {				
				mStr = new String(result, 0, ba.limit(), "US-ASCII");
			} catch (Exception e) {} 
		}
		if (mStr == null)
			mStr = str; // just a try ...
	}
	
	@Override
	public char charAt(int index) {
		return mStr.charAt(index);
	}
	@Override
	public int length() {
		return mStr.length();
	}
	@Override
	public CharSequence subSequence(int start, int end) {
		return mStr.subSequence(start, end);
	}
	public String toString() {return mStr;}
	
}
