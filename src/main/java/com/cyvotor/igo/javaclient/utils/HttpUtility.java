/*
 * Runs HTTP requests one at a time on a single background thread and hands each response to the
 * engine through NNG.putHttpBuffer. getHttpRequest queues a request and starts the worker on first
 * use. The worker takes requests from the queue and waits on httpLock while it is empty. httpLock
 * guards the queue, the thread field and the stop flag. close sets the flag and wakes the worker
 * so it exits, and a result that finishes after close is dropped.
 */
package com.cyvotor.igo.javaclient.utils;

import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.NNG;
import com.cyvotor.igo.javaclient.ServerRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.LinkedList;
import java.util.Queue;

public final class HttpUtility {
	private final static String logname = "HttpUtility";
	private Thread httpRequestThread = null;
	private boolean stopRequestThread = false;
	private final Queue<Runnable> requestQueue = new LinkedList<Runnable>();
	private final String httpLock = new String("httpLock");
	private int successCount = 0;
	private int failCount = 0;

	public void close() {
		synchronized (httpLock) {
			stopRequestThread = true;
			if (httpRequestThread != null) {
				httpRequestThread.interrupt();
			}
			httpLock.notify();
		}
	}

	public void getHttpRequest(final String url, final byte[] postData, final String contentType, final int requestHandle) {
		synchronized (httpLock) {
			requestQueue.add(new HttpRequestRunnable(url, postData, contentType, requestHandle));
			if (httpRequestThread == null) {
				httpRequestThread = new Thread("httpRequestThread") {
					@Override
					public void run() {
						// Requests run outside the lock so callers can queue more meanwhile; an
						// interrupt or notify from close ends the wait and the loop re-checks the
						// flag.
						while (!stopRequestThread) {
							Runnable currentRequest;
							synchronized (httpLock) {
								currentRequest = requestQueue.poll();
								if (currentRequest == null) {
									try {
										httpLock.wait();
									} catch (InterruptedException e) {}
								}
							}
							if (currentRequest != null) {
								currentRequest.run();
							}
						}
					}
				};
				httpRequestThread.start();
			}
			httpLock.notify();
		}
	}

	private final class HttpRequestRunnable implements Runnable {
		private URLConnection urlConnection = null;
		private InputStream is = null;
		/**
		 * Read in the constructor, on the thread calling getHttpRequest, so the response goes to
		 * the engine index current when the request was queued.
		 */
		private final int engineIndex = ServerRunner.getEngineIndex();
		private final int requestHandle;
		private final String url;
		private final byte[] postData;
		private final String contentType;

		public HttpRequestRunnable(String url, byte[] postData, String contentType, int requestHandle) {
			this.requestHandle = requestHandle;
			this.url = url;
			this.postData = postData;
			this.contentType = contentType;
		}

		private void disconnect()
		{
			try {
				if (is != null) {
					is.close();
				}
			}
			catch (Exception e)
			{
				DebugLogger.D2(logname, "[" + requestHandle + "]: disconnect: " + e.getMessage());
			}
		}

		/**
		 * Any positive length counts as success. An empty body (0) counts as failure but is still
		 * delivered, while errors report -1 with null content.
		 */
		private void reportRequest(final int dataLength, final byte[] content) {
			if (dataLength > 0) {
				successCount++;
			}
			else {
				failCount++;
			}
			synchronized (httpLock) {
				if (stopRequestThread) {
					DebugLogger.D4(logname, "[" + requestHandle + "]: dropping result, closing");
					return;
				}
			}

			ServerRunner.callNNG(new Runnable() {
				@Override
				public void run() {
					NNG.putHttpBuffer(requestHandle, content, dataLength);
				}
			}, engineIndex);
			DebugLogger.D5(logname, "[" + requestHandle + "]: NNG.putHttpBuffer: dataLength = " + dataLength);
			DebugLogger.D5(logname, successCount + " HTTP requests succeeded of "
					+ (successCount + failCount));
		}

		private boolean tryconnect() {
			boolean bSuccess = true;
			try {
				urlConnection = (new URL(url)).openConnection();
				// A body is written only for non-empty postData; otherwise getInputStream alone
				// sends the request.
				if (postData != null && postData.length > 0) {
					String data = new String(postData, "UTF-8");
					urlConnection.setDoOutput(true);
					urlConnection.setRequestProperty("METHOD", "POST");
					urlConnection.setRequestProperty("Content-Type", contentType);
					// The body goes out as its bytes; the text is only for the log.
					urlConnection.setRequestProperty("Content-Length",
							Integer.toString(postData.length));
					OutputStream wr = urlConnection.getOutputStream();
					wr.write(postData);
					DebugLogger.D3(logname, "HTTP/POST " + url + " type= " + contentType + " POST:'" +
							data);
					wr.flush();
				}
				is = urlConnection.getInputStream();
			} catch (Exception e) {
				// Any failure closes the stream if one was opened and makes the method return
				// false.
				DebugLogger.D2(logname, "[" + requestHandle + "]: tryconnect: " + e.getMessage());
				DebugLogger.D2(logname, "url:" + url + " postData.length="
						+ (postData == null ? "null.length" : postData.length));
				StringWriter errors = new StringWriter();
				e.printStackTrace(new PrintWriter(errors));
				DebugLogger.D2(logname, errors.toString());
				disconnect();
				bSuccess = false;
			}
			return bSuccess;
		}

		@Override
		public void run() {
			byte[] result = null;
			DebugLogger.D5(logname, "Start HTTP [" + requestHandle + "]: " + url);
			if (tryconnect()) {
				try {
					result = StreamUtility.readInputStream(is, 100000);
				} catch (Exception e) {
					DebugLogger.D2(logname, "[" + requestHandle + "]: on reading:" + e.getMessage());
					reportRequest(-1, null);
					return;
				} finally {
					// Closes the stream on both the read-failure and the success path.
					disconnect();
				}
				reportRequest(result == null ? -1 : result.length, result);
			}
			else
			{
				// result is still null here, so a failed connect is reported as -1 with no
				// content.
				reportRequest(result == null ? -1 : result.length, result);
			}
		}
	}
}
