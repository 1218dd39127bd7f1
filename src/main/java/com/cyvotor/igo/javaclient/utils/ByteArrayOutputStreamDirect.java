package com.cyvotor.igo.javaclient.utils;

import java.io.ByteArrayOutputStream;

/** 
 * ByteArrayOutputStream giving direct access to its internal buffer, without copying it.
 */
public class ByteArrayOutputStreamDirect extends ByteArrayOutputStream {

	/**
	 * A view of the stream's internal array together with the number of valid bytes in it.
	 */
	public static class ByteArrayRegion
	{
		public ByteArrayRegion(byte[] buffer, int size)
		{
			this.buffer = buffer;
			this.size = size;
		}
		
		/**
		 * the whole internal buffer, may be larger than the data written	
		 */
		public byte[] buffer;
		
		/*
		 * amount of useful data in the buffer
		 */
		public int size;
	}
	
	
	public ByteArrayOutputStreamDirect() {
		super();
	}

	public ByteArrayOutputStreamDirect(int size) {
		super(size);
	}
	
	/**
	 * Not a copy: later writes may change the array or replace it with a larger one.
	 */
	public synchronized ByteArrayRegion getBuffer()
	{
		return new ByteArrayRegion(buf, count);				
	}	
}
