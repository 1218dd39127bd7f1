package com.cyvotor.igo.javaclient.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A byte queue between a writing and a reading thread: the input stream gives back, in order, what
 * the output stream took. A reader blocks until there is data, and reads -1 once the output is
 * closed and drained. A buffer of fixed size blocks its writer while it is full; a growing one
 * takes any amount, so a writer can fill it before any reader runs.
 */
public class CircularByteBuffer {
	private static final int INITIAL_SIZE = 4096;

	private final boolean mGrowing;
	private byte[] mBuffer;
	private int mStart = 0;
	private int mCount = 0;
	private boolean mOutputClosed = false;
	private boolean mClosed = false;

	private final InputStream mInputStream = new InputStream() {
		@Override
		public int read() throws IOException {
			// Shares the blocking and end rules of the array read. The & 0xff keeps a 0xFF byte
			// from reading as -1.
			final byte[] one = new byte[1];
			return read(one, 0, 1) == -1 ? -1 : one[0] & 0xff;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			synchronized (CircularByteBuffer.this) {
				// Returns 0 for a zero length even when the buffer is empty and closed.
				if (len == 0)
					return 0;
				// A loop because notifyAll wakes every waiter and another reader may take the data
				// first.
				while (mCount == 0) {
					if (mOutputClosed)
						return -1;
					waitForChange();
				}
				final int n = Math.min(len, mCount);
				for (int i = 0; i < n; i++) {
					// The index wraps. With length 8, start 6 and 4 bytes, it reads slots 6, 7, 0
					// and 1.
					b[off + i] = mBuffer[(mStart + i) % mBuffer.length];
				}
				mStart = (mStart + n) % mBuffer.length;
				mCount -= n;
				// Wakes writers that wait for room.
				CircularByteBuffer.this.notifyAll();
				return n;
			}
		}

		@Override
		public int available() {
			synchronized (CircularByteBuffer.this) {
				return mCount;
			}
		}
	};

	private final OutputStream mOutputStream = new OutputStream() {
		@Override
		public void write(int b) throws IOException {
			write(new byte[] { (byte) b }, 0, 1);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			synchronized (CircularByteBuffer.this) {
				while (len > 0) {
					// Checked on every pass, so closing while a writer waits fails it after part
					// of its data has been queued.
					if (mOutputClosed)
						throw new IOException("CircularByteBuffer: output closed");
					// Growth is to at least mCount + len, so a growing buffer never waits. A full
					// 4096 with 100 more becomes max(4196, 8192) = 8192.
					if (mGrowing && mBuffer.length - mCount < len)
						grow(mCount + len);
					final int n = Math.min(len, mBuffer.length - mCount);
					// Only a full buffer of fixed size gets here; it waits until a reader frees
					// room.
					if (n == 0) {
						waitForChange();
						continue;
					}
					for (int i = 0; i < n; i++) {
						mBuffer[(mStart + mCount + i) % mBuffer.length] = b[off + i];
					}
					mCount += n;
					off += n;
					len -= n;
					CircularByteBuffer.this.notifyAll();
				}
			}
		}

		@Override
		public void close() {
			synchronized (CircularByteBuffer.this) {
				mOutputClosed = true;
				CircularByteBuffer.this.notifyAll();
			}
		}
	};

	/** @param growing whether the buffer grows instead of blocking its writer */
	public CircularByteBuffer(boolean growing) {
		mGrowing = growing;
		mBuffer = new byte[INITIAL_SIZE];
	}

	/** A buffer of size bytes, whose writer blocks while it is full. */
	public CircularByteBuffer(int size) {
		mGrowing = false;
		mBuffer = new byte[size];
	}

	public InputStream getInputStream() {
		return mInputStream;
	}

	public OutputStream getOutputStream() {
		return mOutputStream;
	}

	public synchronized boolean isOutputClosed() {
		return mOutputClosed;
	}

	/** Ends both sides: readers get the end of the data, writers an error. */
	public synchronized void close() {
		mClosed = true;
		mOutputClosed = true;
		notifyAll();
	}

	private void waitForChange() throws IOException {
		// Readers never get here once the buffer is closed and drained, because they see
		// mOutputClosed first and return -1.
		if (mClosed)
			throw new IOException("CircularByteBuffer: closed");
		try {
			wait();
		} catch (InterruptedException e) {
			throw new IOException("CircularByteBuffer: interrupted");
		}
	}

	private void grow(int needed) {
		final byte[] bigger = new byte[Math.max(needed, mBuffer.length * 2)];
		// Copies the queue in order to index 0, so wrapped data becomes contiguous and mStart
		// restarts at 0.
		for (int i = 0; i < mCount; i++) {
			bigger[i] = mBuffer[(mStart + i) % mBuffer.length];
		}
		mBuffer = bigger;
		mStart = 0;
	}
}
