/*
 * Speaker that produces no sound: every lifecycle and setting call is a no-op, and each say call
 * completes immediately.
 */
package com.cyvotor.igo.javaclient.tts;

import android.content.Intent;

import com.cyvotor.igo.javaclient.NNG;

final class TTSSpeaker_Empty implements TTSSpeaker {

    @Override
    public void create() {
    }

    @Override
    public void destroy() {
    }

    @Override
    public void stop() {
    }

    /**
     * Speaking does nothing, yet the finish callback still fires, so callers waiting on an id are
     * not left hanging.
     */
    @Override
    public void say(int myId, String text) {
        NNG.TTS_Finished(myId);
    }

    @Override
    public void setSpeed(int speed) {
    }

    @Override
    public void setSampleRate(int sampleRate) {
    }

    /**
     * Both language checks report failure, so no language or voice ever counts as available.
     */
    @Override
    public boolean testLanguageAndVoice(String language, String variant) {
        return false;
    }

    @Override
    public boolean setLanguageAndVoice(String language, String variant) {
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
