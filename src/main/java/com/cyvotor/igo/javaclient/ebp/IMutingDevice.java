package com.cyvotor.igo.javaclient.ebp;

/**
 * Interface for device mute. Can be implemented differently for different systems.
 */
public interface IMutingDevice {
    /**
     * Status codes passed to Application.setMuted; MUTE_FAILED is reported when the mute request
     * is refused, as when audio focus is not granted.
     */
    static final int MUTED = 0;
    static final int UNMUTED = 1;
    static final int MUTE_FAILED = 2;

	/**
	 * Requests the mute
	 * @param type the audio focus type
	 * @param speakerOut prefer to play from built in speaker
	 * @param btCall prefer to play in call mode (e.g. phone bluetooth headset)
	 */
	void Mute(int type, int speakerOut, int btCall);
	
	/**
	 * Called instead of "destructor"
	 */
	void Close();
	
	/**
	 * Ends the mute
	 */
	void Unmute();
}
