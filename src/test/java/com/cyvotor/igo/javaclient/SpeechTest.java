package com.cyvotor.igo.javaclient;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;

import com.cyvotor.host.Device;
import com.cyvotor.host.ShadowNNG;
import com.cyvotor.igo.javaclient.androidgo.IgoModel;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The engine's voice (text to speech) and the voice commands it listens for. */
@RunWith(RobolectricTestRunner.class)
public class SpeechTest {
	@BeforeClass
	public static void freshDevice() {
		Device.installFresh();
	}

	/** An engine call made on the engine's thread, while the main thread runs. */
	private static void onEngineThread(Runnable call) throws InterruptedException {
		final Thread engine = new Thread(call);
		engine.start();
		assertTrue(Device.runUntil(() -> !engine.isAlive(), 10000));
	}

	@Test
	public void theEngineSpeaksAndHearsCommands() throws Exception {
		final MainActivity activity = Device.start();
		// A non-zero voice volume, so that TTS_Say speaks; 0 is tried below.
		IgoModel.ROOT_MODEL.getIntModel("sound.voice_volume").set(200);
		// Only German is made available, which is why hu_HU tests as 0 below.
		ShadowTextToSpeech.addLanguageAvailability(Locale.GERMANY);
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.TTS_DEFAULT_SYNTH, "com.ivona.tts");

		// the engine speaks before it has chosen a voice; the voice data are checked
		onEngineThread(Application::TTS_Create);
		final TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		onEngineThread(() -> Application.TTS_Say(4, "Hello"));
		assertEquals("Hello", shadowOf(tts).getLastSpokenText());
		// Speaking before a voice was chosen sends the CHECK_TTS_DATA request.
		final ShadowActivity.IntentForResult check = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("android.speech.tts.engine.CHECK_TTS_DATA", check.intent.getAction());
		// Result code 1 with two voices listed.
		shadowOf(activity).receiveResult(check.intent, 1, new Intent().putStringArrayListExtra("availableVoices",
				new ArrayList<String>(Arrays.asList("deu-DEU", "eng-USA"))));
		// then it chooses one
		onEngineThread(() -> Application.TTS_SetLanguageAndVoice("de_DE", ""));
		assertEquals(Locale.GERMANY, shadowOf(tts).getCurrentLanguage());
		assertEquals(1, Application.TTS_TestLanguageAndVoice("de_DE", ""));
		assertEquals(0, Application.TTS_TestLanguageAndVoice("hu_HU", ""));

		// what is said ends in TTS_Finished with its id
		Application.TTS_SetSpeed(150);
		onEngineThread(() -> Application.TTS_Say(5, "Turn left"));
		assertEquals("Turn left", shadowOf(tts).getLastSpokenText());
		// The utterance id is the say id, a comma and the engine index; TTS_Finished reports only
		// the say id, 5.
		shadowOf(tts).getUtteranceProgressListener().onDone("5," + ServerRunner.getEngineIndex());
		assertArrayEquals(new Object[] { 5 }, ShadowNNG.lastCall("TTS_Finished"));
		// phonemes of a language that the engine does not know are read in the voice's language
		onEngineThread(() -> Application.TTS_Say(7, "<\u001bitem\u001bort=Main St\u001bph=meIn\u001ba=2\u001blang=XYZ\u001b>"));
		assertEquals("<phoneme alphabet=\"nt-sampa-ger\" ph='meIn'><say-as interpret-as='address'>Main St</say-as></phoneme>",
				shadowOf(tts).getLastSpokenText());
		// with the voice turned down nothing is said, and it ends at once
		IgoModel.ROOT_MODEL.getIntModel("sound.voice_volume").set(0);
		// Cleared so that null afterwards shows nothing was spoken.
		shadowOf(tts).clearLastSpokenText();
		onEngineThread(() -> Application.TTS_Say(6, "Turn right"));
		assertArrayEquals(new Object[] { 6 }, ShadowNNG.lastCall("TTS_Finished"));
		assertEquals(null, shadowOf(tts).getLastSpokenText());
		Application.TTS_Stop();
		Application.TTS_Destroy();
		assertTrue(shadowOf(tts).isShutdown());

		// voice commands: the engine's first SLAPI callback makes the recognizer and starts
		// listening, and a phrase reaches the ASR script once, with the first command found
		Robolectric.buildService(SLAPIService.class).create();
		// 11 bytes: the eight given, then three zero bytes.
		final byte[] listen = ByteBuffer.allocate(11).put(new byte[] { 1, 1, 1, 1, 1, 0, 6, 0 }).array();
		final boolean[] handled = new boolean[1];
		onEngineThread(() -> handled[0] = SLAPIService.sendBytesMessage2SLAPIClient(777, 323, listen, listen.length));
		// The step runs what the message posted to the main thread, including the recognizer's
		// start.
		Device.step();
		assertTrue(handled[0]);
		final SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, shadowOf(recognizer).getLastRecognizerIntent().getAction());
		final Bundle results = new Bundle();
		results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<String>(Arrays.asList("go home", "mute it")));
		shadowOf(recognizer).triggerOnResults(results);
		// After the first send, a step gives a second send a chance to show up; only one is
		// expected.
		assertTrue(Device.runUntil(() -> !ShadowNNG.callsOf("kmop_asr.sc_sendMessage").isEmpty(), 5000));
		Device.step();
		final List<Object[]> sent = ShadowNNG.callsOf("kmop_asr.sc_sendMessage");
		assertEquals(1, sent.size());
		// Two phrases give a single message, 0.
		assertArrayEquals(new Object[] { 0 }, sent.get(0));
		// a recognizer error is told as the error command
		ShadowNNG.clearCalls();
		shadowOf(recognizer).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
		assertTrue(Device.runUntil(() -> !ShadowNNG.callsOf("kmop_asr.sc_sendMessage").isEmpty(), 5000));
		// ERROR_NO_MATCH is sent as 9.
		assertArrayEquals(new Object[] { 9 }, ShadowNNG.callsOf("kmop_asr.sc_sendMessage").get(0));
	}
}
