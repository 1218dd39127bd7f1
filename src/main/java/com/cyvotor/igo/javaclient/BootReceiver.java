package com.cyvotor.igo.javaclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

public class BootReceiver extends BroadcastReceiver {
    private static final String logname = "BootReceiver";

    /**
     * Receiver for ACTION_BOOT_COMPLETED broadcasts.
     *
     * If the 'start_on_boot' option is set in sys.txt, this receiver will
     * start the main service on boot.
     *
     * If the SD Card is not accessible, it will wait for it asynchronously
     * before starting the server.
     *
     * Once this is done, the service will be unbound again.
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        DebugLogger.D5(logname, "onReceive");

        // Recorded on every boot, whether or not start_on_boot is set.
        Application.setBootTime(SystemClock.elapsedRealtime());

        // start service if "start_on_boot" is true (In that case CyvoTor is meant to start on
        // every boot)
        if (Config.getBool("android", "start_on_boot", Config.def_start_on_boot)) {
            final ServiceRunner serviceRunner = new ServiceRunner(Application.anApplication);
            serviceRunner.startMainService();

            // The work runs on its own thread because it may sleep for the whole
            // wait_for_sdcard_on_boot delay. onReceive runs on the main thread and must return
            // quickly.
            Thread procThread=new Thread("BootReceiver") {
                public void run() {
                    try {
                        // make sure config is entirely read
                        Config.reload(Config.RELOAD_AT_BOOT_RECEIVE);

                        final boolean sdcardReady = Application.checkForSDCard(false);
                        if (!sdcardReady) {
                            // Give the sdcard a second inspection after some additional time
                            // (30 seconds by default).
                            try {
                                // Waits once, for 30000 ms by default. There is no further retry
                                // after this.
                                Thread.sleep(Config.getInt("android", "wait_for_sdcard_on_boot", 30 * 1000));
                            } catch (InterruptedException e) {
                                //just retry.
                            }
                        }

                        // Re-initialised before the second check. If the card is still missing,
                        // the server is not started.
                        Application.reInit(); // needed in order to start server
                        if (!Application.checkForSDCard(false)) {
                            return;
                        }
                        ServerRunner.startServerAfterMediaScan(true);
                    } finally {
                        // Unbinds whether the server started, the card check failed, or an
                        // exception was thrown.
                        serviceRunner.unbindMainService(false);
                    }

                }
            };
            procThread.start();
        } else {
            DebugLogger.D3(logname, "start_on_boot is disabled in sys.txt");
        }

        DebugLogger.D5(logname, "onReceive completed");
    }
}
