/*
 * Contract for a text-to-speech engine: create and destroy bracket its life, say and stop control
 * speech, and the remaining methods set the voice and forward activity results.
 */
package com.cyvotor.igo.javaclient.tts;

import android.content.Intent;

public interface TTSSpeaker {

    void create();
    void destroy();
    void stop();

    /** Speak some text.  when finished, call NNG.TTS_Finished(myId). */
    void say(int myId, String text);

    void setSpeed(int speed);
    void setSampleRate(int sampleRate);
    boolean testLanguageAndVoice(String language, String variant);
    boolean setLanguageAndVoice(String language, String variant);

    void onActivityResult(int requestCode, int resultCode, Intent data);

}
