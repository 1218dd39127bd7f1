/*
 * Starts the app from the launcher with a screen_xy entry that asks for full screen, then checks
 * the map view, the PrimoService, the engine's functors and the activity's own events in one run.
 * Each step relies on the engine started by Device.start and kept running through the earlier
 * checks. Device.destroy therefore has to come last, because it stops the engine and clears the
 * activity that every earlier check uses.
 */
package com.cyvotor.igo.javaclient;

import android.app.Notification;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.PowerManager;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.cyvotor.host.Device;
import com.cyvotor.host.ShadowNNG;
import com.cyvotor.igo.javaclient.view.MapView;
import com.cyvotor.igo.primo.PrimoService;
import com.cyvotor.program.ProgramPhases;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPowerManager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start from the launcher with the map on screen, the service it brings up, and what the activity passes on while it runs. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartupTest {
	@BeforeClass
	public static void freshDevice() {
		Device.installFresh();
		// The sys.txt entries are written here, before any test calls Device.start, so they are
		// already in place when the activity reads its config.
		Device.writeSysTxt("[android]\nscreen_xy = \"0_0:800x480/480x800:fullscreen\"\nupside_down_bug = 1\n");
	}

	@Test
	public void launcherStartsEngineAndShowsMapUntilTheActivityGoes() throws Exception {
		final MainActivity activity = Device.start();

		assertTrue(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0) instanceof MapView);
		assertTrue("the screen_xy entry asks for full screen", (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		// The map is drawn asynchronously, so the test waits up to 5000 ms for a first frame
		// before it reads any pixel.
		assertTrue(Device.runUntil(() -> Device.mapShown() != null, 5000));
		final int shownColour = Device.mapShown().getPixel(10, 10);
		// Each channel may differ from the engine's frame colour by up to 8, so small rounding
		// from the native graphics mode still passes.
		assertEquals(Color.red(ShadowNNG.FRAME_COLOUR), Color.red(shownColour), 8);
		assertEquals(Color.green(ShadowNNG.FRAME_COLOUR), Color.green(shownColour), 8);
		assertEquals(Color.blue(ShadowNNG.FRAME_COLOUR), Color.blue(shownColour), 8);
		// while the device turns, a frame of the other orientation shows black
		final MapView map = (MapView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		// Width and height are passed swapped, so this frame belongs to the other orientation and
		// should be drawn as black.
		map.onPaintCallback(map.getHeight(), map.getWidth(), 0, 0, map.getHeight(), map.getWidth());
		assertEquals(Color.BLACK, Device.mapShown().getPixel(10, 10));
		assertEquals(Device.ANDROID_ID, ShadowNNG.lastCall("SetDeviceId")[0]);
		assertEquals(ProgramPhases.Phase.RUNNING, ProgramPhases.getInstance().getPhase());
		assertEquals(activity.getPackageName(), ShadowNNG.callFunctorForValue("android.getPackageName"));
		assertEquals(ResumeHandler.State.FOREGROUND, ResumeHandler.INSTANCE.getState());
		assertEquals(android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL, ShadowNNG.model("android.platform_id"));

		// the service: started, bound for the engine's interfaces, answering its binder
		final PrimoService service = (PrimoService) Device.service(PrimoService.class);
		// function1 fills both slots of this two-element array through the binder proxy.
		final String[] out = new String[2];
		assertTrue(Service1.Stub.asInterface(service.onBind(new Intent())).function1("fruit", out));
		assertArrayEquals(new String[] { "banana", "citrom" }, out);
		// in the foreground with its notification, and out of it again
		service.onStartCommand(new Intent().putExtra(MainService.showNotificationKey, true), 0, 9);
		final Notification shown = shadowOf(service).getLastForegroundNotification();
		assertEquals(activity.getString(R.string.app_name), shown.extras.getString(Notification.EXTRA_TITLE));
		// An intent without the key takes the service out of the foreground again.
		service.onStartCommand(new Intent(), 0, 10);
		assertTrue(shadowOf(service).isForegroundStopped());

		// the engine asks for an orientation and for the screen to stay on
		ShadowNNG.callFunctor("android.activity.request_orientation", 1);
		// One main-thread step lets the orientation request be applied before the check.
		Device.step();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		ShadowNNG.callFunctor("android.setSleepMode", false);
		// Sleep mode off holds the latest wake lock, and sleep mode on releases that same lock.
		final PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		ShadowNNG.callFunctor("android.setSleepMode", true);
		assertFalse(lock.isHeld());

		// a turned device and low memory reach the engine
		final Configuration landscape = new Configuration(activity.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		activity.onConfigurationChanged(landscape);
		// This waits for an OrientationChanged call whose first argument is 1, which is what the
		// landscape configuration produces.
		assertTrue(Device.runUntil(() -> ShadowNNG.lastCall("OrientationChanged") != null && ShadowNNG.lastCall("OrientationChanged")[0].equals(1), 5000));
		activity.onLowMemory();
		assertTrue(Device.runUntil(() -> ShadowNNG.lastCall("garbageCollect") != null, 5000));

		// the activity goes: the engine goes with it
		Device.destroy();
		// Destroying the activity stops the engine, clears the activity reference and sets
		// exitOnDestroy.
		assertTrue(Device.runUntil(() -> ShadowNNG.lastCall("StopEngine") != null, 5000));
		assertTrue(Application.exitOnDestroy);
		assertNull(Application.getIgoActivity());
		assertFalse(ServerRunner.isEngineRunning());
	}
}
