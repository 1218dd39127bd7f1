/*
 * Runs HTTP requests for the native side reached through AndroidGo: registerFunctors binds string
 * names to the igo methods, which create a request and get back an integer id, add headers and
 * body pieces, poll the status, and read headers and reply bytes. Each Request lives in
 * mRequestMap under its id, and its connection, status and two byte buffers are shared between the
 * calling thread and one worker from a four-thread pool. Only igoAddContentPiece schedules the
 * worker, so every request, a GET included, needs at least one such call to start. The worker
 * connects, streams the request buffer into the connection, copies the response into the response
 * buffer, and reports each status change through http_status_callback. igoKillRequest and close
 * remove requests and stop their workers.
 */
package com.cyvotor.igo.javaclient.utils;

import android.os.Build;

import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;
import com.cyvotor.igo.javaclient.androidgo.OutArgs;
import com.cyvotor.igo.javaclient.functors.IFunctorCollection;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.OkUrlFactory;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AntHttpUtility
		implements IFunctorCollection
{

	private static final String logname = "AntHttpUtility";
	
	/**
	 * Per-request state: the id handed to callers, the connection, the status written by the
	 * worker and read by callers, the worker once scheduled, and the byte buffers between caller
	 * and worker.
	 */
	private class Request
	{
		public Request(int id, URLConnection connection, RequestStatus status)
		{
			mId = id;
			mStatus = status;
			mConnection = connection;
			mRunnable = null;
			// Filled by igoAddContentPiece and drained by the worker when it writes the body.
			mRequestData = new CircularByteBuffer(true);
			// Filled by the worker and drained by igoGetReply; its size is RESPONSE_BUFSIZE, 128 *
			// 1024 = 131072 bytes.
			mResponseData = new CircularByteBuffer(RESPONSE_BUFSIZE);
		}		

		/**
		 * Stores the status before notifying, so a status query made from inside the callback
		 * already returns the new value.
		 */
		public void callStatusCallback(RequestStatus status)
		{
			setStatus(status);
			DebugLogger.D4(logname, "Setting status to " + status.getValue() + " for request id=" + mId);
			// Passes the request id and the numeric status, for example 5 for RESPONSE_READY.
			AndroidGo.getInstance().callIgo("other.http_status_callback", null, mId, status.getValue());
		}

		public RequestStatus getStatus()
		{
			synchronized (mStatus)
			{
				return mStatus;
			}
		}

		public void setStatus(RequestStatus value)
		{
			synchronized (mStatus)
			{
				mStatus = value;
			}
		}

		public int mId;

		/**
		 * Volatile because igoGetHeaderKeys reads the field directly from another thread instead
		 * of going through getStatus.
		 */
		public volatile RequestStatus mStatus;

		public URLConnection mConnection;

		public HttpRequestRunnable mRunnable;

		public CircularByteBuffer mRequestData;

		public CircularByteBuffer mResponseData;
	}

	enum RequestStatus
	{
		/**
		 * These numbers are what the callback and igoGetRequestStatus hand out. UNKNOWN_REQUEST
		 * (7) is never stored on a Request; igoGetRequestStatus returns it only for ids missing
		 * from the map.
		 */
		QUEUED(1), WAITING_FOR_CONNECTION(2), CONNECTED(3), RECEIVING_RESPONSE(4), RESPONSE_READY(5), ERROR(6), UNKNOWN_REQUEST(7);

		private int value;

		RequestStatus(int value)
		{
			this.value = value;
		}

		public int getValue()
		{
			return value;
		}
	}

	/**
	 * Worker body for one request. After each blocking step it checks mTerminate and returns at
	 * the next check once igoKillRequest has set it.
	 */
	private final class HttpRequestRunnable
			implements Runnable
	{
		public HttpRequestRunnable(Request request)
		{
			mRequest = request;
			mTerminate = false;
		}

		private void reportError()
		{
			mRequest.callStatusCallback(RequestStatus.ERROR);
		}

		@Override
		public void run()
		{
			String debugpref = "[id=" + mRequest.mId + "] ";
			DebugLogger.D4(logname, debugpref + "Start HTTP");
			
			try
			{
				DebugLogger.D4(logname, debugpref + "connecting");
				// Holds the connection's lock, the same one igoAddHeader, igoGetStatusCode and
				// igoKillRequest take, so those calls cannot touch the connection while it
				// connects.
				synchronized (mRequest.mConnection)
				{
					mRequest.mConnection.connect();
				}
			}
			catch (Exception ce)
			{
				DebugLogger.D2(logname, debugpref + "connect suxx [id=" + mRequest.mId + "]: tryconnect: " + ce);
				reportError();
				return;
			}

			if (mTerminate)
				return;

			// Only connections created with method "POST" have doOutput set, so only they send a
			// body.
			if (mRequest.mConnection.getDoOutput())
			{
				OutputStream outputStream = null;
				try
				{
					DebugLogger.D4(logname, debugpref + "getting output stream");
					outputStream = mRequest.mConnection.getOutputStream();
				}
				catch (Exception ce)
				{
					DebugLogger.D2(logname, debugpref + "getting suxx [id=" + mRequest.mId + "]: getos: " + ce);
					reportError();
					return;
				}

				int buffsize = 4096;
				byte[] buff = new byte[buffsize];
				// Copies the request buffer in chunks of at most 4096 bytes. The loop ends only
				// when read returns -1, and the final flag of igoAddContentPiece closes that
				// buffer's writing side.
				while (true)
				{
					try
					{
						int count = mRequest.mRequestData.getInputStream().read(buff);
						if (mTerminate)
							return;
						if (count == -1)
							break;
						DebugLogger.D4(logname, debugpref + "writing POST message. " + count + " bytes added.");
						synchronized (outputStream)
						{
							outputStream.write(buff, 0, count);
						}
						if (mTerminate)
							return;
					}
					catch (IOException ioe)
					{
						DebugLogger.D2(logname, debugpref + "writing POST message. ERROR, " + ioe);
						reportError();
						return;
					}
				}
			}

			// CONNECTED is reported only after the whole body has been written, not right after
			// connect.
			mRequest.callStatusCallback(RequestStatus.CONNECTED);

			// Starts getting the results
			InputStream inputStream;
			try
			{
				DebugLogger.D4(logname, debugpref + "Getting input stream");
				if (mRequest.mConnection instanceof HttpURLConnection)
				{
					HttpURLConnection httpCon = (HttpURLConnection) mRequest.mConnection;
					// For codes of 400 and above HttpURLConnection.getInputStream throws, so the
					// body, for example a 404 error page, is read from the error stream instead.
					if (httpCon.getResponseCode() >= 400)
					{
						inputStream = httpCon.getErrorStream();
					}
					else
					{
						inputStream = httpCon.getInputStream();
					}
				}
				else
				{
					DebugLogger.D3(logname, debugpref + "Not a HttpURLConnection (then what?), unknown response code");
					inputStream = mRequest.mConnection.getInputStream();
				}
				DebugLogger.D4(logname, debugpref + "Getting input stream ok");
				if (mTerminate) //somebody killed us 
					return; 
			}
			catch (Exception i)
			{	
				// Fallback when getting the stream threw: the error stream is tried next. A null
				// error stream, or a connection that is not an HttpURLConnection (the cast
				// throws), ends in ERROR.
				try
				{
					inputStream = ((HttpURLConnection) mRequest.mConnection).getErrorStream();
					if (mTerminate)
						return;
					if (inputStream == null)
					{
						DebugLogger.D2(logname, debugpref + "Getting input stream suxx: " + i);

						reportError();
						return;
					}
				}
				catch (Exception e)
				{
					DebugLogger.D2(logname, "Getting input stream suxx: " + e);

					reportError();
					return;
				}
			}

			// This is sent before the null check, so for a response without a body the caller gets
			// RECEIVING_RESPONSE and then ERROR.
			mRequest.callStatusCallback(RequestStatus.RECEIVING_RESPONSE);

			// getErrorStream() returns null when the error response has no body
			if (inputStream == null)
			{
				DebugLogger.D2(logname, debugpref + "Getting input stream suxx: inputstream == null");
				reportError();
				return;
			}

			// all counts the bytes read since the last notification. When it reaches 43690,
			// RECEIVING_RESPONSE is sent again and all restarts at 0. For example, reads of 20000,
			// 20000 and 5000 bytes total 45000, which triggers one notification; that notification
			// goes out before the third chunk is written to the response buffer.
			byte[] buff = new byte[43690];
			int all = 0;
			while (true)
			{
				int count = 0;
				try
				{
					synchronized (inputStream)
					{
						count = inputStream.read(buff);
					}
					if (mTerminate)
						return;
					if (count == -1)
					{
						// At end of stream one more RECEIVING_RESPONSE is sent before the buffer
						// is closed and RESPONSE_READY follows.
						mRequest.callStatusCallback(RequestStatus.RECEIVING_RESPONSE);
						break;
					}
					DebugLogger.D4(logname, debugpref + "Got response bytes: " + count);
					all += count;
					if (all >= buff.length)
					{
						DebugLogger.D4(logname, debugpref + "Notifying c++ side, accumulatedReadSize=" + all);
						mRequest.callStatusCallback(RequestStatus.RECEIVING_RESPONSE);
						all = 0;
					}
					// The worker is the only writer of the response buffer; igoGetReply reads it
					// from the caller's thread.
					mRequest.mResponseData.getOutputStream().write(buff, 0, count);
					DebugLogger.D4(logname, debugpref + "Response has been written to CircularBuffer");
				}
				catch (IOException iee)
				{
					DebugLogger.D2(logname,  debugpref + "Receiving response suxx: " + iee);
					reportError();
					return;
				}
			}

			try
			{
				// Closes the writing side before RESPONSE_READY is announced, so the whole body is
				// already in the buffer when the caller is told.
				mRequest.mResponseData.getOutputStream().close();
			}
			catch (IOException ex)
			{
				DebugLogger.D2(logname, debugpref + "Cannot close output stream :o " + ex);
			}
			DebugLogger.D4(logname, debugpref + "Result stream closed " + mRequest.mId);

			mRequest.callStatusCallback(RequestStatus.RESPONSE_READY);

			try
			{
				DebugLogger.D4(logname, debugpref + "Closing input");
				inputStream.close();
				DebugLogger.D4(logname, debugpref + "Closing input done");
			}
			catch (IOException ex)
			{
				DebugLogger.D2(logname, debugpref + "Cannot close http connection :o " + ex);
			}
		}

		/**
		 * Only sets the flag. A read or write in progress is not interrupted by it; run returns at
		 * its next check.
		 */
		public void terminate()
		{
			DebugLogger.D2(logname, "Request terminated, id=" + mRequest.mId);
			mTerminate = true;
		}

		private final Request mRequest;

		/**
		 * Volatile so that a flag set by the thread calling igoKillRequest is seen by the worker
		 * thread.
		 */
		private volatile boolean mTerminate;
	}

	// -----------------------------------------------------------------------------
	// -----------------------------------------------------------------------------
	// Helper functions
	// -----------------------------------------------------------------------------
	// -----------------------------------------------------------------------------

	public void close()
	{
		// Iterates over a copy, taken under the map's lock, because igoKillRequest removes entries
		// from the map.
		final List<Integer> keys;
		synchronized (mRequestMap)
		{
			keys = new ArrayList<Integer>(mRequestMap.keySet());
		}
		// An id that a concurrent igoKillRequest already removed is simply logged as not found.
		for (Integer key : keys)
		{
			igoKillRequest(key);
		}
	}

	/**
	 * Returns null for ids never issued or already killed, and every igo method checks for that.
	 */
	Request getRequest(int requestId)
	{
		synchronized (mRequestMap)
		{
			return mRequestMap.get(requestId);
		}
	}

	// -----------------------------------------------------------------------------
	// -----------------------------------------------------------------------------
	// Igo part
	// -----------------------------------------------------------------------------
	// -----------------------------------------------------------------------------

	private static final int RESPONSE_BUFSIZE = 128 * 1024;

	// request id
	private int mRequestCounter = 1;

	/**
	 * Every access takes this map's own lock. Ids come from mRequestCounter, which starts at 1 and
	 * is incremented under the same lock, so 0 never names a request.
	 */
	private Map<Integer, Request> mRequestMap = new HashMap<Integer, AntHttpUtility.Request>();

	/**
	 * Four workers with a queue of at most 100; execute throws RejectedExecutionException beyond
	 * that, and the request then ends in ERROR.
	 */
	private ThreadPoolExecutor mRequestPool = new ThreadPoolExecutor(4, 4, 1, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(100));

	// ------------------------------------------------------------------------------
	public void igoAddContentPiece(final int requestId, final byte[] data, boolean isfinal)
	{
		// Null or empty data is allowed: such a call only handles isfinal and scheduling, so a GET
		// is started with no data and isfinal set to true.
		DebugLogger.D4(logname, "AddContentPiece, id=" + requestId + ", len(Data)=" + (data == null ? 0 : data.length) + ", IsFinal=" + isfinal);
		Request req = getRequest(requestId);
		if (req == null)
		{
			DebugLogger.D2(logname, "Cannot find request, id=" + requestId);
			return;
		}

		if (data != null &&						
				data.length > 0)
		{						
			// This return, and the two below, also skip scheduling, so a GET that is sent
			// non-empty data is not started by that call.
			synchronized (req.mConnection)
			{
				if (req.mConnection.getDoOutput() == false)
				{
					DebugLogger.D2(logname, "Cannot add content to a GET request: id=" + requestId);
					return;
				}
			}
			
			if (req.mRequestData.isOutputClosed())
			{
				 DebugLogger.D2(logname, "Cannot add content to this request anymore: id=" + requestId);
				 return;								
			}			
			
			if ((req.getStatus() == RequestStatus.RESPONSE_READY) || 
					(req.getStatus() == RequestStatus.ERROR))
			{
				DebugLogger.D2(logname, "Cannot add content to this request anymore: id=" + requestId);
				return;				
			}

			try
			{				
				// A failed write is only logged; the final close and the scheduling below still
				// run.
				req.mRequestData.getOutputStream().write(data);
				req.mRequestData.getOutputStream().flush();
			}
			catch (IOException ioe)
			{
				DebugLogger.D2(logname, "Error during writing of request data, id=" + requestId + ", " + ioe);
			}
		}
		
		if (isfinal)
		{
			try
			{
				req.mRequestData.getOutputStream().close();
			}
			catch (IOException ioe)
			{
				DebugLogger.D2(logname, "Error closing request data, id=" + requestId + ", " + ioe);
			}			
		}

		// Only the first call on a QUEUED request schedules the worker; later calls just add data.
		// The worker can therefore start while more pieces are still being added.
		if (req.getStatus() == RequestStatus.QUEUED)
		{
			req.setStatus(RequestStatus.WAITING_FOR_CONNECTION);

			// Initiates the request to be performed.
			req.mRunnable = new HttpRequestRunnable(req);

			DebugLogger.D4(logname, "Executing request: id=" + requestId);
			try
			{
				// Rejected when all four workers are busy and 100 tasks are already waiting, and
				// the request then ends in ERROR.
				mRequestPool.execute(req.mRunnable);
			}
			catch (RejectedExecutionException e)
			{
				DebugLogger.D2(logname, "Request queue is full: id=" + requestId);
				req.callStatusCallback(RequestStatus.ERROR);
			}
		}
	}

	// ------------------------------------------------------------------------------

	public void igoAddHeader(final int request_id, final String hname, final String hval)
	{
		DebugLogger.D4(logname, "AddHeader, id=" + request_id + ", Name=" + hname + ", Value=" + hval);
		Request req = getRequest(request_id);
		if (req == null)
		{
			DebugLogger.D2(logname, "Cannot find request " + request_id);
			return;
		}

		// Only logs; the header is still set on the connection below.
		if (req.getStatus() != RequestStatus.QUEUED)
		{
			DebugLogger.D2(logname, "Too late to add header for request, id=" + request_id);
		}

		synchronized (req.mConnection)
		{
			req.mConnection.setRequestProperty(hname, hval);
		}
	}

	// ------------------------------------------------------------------------------

	public int igoCreateRequest(final String inURL, final String requestMethod)
	{
		URL url;
		URLConnection conn;
		try
		{
			url = new URL(inURL);
			
			// Only that exact API level takes the OkHttp path; every other level uses
			// url.openConnection.
			if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP)
			{
				// on Android 5.0 the connection is opened through OkHttp
				OkHttpClient client = new OkHttpClient();
				conn = new OkUrlFactory(client).open(url);
			} 
			else
			{
				conn = url.openConnection();
			}
			// The method goes out as given; POST also gets its body below.
			if (conn instanceof HttpURLConnection)
				((HttpURLConnection) conn).setRequestMethod(requestMethod);
		}
		catch (IOException e)
		{
			DebugLogger.D2(logname, "CreateRequest, Error during creating connection, " + e);
			// 0 tells the caller creation failed, since 0 is never used as a request id.
			return 0;
		}

		// Every connection starts with an empty Content-Type header, which igoAddHeader can
		// replace.
		conn.setRequestProperty("Content-Type", "");
		// The comparison is case-sensitive, so only exactly "POST" gets a body.
		if ("POST".equals(requestMethod))
			conn.setDoOutput(true);
		
		synchronized (mRequestMap)
		{
			// Incremented under the map's lock, so concurrent creates get distinct ids.
			int id = mRequestCounter++;
			mRequestMap.put(id, new Request(id, conn, RequestStatus.QUEUED));
			DebugLogger.D3(logname, "CreateRequest, id=" + id + ", inURL=" + inURL + ", RequestMethod=" + requestMethod + ".");
			return id;			
		}		
	}

	// ------------------------------------------------------------------------------

	public byte[] igoGetAllHeader(final int request_id)
	{
		// Returns an empty array for an unknown id, before the response has started, or if
		// serializing fails.
		DebugLogger.D4(logname, "GetAllHeader, id=" + request_id);
		Request req = getRequest(request_id);
		byte[] buf;

		if (req == null)
		{
			DebugLogger.D2(logname, "Cannot find request, id=" + request_id);
			buf = new byte[0];
		}
		else if (req.getStatus() != RequestStatus.RECEIVING_RESPONSE && req.getStatus() != RequestStatus.RESPONSE_READY)
		{
			DebugLogger.D2(logname, "Not received response yet, id=" + request_id);
			buf = new byte[0];
		}
		else
		{
			Map<String, List<String>> headerMap;

			synchronized (req.mConnection)
			{
				headerMap = req.mConnection.getHeaderFields();
			}

			ByteArrayOutputStreamDirect baos = new ByteArrayOutputStreamDirect();
			DataOutputStream dos = new DataOutputStream(baos);

			try
			{
				// Layout: a 4-byte big-endian count, then for each header its name in modified
				// UTF-8, a 4-byte value count and each value. The null key, which holds the status
				// line, is skipped and left out of the count. For example {null: [status line],
				// "A": ["x", "y"]} gives count 1, then "A", 2, "x", "y".
				int size = headerMap.size() - (headerMap.containsKey(null) ? 1 : 0);
				dos.writeInt(size);
				for (Map.Entry<String, List<String>> me : headerMap.entrySet())
				{
					if (me.getKey() != null)
					{
						dos.writeUTF(me.getKey());
						dos.writeInt(me.getValue().size());
						for (String v : me.getValue())
						{
							dos.writeUTF(v);
						}
					}
				}
			}
			catch (Exception ex)
			{
				DebugLogger.D2(logname,"Serializing headerMap failed, id=" + request_id + ", " + ex);					
								
				return new byte[0];
			}

			buf = baos.toByteArray();
		}

		return buf;
	}

	// ------------------------------------------------------------------------------

	public OutArgs igoGetHeaderKeys(final int request_id)
	{
		Request req = getRequest(request_id);
		OutArgs ret;

		if (req == null)
		{
			DebugLogger.D2(logname, "Cannot find request " + request_id);
			ret = new OutArgs("");
		}
		else
		{
			synchronized (req)
			{
				if (req.mStatus != RequestStatus.RECEIVING_RESPONSE && req.mStatus != RequestStatus.RESPONSE_READY)
				{
					DebugLogger.D2(logname, "Not received response yet " + request_id);
					ret = new OutArgs("");
				}
				else
				{
					// Builds the header names with a comma after each, for example "A,B,"; an
					// unknown id or a response not yet started gives "".
					Map<String, List<String>> m = req.mConnection.getHeaderFields();
					String response = "";
					for (String key : m.keySet())
					{
						if (key != null)
						{
							response += key + ",";
						}
					}
					ret = new OutArgs(response);
				}
			}
		}

		return ret;
	}

	// ------------------------------------------------------------------------------

	public byte[] igoGetReply(final int request_id)
	{
		Request req = getRequest(request_id);
		byte[] ret;

		if (req == null)
		{
			DebugLogger.D2(logname, "Cannot find request, id=" + request_id);
			ret = new byte[0];
		}
		else
		{
			try
			{
				// Takes only the bytes available at this moment, so one reply can arrive over
				// several calls, and zero available bytes gives an empty array.
				int availableBytes = req.mResponseData.getInputStream().available();
				DebugLogger.D4(logname,"GetReply, id=" + request_id + ", available_bytes=" + availableBytes);
				ret = new byte[availableBytes];
				if (availableBytes > 0)
				{
					req.mResponseData.getInputStream().read(ret);
				}
			}
			catch (IOException ex)
			{
				DebugLogger.D2(logname, "Exception during reading from http request, id=" + request_id + ", " + ex);				
				ret = new byte[0];
			}
		}

		return ret;
	}	

	// ------------------------------------------------------------------------------

	public int igoGetRequestStatus(final int request_id)
	{
		DebugLogger.D4(logname,"GetRequestStatus, id=" + request_id);
		
		Request req = getRequest(request_id);
		int res;
		
		if (req == null)
		{
			DebugLogger.D2(logname, "Cannot find request, id=" + request_id);
			res = RequestStatus.UNKNOWN_REQUEST.getValue();
		}
		else
		{
			res = req.getStatus().getValue();
		}		
		return res;
	}

	// ------------------------------------------------------------------------------

	public int igoGetStatusCode(final int request_id)
	{		
		DebugLogger.D4(logname, "GetStatusCode, id=" + request_id);
		Request req = getRequest(request_id);
		// Stays 0 for an unknown id, a response not yet started, a connection that is not an
		// HttpURLConnection, or an IOException.
		int result = 0;
		if (req == null)
		{
			DebugLogger.D2(logname, "Cannot find request, id=" + request_id);
			return result;
		}
		else if (req.getStatus() != RequestStatus.RECEIVING_RESPONSE && req.getStatus() != RequestStatus.RESPONSE_READY)
		{
			DebugLogger.D2(logname, "Not received response yet, id=" + request_id);
			return result;
		}

		try
		{			
			synchronized (req.mConnection)
			{
				if (req.mConnection instanceof HttpURLConnection)
				{
					result = ((HttpURLConnection) req.mConnection).getResponseCode();
				}
			}
		}
		catch (IOException ex)
		{
			DebugLogger.D2(logname, "Exception during reading of response code id=" + request_id + ", " + ex);						
		}

		return result;
	}

	// ------------------------------------------------------------------------------

	public void igoKillRequest(int request_id)
	{
		DebugLogger.D3(logname,"KillRequest, id=" + request_id);
		Request req;
		
		// Lookup and removal happen under one lock, so of two kills for the same id only one gets
		// the Request. getRequest takes the same monitor again, which Java allows because the lock
		// is reentrant.
		synchronized (mRequestMap)
		{
			req = getRequest(request_id);
			mRequestMap.remove(request_id);						
		}		

		if (req == null)
		{
			DebugLogger.D2(logname,"Cannot find request, id=" + request_id);					
			return;
		}

		// A worker still waiting in the queue is dropped and never runs; one that is already
		// running is stopped through terminate.
		mRequestPool.remove(req.mRunnable);

		if (req.mRunnable != null)
			req.mRunnable.terminate();

		synchronized (req.mConnection)
		{
			if (req.mConnection instanceof HttpURLConnection)
				((HttpURLConnection) req.mConnection).disconnect();
		}

		// Both buffers are closed only after the worker is flagged and the connection is
		// disconnected.
		req.mRequestData.close();
		req.mResponseData.close();		
	}

	@Override
	public void registerFunctors()
	{
		// Each name is bound to a method given as a string, so renaming an igo method means
		// changing its string here too.
		AndroidGo go = AndroidGo.getInstance();
		go.registerFunctor("android.http.createRequest", this, "igoCreateRequest");

		go.registerFunctor("android.http.addHeader", this, "igoAddHeader");

		go.registerFunctor("android.http.addContentPiece", this, "igoAddContentPiece");

		go.registerFunctor("android.http.killRequest", this, "igoKillRequest");

		go.registerFunctor("android.http.getReply", this, "igoGetReply");

		go.registerFunctor("android.http.getAllHeader", this, "igoGetAllHeader");

		go.registerFunctor("android.http.getHeaderKeys", this, "igoGetHeaderKeys");

		go.registerFunctor("android.http.getStatusCode", this, "igoGetStatusCode");

		go.registerFunctor("android.http.getRequestStatus", this, "igoGetRequestStatus");
	}

}
