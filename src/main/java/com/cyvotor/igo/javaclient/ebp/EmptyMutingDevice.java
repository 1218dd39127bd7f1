package com.cyvotor.igo.javaclient.ebp;

import com.cyvotor.igo.javaclient.Application;

public class EmptyMutingDevice implements IMutingDevice{
	
	/**
	 * Does nothing
	 */
	public void Close() {
	}
	
	/**
	 * Marks the state as muted
	 */
	@Override
	public void Mute(int type, int speakerOut, int btCall){
	    // The type is passed through so the application can record which focus kind was requested.
	    Application.setMuted(MUTED,type);
	}
	
	/**
	 * Marks the state as unmuted
	 */
	@Override
	public void Unmute() {
        // UNMUTED is reported with type 0, independent of the type given to Mute.
        Application.setMuted(UNMUTED,0);
	}
}
