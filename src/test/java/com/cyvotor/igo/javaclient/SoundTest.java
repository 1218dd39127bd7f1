package com.cyvotor.igo.javaclient;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.cyvotor.host.Device;
import com.cyvotor.host.ShadowNNG;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The engine's sound: PCM buffers, the volume, and muting other audio with each muting device. */
@RunWith(RobolectricTestRunner.class)
public class SoundTest {
	/**
	 * Every test class starts from a fresh install, so one class's settings do not carry into
	 * another.
	 */
	@BeforeClass
	public static void freshDevice() {
		Device.installFresh();
	}

	@Test
	public void soundPlaysBuffersFollowsTheVolumeAndMutes() {
		Device.start();
		final AudioManager audio = (AudioManager) Device.app().getSystemService(Context.AUDIO_SERVICE);
		final ShadowAudioManager shadowAudio = shadowOf(audio);

		// PCM: buffers are played and reported finished; a control buffer with nothing queued at once
		final Sound sound = Application.getSoundInstance();
		// The third argument is the sample size in bits: 16 here, and 24 further down is the size
		// outside the 8 and 16 bit rule.
		sound.start(16000, 1, 16, 1024, 3, 0);
		assertTrue(sound.canPlayBuffer());
		// 7 is the buffer's id, which Sound_Finished reports back as its second argument.
		assertEquals(2, sound.playBuffer(new byte[2048], 7));
		// Playback finishes off the test thread, so this waits up to 5000 ms for the report.
		assertTrue(Device.runUntil(() -> ShadowNNG.lastCall("Sound_Finished") != null, 5000));
		// Only the first three arguments are compared; the fourth holds control-buffer ids,
		// checked below.
		assertArrayEquals(new Object[] { true, 7, 0 }, java.util.Arrays.copyOf(ShadowNNG.lastCall("Sound_Finished"), 3));
		assertFalse(sound.isPlaying());
		// With nothing queued, the control buffer is reported finished at once, with first
		// argument false and its id in the fourth argument.
		sound.linkControlBuffer(99);
		assertArrayEquals(new int[] { 99 }, (int[]) ShadowNNG.lastCall("Sound_Finished")[3]);
		assertEquals(false, ShadowNNG.lastCall("Sound_Finished")[0]);
		// Stopped and closed so that the next start begins from a closed sound.
		sound.stop();
		sound.close();
		// only 8 and 16 bit samples
		sound.start(16000, 1, 24, 1024, 3, 0);

		// the volume, on the engine's 0..255 scale
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
		// The stream's maximum maps to the engine's 255.
		assertEquals(255, ShadowNNG.callFunctorForValue("android.getVolume"));
		ShadowNNG.callFunctor("android.setVolume", 128);
		// Scaling rounds up, e.g. a maximum of 15: (15*128 + 254) / 255 = 2174 / 255 = 8.
		assertEquals((audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 128 + 254) / 255, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		// the change that the engine made is not told back to it; a change by the user is
		final Intent changed = new Intent("android.media.VOLUME_CHANGED_ACTION").putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", AudioManager.STREAM_MUSIC);
		// Cleared so that only the two broadcasts below are counted.
		ShadowNNG.clearCalls();
		Device.app().sendBroadcast(changed);
		// The step lets the first broadcast be handled alone, as the echo of setVolume above.
		Device.step();
		Device.app().sendBroadcast(changed);
		assertTrue(Device.runUntil(() -> !ShadowNNG.callsOf("android.external_volume_changed").isEmpty(), 5000));
		// Exactly one: the echo of the engine's own change is not reported.
		assertEquals(1, ShadowNNG.callsOf("android.external_set_volume").size());

		// with Bluetooth devices connected, a muted prompt goes to the speaker or to the headset's
		// call mode, as the engine asks, and unmuting reverts the route
		final ShadowBluetoothAdapter bluetooth = shadowOf(BluetoothAdapter.getDefaultAdapter());
		// Both profile proxies are set so that A2DP and headset devices count as connected.
		bluetooth.setProfileProxy(BluetoothProfile.A2DP, Shadow.newInstanceOf(BluetoothA2dp.class));
		bluetooth.setProfileProxy(BluetoothProfile.HEADSET, Shadow.newInstanceOf(BluetoothHeadset.class));
		Device.app().setMutingDevice(null);
		audio.setBluetoothA2dpOn(true);
		shadowAudio.setIsBluetoothScoAvailableOffCall(true);
		// A second argument of 1 asks for the speaker.
		Application.Mute(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, 1, 0);
		assertTrue(audio.isSpeakerphoneOn());
		assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
		Application.Unmute();
		assertFalse(audio.isSpeakerphoneOn());
		assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
		// A third argument of 1 asks for the headset's call mode over SCO.
		Application.Mute(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, 0, 1);
		assertEquals(AudioManager.MODE_IN_CALL, audio.getMode());
		assertTrue(audio.isBluetoothScoOn());
		Application.Unmute();
		assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
		assertFalse(audio.isBluetoothScoOn());

		// muting with audio focus: granted, lost to another app, refused
		Application.Mute(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, 0, 0);
		// The first argument of SetIsMuted is the state (0 granted, 1 unmuted, 2 refused) and the
		// second is the focus type asked.
		assertArrayEquals(new Object[] { 0, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT }, ShadowNNG.lastCall("SetIsMuted"));
		// Calls the listener registered by the focus request, as when another app takes the focus.
		shadowAudio.getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		assertNotNull(ShadowNNG.lastCall("OnAudioFocusLoss"));
		Application.Unmute();
		assertArrayEquals(new Object[] { 1, 0 }, ShadowNNG.lastCall("SetIsMuted"));
		// Only the next request fails.
		shadowAudio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
		Application.Mute(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, 0, 0);
		assertArrayEquals(new Object[] { 2, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT }, ShadowNNG.lastCall("SetIsMuted"));

		// muting the music stream
		Device.writeSysTxt("[sound]\nandroid_muting_device = 1\n");
		// The reload makes the new sys.txt entry take effect; the muting device is cleared after
		// each reload.
		Config.reload(Config.RELOAD_ON_MEDIA_CHANGE);
		Device.app().setMutingDevice(null);
		Application.Mute(3, 0, 0);
		assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
		Application.Unmute();
		assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
		assertArrayEquals(new Object[] { 1, 0 }, ShadowNNG.lastCall("SetIsMuted"));

		// no muting, and an unknown device that falls back to none
		for (String device : new String[] { "0", "7" }) {
			Device.writeSysTxt("[sound]\nandroid_muting_device = " + device + "\n");
			Config.reload(Config.RELOAD_ON_MEDIA_CHANGE);
			Device.app().setMutingDevice(null);
			Application.Mute(3, 0, 0);
			assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
			// The engine is still told of muting with state 0 while no stream is muted.
			assertArrayEquals(new Object[] { 0, 3 }, ShadowNNG.lastCall("SetIsMuted"));
		}
	}
}
