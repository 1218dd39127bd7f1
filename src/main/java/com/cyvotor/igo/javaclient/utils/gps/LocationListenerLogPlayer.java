/*
 * Replays a file written by LocationListenerLogWriter on its own thread, feeding each record to a
 * listener and reproducing the recorded gaps in real time. The constructor starts the thread at
 * once. StopPlayer ends playback, enable mutes delivery while records keep being read, and
 * autoRepeat reopens the file after each pass.
 */
package com.cyvotor.igo.javaclient.utils.gps;

import android.location.LocationListener;
import android.os.SystemClock;

import com.cyvotor.igo.javaclient.DebugLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;

public class LocationListenerLogPlayer extends Thread {

private static final String logname="LocationListenerLogPlayer";
	
 File sourceFile;
 LocationListener listener;
 boolean autoRepeat;
 private volatile boolean doStop = false;
 private volatile boolean dropRecords = false;
	
	public LocationListenerLogPlayer (LocationListener listener, File sourceFile, boolean autoRepeat)
	{
		try {
			this.sourceFile = sourceFile;
			this.autoRepeat = autoRepeat;
			this.listener = listener;
			start();
		}
		catch(Exception e) {
			throw new Error(e);
		}
	}
	
	public void StopPlayer () {
		doStop = true;
		interrupt();
	}
	public void enable (boolean onoff) {
		dropRecords = !onoff;
	}
	public void run() {
		
		DebugLogger.D3(logname, "Starting log playback.");
		
		try {
			
			do {
				FileInputStream fis = new FileInputStream (sourceFile);
				ObjectInputStream  ois = new ObjectInputStream(fis);
				LocationListenerLogReader reader = new LocationListenerLogReader (listener, ois);
				long startTime=0, currentTime=0;
				long startTimeReal=0, currentTimeReal=0;

				while (!reader.isEOF() && !doStop) {
					startTime = currentTime;
					startTimeReal = currentTimeReal;
					currentTime = reader.readNextTimestamp();
					currentTimeReal = SystemClock.elapsedRealtime();
					long timeToSleep = 0;
					// Recorded timestamps are nanoseconds while elapsedRealtime is milliseconds,
					// hence the division, and the first record plays at once. For example, a
					// 1,500,000,000 ns gap is 1500 ms, and with 200 ms already spent the thread
					// sleeps 1300 ms.
					if (startTime != 0)
						timeToSleep = (currentTime - startTime) / 1000000 - (currentTimeReal - startTimeReal);
					

						if (timeToSleep > 0)
						{
							// Moves the real-time reference to this record's scheduled time, so
							// the next gap is measured from there rather than from when sleep
							// returns.
							currentTimeReal = startTimeReal + (currentTime - startTime) / 1000000; // not allowing drift
						}
						else {
							timeToSleep = 0;
						}
						if (timeToSleep > 2000) {
							DebugLogger.D3(logname, "Waiting before next command " + timeToSleep + " ms");
						}
						// StopPlayer interrupts this sleep, and the resulting InterruptedException
						// lands in the outer catch and ends playback.
						Thread.sleep(timeToSleep);
					reader.readNextRecord(dropRecords);
				}                			
				ois.close();

			} while (autoRepeat && !doStop);
		}
		catch (Exception e) {
			DebugLogger.D3(logname, "Exception during log playback:" + e);
		}
		
		DebugLogger.D3(logname, "Log playback finished.");
	}

}
