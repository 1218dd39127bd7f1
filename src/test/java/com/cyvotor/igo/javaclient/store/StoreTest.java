package com.cyvotor.igo.javaclient.store;

import com.cyvotor.host.Device;
import com.cyvotor.host.ShadowNNG;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The store's functors, as the engine calls them, against the Play Store stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {
	@BeforeClass
	public static void freshDevice() {
		Device.installFresh();
	}

	/**
	 * The wait asserts, the last call is taken, and the calls are cleared, so the next await sees
	 * only new results.
	 */
	private static Object[] awaitResult(String name) {
		assertTrue(name, Device.runUntil(() -> !ShadowNNG.callsOf(name).isEmpty(), 10000));
		final List<Object[]> calls = ShadowNNG.callsOf(name);
		ShadowNNG.clearCalls();
		return calls.get(calls.size() - 1);
	}

	@Test
	public void storeSellsFromTheProductListButNothingUnpaid() throws Exception {
		Device.start();
		final String pkg = Device.app().getPackageName();

		// prices in the order asked for; a product the store lacks gets an empty field
		assertEquals(0, ShadowNNG.callFunctorForValue("android.store.request_product_list", "maps.europe;nothing;subs.traffic"));
		// Every field ends in ';', so three products give three separators, with the unknown one
		// empty.
		assertArrayEquals(new Object[] { 0, "49.99 EUR;;4.99 EUR;" }, awaitResult("android.store.on_product_list_result"));

		// restoring while the billing service is away fails
		ShadowNNG.callFunctor("android.store.set_bind_status", false);
		ShadowNNG.callFunctor("android.store.restore_purchases");
		Object[] restored = awaitResult("android.store.on_restore_result");
		assertEquals(6, restored[0]);
		// Four zero bytes are the same payload as a purchase list with a count of 0.
		assertArrayEquals(new byte[4], (byte[]) restored[1]);
		ShadowNNG.callFunctor("android.store.set_bind_status", true);
		// Later calls need the service bound again, so this waits for it.
		Device.runUntil(() -> IgoStore.INSTANCE.mService != null, 5000);

		// the purchase screen takes no payment
		assertEquals(0, ShadowNNG.callFunctorForValue("android.store.purchase_product", "maps.europe"));
		assertArrayEquals(new Object[] { 1, "", "" }, awaitResult("android.store.on_purchase_result"));
		// a product that the store does not sell
		assertEquals(4, ShadowNNG.callFunctorForValue("android.store.purchase_product", "nothing"));

		// what the store says is owned is restored, and buying it again gives it back
		Device.playStore.grant(pkg, "maps.europe");
		ShadowNNG.callFunctor("android.store.restore_purchases");
		restored = awaitResult("android.store.on_restore_result");
		assertEquals(0, restored[0]);
		// The payload is a four-byte count, then two UTF strings per purchase, the first being the
		// purchase JSON.
		final DataInputStream in = new DataInputStream(new ByteArrayInputStream((byte[]) restored[1]));
		assertEquals(1, in.readInt());
		final String purchase = in.readUTF();
		assertTrue(purchase, purchase.contains("\"productId\":\"maps.europe\""));
		in.readUTF();
		assertEquals(0, in.available());
		assertEquals(0, ShadowNNG.callFunctorForValue("android.store.purchase_product", "maps.europe"));
		final Object[] bought = awaitResult("android.store.on_purchase_result");
		assertEquals(0, bought[0]);
		// Buying an owned product gives back the same purchase JSON that the restore gave.
		assertEquals(purchase, bought[1]);

		// consumed, it is not owned any more
		final String token = new org.json.JSONObject(purchase).getString("purchaseToken");
		ShadowNNG.callFunctor("android.store.consume_purchase", token);
		// Consumption finishes asynchronously, so the purchase list is polled until it is empty.
		Device.runUntil(() -> Device.playStore.getPurchases(3, pkg, "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST").isEmpty(), 5000);
		assertTrue(Device.playStore.getPurchases(3, pkg, "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST").isEmpty());
	}
}
