package com.cyvotor.igo.javaclient.browser;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.cyvotor.host.Device;
import com.cyvotor.host.ShadowNNG;
import com.cyvotor.igo.javaclient.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The engine's in-app browser: pages, buttons and the callback that hears of them. */
@RunWith(RobolectricTestRunner.class)
public class BrowserTest {
	@BeforeClass
	public static void freshDevice() {
		Device.installFresh();
	}

	/**
	 * The result of runUntil is ignored, so an empty list means nothing was told within 3000 ms;
	 * every recorded call is cleared.
	 */
	private static List<Object[]> heard() {
		Device.runUntil(() -> !ShadowNNG.callsOf("browser_cb").isEmpty(), 3000);
		final List<Object[]> calls = ShadowNNG.callsOf("browser_cb");
		ShadowNNG.clearCalls();
		return calls;
	}

	/**
	 * The browser is built from the last started intent, which must name BrowserActivity.
	 */
	private static ActivityController<BrowserActivity> opened() {
		final Intent intent = Device.lastStartedActivity();
		assertEquals(BrowserActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(BrowserActivity.class, intent).setup();
	}

	@Test
	public void browserShowsPagesAndButtonsAndTellsTheEngine() throws InterruptedException {
		Device.start();

		// The button is added before show so that it is in the bar when the browser opens.
		ShadowNNG.callFunctor("android.browser.addButton", BrowserActivityBase.ButtonData.TopRight, "Done", "done");
		ShadowNNG.callFunctor("android.browser.show", "http://shop.example/maps", "ui.browser_cb");
		final ActivityController<BrowserActivity> browser = opened();
		final WebView web = browser.get().findViewById(R.id.webView);
		assertEquals("http://shop.example/maps", shadowOf(web).getLastLoadedUrl());

		// a page that starts loading is told to the callback
		shadowOf(web).getWebViewClient().onPageStarted(web, "http://shop.example/maps", null);
		// Calls are recorded as browser_cb for both callback names used in this test.
		assertArrayEquals(new Object[] { "http://shop.example/maps" }, heard().get(0));
		// the engine loads another page
		ShadowNNG.callFunctor("android.browser.loadUrl", "http://shop.example/cart");
		// loadUrl is posted to the main thread; the step runs it.
		Device.step();
		assertEquals("http://shop.example/cart", shadowOf(web).getLastLoadedUrl());

		// the button in the bar tells its id
		final Button done = (Button) ((ViewGroup) browser.get().findViewById(R.id.buttonBar)).getChildAt(0);
		assertEquals("Done", done.getText().toString());
		done.performClick();
		assertArrayEquals(new Object[] { "done" }, heard().get(0));

		// the engine loads a page from its thread and closes the browser before the page's turn
		// comes: no cancel is told
		final Thread engine = new Thread(() -> ShadowNNG.callFunctor("android.browser.loadUrl", "http://shop.example/bye"));
		engine.start();
		engine.join();
		ShadowNNG.callFunctor("android.browser.close");
		Device.step();
		assertTrue(browser.get().isFinishing());
		browser.pause().stop().destroy();
		// Closing from the engine tells no CANCELLED.
		assertTrue(heard().isEmpty());
		// with no browser, closing and loading do nothing
		ShadowNNG.callFunctor("android.browser.close");
		ShadowNNG.callFunctor("android.browser.loadUrl", "http://shop.example/");

		// the user leaves it: the callback hears CANCELLED; buttons removed stay away
		ShadowNNG.callFunctor("android.browser.removeButtons");
		ShadowNNG.callFunctor("android.browser.show", "http://shop.example/help", "browser_cb");
		final ActivityController<BrowserActivity> again = opened();
		assertEquals(0, ((ViewGroup) again.get().findViewById(R.id.buttonBar)).getChildCount());
		again.get().onBackPressed();
		again.pause().stop().destroy();
		assertArrayEquals(new Object[] { "CANCELLED" }, heard().get(0));

		// a web page in the device's browser
		ShadowNNG.callFunctor("android.open_webpage", " maps.example/info ");
		final Intent view = Device.lastStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("http://maps.example/info"), view.getData());
	}
}
