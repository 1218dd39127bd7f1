/*
 * Reports battery changes to the navigation core as a charge percentage, a charging flag and a
 * plugged-in flag through AndroidGo.callIgo. A single shared instance registers for the battery
 * broadcast, and a static flag keeps register() and unregister() from acting twice.
 */
package com.cyvotor.igo.javaclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.cyvotor.igo.javaclient.androidgo.AndroidGo;
import com.cyvotor.igo.javaclient.receiver.IReceiver;

// the BatteryStatusReceiver class is used through a shared instance, and will only register to
// android events when we want to.
public class BatteryStatusReceiver extends BroadcastReceiver implements IReceiver {
    private static final String logname = "BatteryStatusReceiver";

    public static final BatteryStatusReceiver INSTANCE = new BatteryStatusReceiver();
    /**
     * Guards both directions, so repeated register() calls add no second registration and
     * unregister() before register() does nothing.
     */
    private static boolean registered = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        DebugLogger.D4(logname, intent.getAction());
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
        // A full battery counts as charging as well.
        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
        int chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        boolean usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
        boolean acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;
        // Integer division truncates: level 45 of scale 100 gives 45, level 2 of scale 3 gives 66.
        int percent = (intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) * 100) / intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // The third value is true only for USB or AC power.
        AndroidGo.getInstance().callIgo("android.battery_status_changed", null, Integer.valueOf(percent), Boolean.valueOf(isCharging), Boolean.valueOf(usbCharge || acCharge));
    }

    // register to the android events
    @Override
    public void register() {
        if (! registered) {
            // The battery broadcast is sticky, so the current state is delivered soon after
            // registering, without waiting for the next change.
            Application.anApplication.registerReceiver(this, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            registered = true;

        }
    }

    // unregister from the android events
    @Override
    public void unregister() {
        if (registered) {
            Application.anApplication.unregisterReceiver(this);
            registered = false;
        }
    }
}
