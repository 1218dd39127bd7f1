package com.cyvotor.igo.javaclient;

import com.cyvotor.host.Device;
import com.cyvotor.host.ShadowNNG;
import com.cyvotor.igo.javaclient.view.MapView;
import com.cyvotor.program.ProgramPhases;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {
	@BeforeClass
	public static void freshDevice() {
		Device.installFresh();
	}

	@Test
	public void launcherStartsEngineAndShowsMap() throws Exception {
		final long t0 = System.currentTimeMillis();
		final MainActivity activity = Device.start();
		System.out.println("started in " + (System.currentTimeMillis() - t0) + " ms");

		assertTrue(((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0) instanceof MapView);
		assertEquals(Device.ANDROID_ID, ShadowNNG.lastCall("SetDeviceId")[0]);
		assertEquals(ProgramPhases.Phase.RUNNING, ProgramPhases.getInstance().getPhase());
		assertEquals(activity.getPackageName(), ShadowNNG.callFunctorForValue("android.getPackageName"));
		assertEquals(ResumeHandler.State.FOREGROUND, ResumeHandler.INSTANCE.getState());

		// the bundled data was installed and the sentinel written
		assertArrayEquals(Application.getSentinelInfo().getBytes(),
				Files.readAllBytes(new File(Config.serverFolder + "sentinel.txt").toPath()));
		assertTrue(new File(Config.serverFolder + "content/lang/english_us.gro").isFile());
	}
}
