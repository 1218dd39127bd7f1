package com.cyvotor.igo.javaclient.androidgo;

import android.os.Process;

import com.cyvotor.host.Device;
import com.cyvotor.host.ShadowNNG;
import com.cyvotor.igo.javaclient.NNGThread;
import com.cyvotor.igo.javaclient.androidgo.types.GCoor;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The bridge to the running engine: batches of calls, models, and the engine's own threads. */
@RunWith(RobolectricTestRunner.class)
public class EngineBridgeTest {
	@BeforeClass
	public static void freshDevice() {
		Device.installFresh();
	}

	@Test
	public void batchesModelsAndEngineThreads() throws Exception {
		Device.start();
		final AndroidGo ago = AndroidGo.getInstance();

		// a batch ends when every call in it has been done, the synchronous ones too
		final List<String> done = new ArrayList<String>();
		// The batch's callback is told as BATCH with its success flag.
		ago.startBatch((name, ok) -> done.add(name + ok));
		assertTrue(ago.callIgoSync("test.sync_call", 1, "a"));
		ago.callIgo("test.queued_call", null, new GCoor(47.5, 19.25), 2L, true);
		ago.endBatch();
		// Right after endBatch, the queued call is still pending, so the batch has not ended.
		assertTrue("ended before the queued call was done", done.isEmpty());
		assertTrue(Device.runUntil(() -> !done.isEmpty(), 5000));
		assertEquals("[BATCHtrue]", done.toString());
		assertArrayEquals(new Object[] { 1, "a" }, ShadowNNG.callsOf("test.sync_call").get(0));
		final Object[] queued = ShadowNNG.callsOf("test.queued_call").get(0);
		// Within 1e-6.
		assertEquals(47.5, ((GCoor) queued[0]).latitude, 1e-6);
		assertArrayEquals(new Object[] { 2L, true }, new Object[] { queued[1], queued[2] });

		// a call that a callback makes while the queued calls are done is done too
		ago.callIgo("test.first", (name, ok) -> ago.callIgo("test.second", null));
		assertTrue(Device.runUntil(() -> !ShadowNNG.callsOf("test.second").isEmpty(), 5000));

		// a text-string model takes its value in its own encoding, which the engine answers in
		final IgoModel<String> street = IgoModel.ROOT_MODEL.getCStringModel("test.street");
		street.set("Main St");
		assertEquals("Main St", street.get());

		// a model the engine lacks is an error
		try {
			IgoModel.ROOT_MODEL.getIntModel("test.missing").get();
			fail();
		} catch (RuntimeException e) {
			// The error names the missing model.
			assertTrue(e.getMessage().contains("test.missing"));
		}

		// an engine thread runs its functor with its own priority, not its starter's
		final int starter = Process.myTid();
		final int before = Process.getThreadPriority(starter);
		final NNGThread thread = new NNGThread(0);
		thread.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
		// 42 reaches callFunctor on the new thread.
		thread.start(42);
		thread.join();
		assertArrayEquals(new Object[] { 42 }, ShadowNNG.lastCall("callFunctor"));
		assertEquals(before, Process.getThreadPriority(starter));
		// A starting priority already at URGENT_AUDIO would make the check above prove nothing.
		assertNotEquals(Process.THREAD_PRIORITY_URGENT_AUDIO, before);
	}
}
