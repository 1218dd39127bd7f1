/*
 * Reports phone call state changes to ResumeHandler as strings. On each phone-state broadcast,
 * onReceive takes the state from the intent's EXTRA_STATE and polls TelephonyManager only when the
 * intent has no extras. register and unregister add and remove this shared instance at most once
 * each, guarded by a static flag.
 */
package com.cyvotor.igo.javaclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.cyvotor.igo.javaclient.receiver.IReceiver;

public class PhoneIntentReceiver extends BroadcastReceiver implements IReceiver {

    private final static String logname = PhoneIntentReceiver.class.getSimpleName();
    /**
     * One filter object, shared by every registration.
     */
    private static final IntentFilter intentfilter = new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED);

    public static final PhoneIntentReceiver instance = new PhoneIntentReceiver();

    private static boolean registered = false;

    public static String getState() {
        TelephonyManager tm = (TelephonyManager) Application.anApplication
                .getSystemService(Context.TELEPHONY_SERVICE);
        // Stays IDLE when there is no TelephonyManager or the call state is neither ringing nor
        // off-hook.
        String state = "IDLE";
        if (tm == null) {
            DebugLogger.D2(logname, "There is no TelephonyManager", null);
        } else {
            switch (tm.getCallState()) {
                case TelephonyManager.CALL_STATE_RINGING:
                    state = "RINGING";
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    state = "OFFHOOK";
                    break;
            }
        }
        return state;
    }

    private String getState(Intent intent) {
        // null means the intent has no extras, which makes onReceive poll instead; extras without
        // EXTRA_STATE give the string "null", which is passed on as is.
        String ret = null;
        Bundle extras = intent.getExtras();
        if (extras != null) {
            String strState = extras.getString(TelephonyManager.EXTRA_STATE);
            ret = strState == null ? "null" : strState;
        }
        return ret;
    }

    public static void processState(String state) {
        ResumeHandler.INSTANCE.setPhoneState(state);
    }

    public void onReceive(Context context, Intent intent) {
        DebugLogger.D5(logname, "onReceive: " + intent);
        String state = getState(intent);
        processState(state == null ? getState() : state);
    }

    public synchronized void register() {
        if (!registered) {
            Application.anApplication.registerReceiver(this, intentfilter);
            registered = true;
        }
    }

    public synchronized void unregister() {
        if (registered) {
            Application.anApplication.unregisterReceiver(this);
            registered = false;
        }
    }
}
