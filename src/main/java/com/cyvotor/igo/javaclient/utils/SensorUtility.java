/*
 * Registers listeners for the default accelerometer and magnetic-field sensors, which only log
 * each reading, and unregisters them again. startSensors fetches the SensorManager from the
 * application context and registers each sensor not yet registered. stopSensors unregisters those
 * and drops the manager, so the next start fetches it anew. Both methods are synchronized on the
 * instance, and the registered flags keep repeated calls from registering a listener twice.
 */
package com.cyvotor.igo.javaclient.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.DebugLogger;

public class SensorUtility {
	private static final String logname = "SensorUtility";
	// These attributes allow for multiple instances of the engines without
	// disturbing each other
	private SensorManager sensorManager = null;
	private boolean accelerometerListener_registered = false;
	private SensorEventListener accelerometerListener = null;

	private boolean compassListener_registered = false;
	private SensorEventListener compassListener = null;

	synchronized public void startSensors() {
		DebugLogger.D5(logname, "startSensors");
		if (sensorManager == null) {
			sensorManager = (SensorManager) Application.anApplication
					.getSystemService(Context.SENSOR_SERVICE);
		}
		if (sensorManager != null) {

			// A device without the sensor leaves the flag false, so a later startSensors tries
			// again.
			if (!accelerometerListener_registered) {
				// Listener objects are created once and reused across stop and start cycles.
				if (accelerometerListener == null) {
					accelerometerListener = new AccelerometerListener();
				}
				Sensor accelerometer = sensorManager
						.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
				if (accelerometer != null) {
					sensorManager.registerListener(accelerometerListener, accelerometer,
							SensorManager.SENSOR_DELAY_NORMAL);
					accelerometerListener_registered = true;
				}
			}

			if (!compassListener_registered) {
				if (compassListener == null) {
					compassListener = new CompassListener();
				}
				Sensor compass = sensorManager.getDefaultSensor(android.hardware.Sensor.TYPE_MAGNETIC_FIELD);
				if (compass != null) {
					sensorManager.registerListener(compassListener, compass,
							SensorManager.SENSOR_DELAY_NORMAL);
					compassListener_registered = true;
				}
			}
		} else {
			DebugLogger.D3(logname, "startSensors: no SENSOR_SERVICE");
		}
	}

	synchronized public void stopSensors() {
		DebugLogger.D5(logname, "stopSensors");
		// If nothing was registered, both flags are false and the manager, possibly null, is never
		// used.
		if (accelerometerListener_registered) {
			accelerometerListener_registered = false;
			sensorManager.unregisterListener(accelerometerListener);
		}
		if (compassListener_registered) {
			compassListener_registered = false;
			sensorManager.unregisterListener(compassListener);
		}
		sensorManager = null;
	}

	// Logs compass readings
	final class CompassListener implements SensorEventListener {
		static final String logname = "SensorUtility.CompassListener";

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			DebugLogger.D5(logname, "onAccuracyChanged: sensor(" + sensor + ") accuracy (" + accuracy + ")");
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			// For the magnetic-field sensor, values[0..2] are the field strengths along the
			// device's X, Y and Z axes.
			DebugLogger.D5(logname, "onSensorChanged: X: " + event.values[0] + " Y: " + event.values[1] + " Z: "
					+ event.values[2]);
		}
    }

	// Logs accelerometer readings
	final class AccelerometerListener implements SensorEventListener {
		static final String logname = "SensorUtility.AccelerometerListener";

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			DebugLogger.D5(logname,"onAccuracyChanged: sensor(" + sensor + ") accuracy (" + accuracy + ")");
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			// For the accelerometer, values[0..2] are the accelerations along the device's X, Y
			// and Z axes.
			DebugLogger.D5(logname,"onSensorChanged: X: " + event.values[0] + " Y: " + event.values[1] + " Z: "
					+ event.values[2]);
		}
	}

}
