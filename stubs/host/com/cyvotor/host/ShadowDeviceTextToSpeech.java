package com.cyvotor.host;

import android.provider.Settings;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * The host's part: the device's default text-to-speech engine is the one its settings name, and
 * the engine's language is the one last set, which Robolectric's text to speech does not give.
 */
@Implements(TextToSpeech.class)
public class ShadowDeviceTextToSpeech extends ShadowTextToSpeech {
	@Implementation
	protected String getDefaultEngine() {
		// Null when the setting is unset, where Android falls back to an installed engine.
		return Settings.Secure.getString(Device.app().getContentResolver(), Settings.Secure.TTS_DEFAULT_SYNTH);
	}

	@Implementation
	protected Locale getLanguage() {
		return getCurrentLanguage();
	}
}
