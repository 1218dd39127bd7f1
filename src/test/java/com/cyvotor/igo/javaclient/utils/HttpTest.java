/*
 * Runs the engine's HTTP functors against a JDK HttpServer on a free loopback port, which answers
 * according to the method and path. A request is created with createRequest, and its body is sent
 * as content pieces, the last one flagged as final. The test then polls getRequestStatus and waits
 * for the status callbacks recorded by ShadowNNG. The status code, reply body and headers are read
 * back by request id. The server is shared by the whole class: it is started in setup and stopped
 * after the tests.
 */
package com.cyvotor.igo.javaclient.utils;

import com.cyvotor.host.Device;
import com.cyvotor.host.ShadowNNG;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The engine's HTTP client (android.http.*) against a small server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class HttpTest {
	/**
	 * Set in the class setup and shared by every request in the test, including the refused one,
	 * which does not use it.
	 */
	private static HttpServer server;
	private static String base;

	@BeforeClass
	public static void serve() throws IOException {
		Device.installFresh();
		// Port 0 lets the system choose a free port, and the chosen port is read back into base
		// once the server has started.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// The body is read fully before answering, so a POST's pieces arrive as one string.
			final byte[] request = exchange.getRequestBody().readAllBytes();
			final boolean post = "POST".equals(exchange.getRequestMethod());
			final String method = exchange.getRequestMethod();
			// A POST answers "got <body> as <X-Kind header>", a GET answers "hello", and any other
			// method gets its own name back, for example "DELETE".
			final byte[] body = (post ? "got " + new String(request, "UTF-8") + " as " + exchange.getRequestHeaders().getFirst("X-Kind")
					: method.equals("GET") ? "hello" : method).getBytes("UTF-8");
			exchange.getResponseHeaders().add("X-Reply", "yes");
			// /missing answers 404 whatever the method, while a POST elsewhere gets 201 and the
			// rest get 200. A GET to /missing therefore gets 404 with the body "hello".
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : post ? 201 : 200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	/**
	 * The status numbers this test treats as the end of a request.
	 */
	private static final int READY = 5, ERROR = 6;

	/** Runs one request to its end and gives the statuses that the engine was told. */
	private static List<Integer> run(int id, byte[]... pieces) {
		// Pieces go out in order, and only the last is flagged as final. A request with no body
		// still sends one empty piece to finish it.
		for (int i = 0; i < pieces.length; i++)
			ShadowNNG.callFunctor("android.http.addContentPiece", id, pieces[i], i == pieces.length - 1);
		// First polls the request's status until it ends, for up to 10 s. The callback can be
		// recorded later than that, so a second wait covers it before the list is returned.
		assertTrue(Device.runUntil(() -> {
			final Object status = ShadowNNG.callFunctorForValue("android.http.getRequestStatus", id);
			return status.equals(READY) || status.equals(ERROR);
		}, 10000));
		Device.runUntil(() -> statuses(id).contains(READY) || statuses(id).contains(ERROR), 5000);
		return statuses(id);
	}

	/**
	 * Collects, in the order they were recorded, the statuses reported through the callback for
	 * this id only, since several requests share the callback log.
	 */
	private static List<Integer> statuses(int id) {
		final List<Integer> result = new ArrayList<Integer>();
		for (Object[] call : ShadowNNG.callsOf("other.http_status_callback"))
			if (call[0].equals(id))
				result.add((Integer) call[1]);
		return result;
	}

	private static String reply(int id) throws IOException {
		return new String((byte[]) ShadowNNG.callFunctorForValue("android.http.getReply", id), "UTF-8");
	}

	@Test
	public void getAndPostAndARefusedAddress() throws IOException {
		Device.start();

		final int get = (Integer) ShadowNNG.callFunctorForValue("android.http.createRequest", base + "/hello", "GET");
		final List<Integer> got = run(get, new byte[0]);
		assertEquals(Integer.valueOf(READY), got.get(got.size() - 1));
		// Status 3 is reported before status 4 on the way to READY.
		assertTrue(got.toString(), got.indexOf(3) < got.indexOf(4));
		assertEquals(200, ShadowNNG.callFunctorForValue("android.http.getStatusCode", get));
		assertEquals("hello", reply(get));
		// The keys come as one string, each followed by a comma, with the name given as "X-reply".
		assertTrue(((String) ShadowNNG.callFunctorForValue("android.http.getHeaderKeys", get)).contains("X-reply,"));
		// the headers: a count, then each name with its values, and nothing after them
		final DataInputStream headers = new DataInputStream(new ByteArrayInputStream(
				(byte[]) ShadowNNG.callFunctorForValue("android.http.getAllHeader", get)));
		boolean found = false;
		// The header buffer holds an int count of names. Each name is a readUTF string followed by
		// an int count of values, each of them also a readUTF string.
		for (int n = headers.readInt(); n > 0; n--) {
			final String name = headers.readUTF();
			for (int v = headers.readInt(); v > 0; v--) {
				final String value = headers.readUTF();
				found |= name.equalsIgnoreCase("X-Reply") && value.equals("yes");
			}
		}
		assertTrue(found);
		assertEquals(0, headers.available());

		// a POST body in two pieces, with a header
		final int post = (Integer) ShadowNNG.callFunctorForValue("android.http.createRequest", base + "/echo", "POST");
		ShadowNNG.callFunctor("android.http.addHeader", post, "X-Kind", "greeting");
		// The pieces "hello " and "world" arrive joined, as the reply below shows.
		assertEquals(Integer.valueOf(READY), run(post, "hello ".getBytes(), "world".getBytes()).get(statuses(post).size() - 1));
		assertEquals(201, ShadowNNG.callFunctorForValue("android.http.getStatusCode", post));
		assertEquals("got hello world as greeting", reply(post));

		// another method goes out as it is
		final int delete = (Integer) ShadowNNG.callFunctorForValue("android.http.createRequest", base + "/item", "DELETE");
		run(delete, new byte[0]);
		// The method is sent unchanged, so the server echoes its name.
		assertEquals("DELETE", reply(delete));

		// an error page still reaches the engine
		final int missing = (Integer) ShadowNNG.callFunctorForValue("android.http.createRequest", base + "/missing", "GET");
		run(missing, new byte[0]);
		assertEquals(404, ShadowNNG.callFunctorForValue("android.http.getStatusCode", missing));
		// A 404 reply's body is still readable: the server sends "hello" for a GET to /missing.
		assertEquals("hello", reply(missing));

		// an address that refuses the connection
		final int closedPort;
		// Binds a free port and closes it right away, so a connection to it is refused while
		// nothing else has taken the port.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		final int refused = (Integer) ShadowNNG.callFunctorForValue("android.http.createRequest", "http://127.0.0.1:" + closedPort + "/", "GET");
		// A refused connection reports ERROR alone, with no earlier statuses.
		assertArrayEquals(new Integer[] { ERROR }, run(refused, new byte[0]).toArray());
		// a killed request is gone
		ShadowNNG.callFunctor("android.http.killRequest", refused);
		// After killRequest, the status for the id is 7.
		assertEquals(7, ShadowNNG.callFunctorForValue("android.http.getRequestStatus", refused));
	}
}
