/*
 * Binds SLAPIService directly and wraps its binder in a Messenger. The client is another Messenger
 * whose main-looper handler collects replies into a list. Each batch of requests is followed by
 * Device.step before checking which ShadowNNG call it produced. Replies are pushed through the
 * static send methods, with the client's hashCode as its id. The steps check that messages without
 * a reply messenger or before registration with what 1 are dropped, how parameters reach the
 * engine, a message box round trip, and that after what 3 the client gets no more replies.
 */
package com.cyvotor.igo.javaclient;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.cyvotor.host.Device;
import com.cyvotor.host.ShadowNNG;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Another app binds the SLAPI service, sends requests to the engine and gets its replies. */
@RunWith(RobolectricTestRunner.class)
public class SlapiTest {
	@BeforeClass
	public static void freshDevice() {
		Device.installFresh();
	}

	/**
	 * replyTo may be null; that is how the first request is made to lack a messenger to reply to.
	 */
	private static Message message(int what, Messenger replyTo) {
		final Message msg = Message.obtain(null, what);
		msg.replyTo = replyTo;
		return msg;
	}

	@Test
	public void clientRequestsReachTheEngineAndRepliesTheClient() throws RemoteException {
		Device.start();
		final SLAPIService service = Robolectric.buildService(SLAPIService.class).create().get();
		final Messenger slapi = new Messenger(service.onBind(new Intent()));
		final List<Message> received = new ArrayList<Message>();
		final Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// The handled message is recycled by the looper once handleMessage returns, so a
				// copy is kept.
				received.add(Message.obtain(msg));
			}
		});
		// The engine calls carry this value as their first argument, and the send methods take it
		// to find the client.
		final int clientId = client.hashCode();

		// a message with no messenger to reply to is dropped
		slapi.send(message(1, null));
		Device.step();
		assertNull(ShadowNNG.lastCall("sendSimpleSLAPIMessage2iGO"));

		// before registering, requests are dropped
		slapi.send(message(203, client));
		Device.step();
		assertNull(ShadowNNG.lastCall("sendComplexSLAPIMessage2iGO"));

		slapi.send(message(1, client));
		final Message address = message(203, client);
		address.getData().putString("Address", "Ring 1, Vienna");
		slapi.send(address);
		final Message bytes = message(209, client);
		bytes.getData().putByteArray("Bytes", new byte[] { 7, 8 });
		slapi.send(bytes);
		Device.step();
		// A simple request reaches the engine as client id, what and two zero ints; the complex
		// one adds zeros for the numbers and floats not set, the address, and an empty string.
		assertArrayEquals(new Object[] { clientId, 1, 0, 0 }, ShadowNNG.lastCall("sendSimpleSLAPIMessage2iGO"));
		assertArrayEquals(new Object[] { clientId, 203, 0, 0, 0, 0f, 0f, "Ring 1, Vienna", "" }, ShadowNNG.lastCall("sendComplexSLAPIMessage2iGO"));
		assertEquals(209, ShadowNNG.lastCall("sendBytesSLAPIMessage2iGO")[1]);

		// the engine's replies
		assertTrue(SLAPIService.sendSimpleMessage2SLAPIClient(clientId, 307, Float.floatToIntBits(47.5f), Float.floatToIntBits(19.5f)));
		assertTrue(SLAPIService.sendStringMessage2SLAPIClient(clientId, 325, "9.1"));
		assertFalse("a reply of the wrong form", SLAPIService.sendStringMessage2SLAPIClient(clientId, 307, "x"));
		assertFalse("a client that is not there", SLAPIService.sendSimpleMessage2SLAPIClient(12345, 300, 0, 0));
		Device.step();
		// Only two replies arrive because both rejected sends return false and queue nothing.
		assertEquals(2, received.size());
		assertEquals(47.5f, received.get(0).getData().getFloat("Latitude"), 0);
		assertEquals("9.1", received.get(1).getData().getString("Version"));

		// a message box for the client: the pressed button comes back to it
		final Message box = message(220, client);
		box.getData().putString("Message", "Arrived?");
		box.getData().putString("Button1", "Yes");
		box.getData().putString("Button2", "No");
		slapi.send(box);
		Device.step();
		final Intent alert = Device.lastStartedActivity();
		// The alert carries the client's id, which lets the pressed button be sent back to that
		// client as what 326 with Button set to 2.
		assertEquals(clientId, alert.getIntExtra("ClientId", 0));
		final WarnerBrothers warner = Robolectric.buildActivity(WarnerBrothers.class, alert).setup().get();
		warner.findViewById(R.id.warner_button2).performClick();
		Device.step();
		assertEquals(326, received.get(2).what);
		assertEquals(2, received.get(2).getData().getInt("Button"));
		assertTrue(warner.isFinishing());

		// the client leaves
		slapi.send(message(3, client));
		Device.step();
		assertArrayEquals(new Object[] { clientId, 3, 0, 0 }, ShadowNNG.lastCall("sendSimpleSLAPIMessage2iGO"));
		// The same reply that was accepted before the client left is now refused, since its id is
		// no longer known.
		assertFalse(SLAPIService.sendStringMessage2SLAPIClient(clientId, 325, "9.1"));
	}
}
