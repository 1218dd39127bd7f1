package com.cyvotor.igo.javaclient.tts;

import com.cyvotor.igo.javaclient.DebugLogger;

/**
 * Factory for building an instance of TTSSpeaker. Dynamically creates an instance of
 * TTSSpeakerImpl, falling back to TTSSpeaker_Empty when it cannot be loaded.
 */
public final class TTSSpeakerFactory {
    private static final String logname = "TTSSpeakerFactory";

    public static TTSSpeaker newInstance() {
        TTSSpeaker result;
        try {
            // The implementation is loaded by name, so a missing or unloadable class is caught
            // below instead of breaking at link time.
            Class<?> clazz = Class.forName("com.cyvotor.igo.javaclient.tts.TTSSpeakerImpl");
            result = (TTSSpeaker) clazz.newInstance();
            // If we got this far, all is well. (no exceptions were thrown)
        } catch (Throwable exc) {
            DebugLogger.D1(logname, "TTS not available: " + exc.getMessage(), exc);
            // On fail - return an empty speaker that always returns "fail".
            result = new TTSSpeaker_Empty();
        }
        return result;
    }
}
