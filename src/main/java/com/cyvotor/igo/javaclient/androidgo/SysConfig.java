package com.cyvotor.igo.javaclient.androidgo;

import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.NNG;
import com.cyvotor.igo.javaclient.utils.ByteArrayOutputStreamDirect;
import com.cyvotor.program.ProgramPhases;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Lazily created singleton. getInstance is not synchronized, so concurrent first calls may create
 * two instances, each registering its own phase listener.
 */
public class SysConfig {
	private static final String logname = "SysConfig";

	private static SysConfig sSysConfig = null;

	// Set once the startup program phase has been reached
	volatile boolean isReady = false;

	/***********************************************************************************************************
	 * Access to sysconfig values<br>
	 * <br>
	 * This class offers methods for reading values from sysconfig, falling back to a default value
	 * ********************************************************************************************************/
	private SysConfig() {
		ProgramPhases.getInstance().waitForPhase(ProgramPhases.Phase.STARTUP, false, new Runnable() {
			@Override
			public void run() {
				// Synchronizes on the anonymous Runnable, not on the SysConfig instance. The
				// volatile field is what actually makes the write visible to other threads.
				synchronized (this) {
					isReady = true;
				}

				DebugLogger.D3(logname, "Startup phase reached, config can be used");
			}			
		});
	}

	/**
	 * Typed getters throw RuntimeException when called before the STARTUP phase has been reached.
	 */
	private void checkSysconfigIsReady() {
		boolean isReadyCopy;
		synchronized (this) {
			isReadyCopy = isReady;
		}

		if (!isReadyCopy) {
			throw new RuntimeException("SysConfig isn't ready yet. Startup program phase isn't reached yet");
		}
	}

	public static SysConfig getInstance() {
		if (sSysConfig == null) {
			sSysConfig = new SysConfig();
		}

		return sSysConfig;			
	}

	/**
	 * The default value is serialized and sent along, so the core can answer with a value of the
	 * same type. It must be a supported type, or nothing is sent. An IOException falls back to the
	 * default value. Note that this method itself skips the readiness check.
	 */
	public Object get(String section, String key, Object defaultValue) {
		Object result = defaultValue;

		try {
			ByteArrayOutputStreamDirect baos = new ByteArrayOutputStreamDirect();
			AndroidGoOutputStream agos = new AndroidGoOutputStream(baos);			
			agos.writeSupportedObject(defaultValue);
			agos.flush();			

			ByteArrayOutputStreamDirect.ByteArrayRegion data = baos.getBuffer();
			byte[] rep = NNG.getFromSysConfig(section, key, data.buffer, data.size);						
			agos.close();

			ByteArrayInputStream bais = new ByteArrayInputStream(rep);
			AndroidGoInputStream agis = new AndroidGoInputStream(bais);
			AndroidGoObject agObject = agis.readSupportedObject();
			agis.close();

			result = agObject.value;
		} catch (IOException e) {
		}					

		return result;
	}


	/**
	 * Gets boolean value from given path in sysconfig file if the value isn't boolean or wasn't present in sysconfig then returns default value
	 * @param section section where the target is located
	 * @param key name of the target
	 * @return the sysconfig value if it is boolean. Otherwise the default value
	 */
	public boolean getBool(String section, String key) {
		return getBool(section, key, false);
	}

	/**
	 * Gets boolean value from given path in sysconfig file if the value isn't boolean or wasn't present in sysconfig then returns default value
	 * @param section section where the target is located
	 * @param key name of the target
	 * @param defaultValue default value returned if given sysconfig target isn't boolean or isn't present in sysconfig
	 * @return the sysconfig value if it is boolean. Otherwise defined default value
	 */
	public boolean getBool(String section, String key, boolean defaultValue) {
		checkSysconfigIsReady();

		Object result = get(section, key, defaultValue);

		// A reply of a different type, for example an int where a bool was asked for, falls back
		// to the default value and is logged.
		if (result instanceof Boolean) {
			defaultValue = (Boolean)result;
		}
		else {
			DebugLogger.D2(logname, String.format("getBool(%s, %s) return value isn't boolean. Returning default value", section, key));
		}

		return defaultValue; 
	}

	/**
	 * Gets integer value from given path in sysconfig file. If the value isn't integer or wasn't present in sysconfig then returns default value
	 * @param section section where the target is located
	 * @param key name of the target
	 * @return the sysconfig value if it is int. Otherwise the default value
	 */
	public int getInt(String section, String key) {
		return getInt(section, key, 0);
	}

	/**
	 * Gets integer value from given path in sysconfig file. If the value isn't integer or wasn't present in sysconfig then returns default value
	 * @param section section where the target is located
	 * @param key name of the target
	 * @param defaultValue default value returned if given sysconfig target isn't int or isn't present in sysconfig
	 * @return the sysconfig value if it is int. Otherwise defined default value
	 */
	public int getInt(String section, String key, int defaultValue) {
		checkSysconfigIsReady();

		Object result = get(section, key, defaultValue);

		if (result instanceof Integer) {
			defaultValue = (Integer)result;
		}
		else {
			DebugLogger.D2(logname, String.format("getInt(%s, %s) return value isn't int. Returning default value", section, key));
		}

		return defaultValue; 
	}

	/**
	 * Gets string value from given path in sysconfig file. If the value isn't string or wasn't present in sysconfig then returns default value
	 * @param section section where the target is located
	 * @param key name of the target
	 * @return the sysconfig value if it is string. Otherwise the default value
	 */	
	public String getString(String section, String key) {
		return getString(section, key, "");
	}

	/**
	 * Gets string value from given path in sysconfig file. If the value isn't string or wasn't present in sysconfig then returns default value
	 * @param section section where the target is located
	 * @param key name of the target
	 * @param defaultValue default value returned if given sysconfig target isn't string or isn't present in sysconfig
	 * @return the sysconfig value if it is string. Otherwise defined default value
	 */
	public String getString(String section, String key, String defaultValue) {
		checkSysconfigIsReady();

		Object result = get(section, key, defaultValue);

		if (result instanceof String) {
			defaultValue = (String)result;
		}
		else {
			DebugLogger.D2(logname, String.format("getString(%s, %s) return value isn't string. Returning default value", section, key));
		}

		return defaultValue;
	}		
}
