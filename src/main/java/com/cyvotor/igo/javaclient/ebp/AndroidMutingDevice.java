/*
 * Mutes and unmutes the music stream through the application's audio manager, then reports the new
 * state to the application, passing the requested type only when muting.
 */
package com.cyvotor.igo.javaclient.ebp;

import android.media.AudioManager;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.Config;
import com.cyvotor.igo.javaclient.DebugLogger;

/*
 *  iGo callback for device mute
 */
public class AndroidMutingDevice implements IMutingDevice{
	
	public void Close(){		
	}
	
	@Override
	public void Mute(int type, int speakerOut, int btCall) {
		DebugLogger.D3("AndroidMutingDevice", "Mute("+Config.navigation_audio_stream+")");
		// Always the music stream is muted; the configured navigation stream appears only in the
		// log text.
		Application.getAudioManager().setStreamMute(AudioManager.STREAM_MUSIC, true);
	    Application.setMuted(MUTED,type);
	}
	
	public void Unmute(){
		DebugLogger.D3("AndroidMutingDevice", "Unmute("+Config.navigation_audio_stream+")");
		Application.getAudioManager().setStreamMute(AudioManager.STREAM_MUSIC, false);
        Application.setMuted(UNMUTED,0);
	}
}
