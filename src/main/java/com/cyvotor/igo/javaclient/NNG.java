package com.cyvotor.igo.javaclient;

import android.location.Location;

import com.cyvotor.igo.javaclient.androidgo.AndroidGo;
import com.cyvotor.igo.javaclient.androidgo.Batch;
import com.cyvotor.igo.javaclient.androidgo.IgoModel;

/**
 * JNI bridge to the native engine, the library Config.libName. The engine reports back through
 * ServerRunner.EngineStatus, AndroidGo's functors and the static callbacks of the Java classes.
 */
public final class NNG {
	private static final String logname = "NNG";

	/**
	 * Start parameters read by StartEngine: [0] forced rebuild, [1] cache size, [2] start timeout,
	 * [4..7] the two screen sizes.
	 */
	public static int[] intParams = new int[8];

	/** Set while the Java side copies the map buffer to the screen. */
	public static volatile boolean javaPainting = false;

	/**
	 * Result of GetBlockDeviceMajMin for a block device.
	 */
	public static class MajMinNumbers {
		public boolean valid;
		public int major;
		public int minor;
	}

	/** Loads the native library once; the engine can be used after this. */
	public static synchronized void reInit() {
		// Synchronized with a process-wide flag, so two threads cannot both load the library.
		if (!Application.NNG_FullyLoaded) {
			DebugLogger.D3(logname, "loading " + Config.libName);
			System.loadLibrary(Config.libName);
			// Set only after loadLibrary returns; if loading throws, the flag stays false and the
			// next call tries again.
			Application.NNG_FullyLoaded = true;
		}
	}

	// engine life cycle
	public static native boolean StartEngine();
	/**
	 * Like StartEngine, every native here binds by class, package and signature to a symbol in
	 * Config.libName. Renaming, moving or retyping one gives UnsatisfiedLinkError at its first
	 * call.
	 */
	public static native void StopEngine();
	public static native void Suspend();
	public static native void Resume();
	public static native void SetIntroEnded(boolean ended);
	public static native boolean IsIntroEnded();
	public static native void SetDeviceId(String deviceId);
	public static native void OrientationChanged(int orientation);
	public static native void SendTimeChangedEvent();
	public static native void setWaitInfinitely(boolean infinitely);
	public static native void SetJavaFreeMemory(int bytes);
	public static native void garbageCollect(int bytes, boolean force);
	public static native boolean isOnTheRoad();

	// input and GPS
	public static native void KeyDown(int keyCode);
	public static native void KeyUp(int keyCode);
	public static native void SendTouch(int id, int action, int x, int y, long time);
	public static native void onLocationChanged(Location location);
	public static native void onNmeaReceived(long timestamp, String sentence);
	public static native void onSatellitesChanged();
	public static native void GpsConnect(boolean connected);
	public static native void GpsLost();
	public static native void GpsDenied();
	public static native void GpsEnabled();

	// audio
	public static native void OnAudioFocusLoss();
	public static native void SetIsMuted(int isMuted, int isTTSMuted);
	public static native void TTS_Finished(int id);
	public static native void Sound_Finished(boolean played, int bufferId, int controlCount, int[] controlIds);

	// files, devices and buffers
	public static native boolean RecreateSoftlink(String target, String link);
	public static native MajMinNumbers GetBlockDeviceMajMin(String device);
	public static native void putHttpBuffer(int handle, byte[] content, int length);
	public static native void setBuffer888(int[] buffer);
	public static native void callFunctor(int functor);

	// script bridge
	public static native boolean callIgo(String name, AndroidGo.IActionSucceeded callback, byte[] args, int size,
			Batch batch, boolean isUiScript, boolean synchronous);
	public static native byte[] queryModelValue(IgoModel<?> model, String path, byte type);
	public static native void setModelValue(IgoModel<?> model, String path, byte[] value, int size);
	public static native byte[] getFromSysConfig(String section, String key, byte[] taggedDefault, int size);

	// SLAPI messages of client apps
	public static native void sendSimpleSLAPIMessage2iGO(int clientId, int what, int arg1, int arg2);
	public static native void sendComplexSLAPIMessage2iGO(int clientId, int what, int arg1, int arg2, int arg3,
			float latitude, float longitude, String text1, String text2);
	public static native void sendBytesSLAPIMessage2iGO(int clientId, int what, byte[] bytes, int length);
}
