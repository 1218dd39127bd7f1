/*
 * Tracks device connectivity and sends it to iGo as a bitmask through AndroidGo.callIgo with
 * "android.network.set_status". register subscribes to connectivity broadcasts, sends the current
 * status at once, and exposes requestCurrentStatus and getCurrentStatus as named functors. Each
 * later broadcast recomputes the status and sends it again. The static registered flag changes
 * only in the synchronized register and unregister, so a repeated call does nothing.
 */
package com.cyvotor.igo.javaclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cyvotor.igo.javaclient.androidgo.AndroidGo;
import com.cyvotor.igo.javaclient.receiver.IReceiver;

public class NetworkStatusReceiver extends BroadcastReceiver implements IReceiver {

  private final static String logname = NetworkStatusReceiver.class.getSimpleName();

  /**
   * register and unregister both pass this object, so callers must use the same instance for both.
   */
  public static final NetworkStatusReceiver instance = new NetworkStatusReceiver();

  private static final int CONNECTION_TYPE_NONE = 0x0;
  private static final int CONNECTION_TYPE_CARRIER = 0x1;
  private static final int CONNECTION_TYPE_WIFI = 0x2;

  private static boolean registered = false;

  private int getCurrentStatusImpl(Context context) {
    // returns a bitmask of available connection types
    int ret = CONNECTION_TYPE_NONE;
    ConnectivityManager conmgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo ni = conmgr.getActiveNetworkInfo();
    if (ni == null) {
      DebugLogger.D3(logname, "getCurrentStatus: No active network");
    }
    else {
      DebugLogger.D3(logname, "getCurrentStatus, status="+ni.getState()+" type="+ni.getTypeName());
      // Only a fully CONNECTED network counts; connecting or suspended states give 0.
      if (ni.getState() == NetworkInfo.State.CONNECTED) {
        // Only the single active network is checked, so the result is 0, 1 (carrier) or 2 (Wi-Fi
        // class), never both bits; types not listed here, such as VPN, give 0.
        switch (ni.getType()) {
        case ConnectivityManager.TYPE_WIMAX:
        case ConnectivityManager.TYPE_ETHERNET:
        case ConnectivityManager.TYPE_WIFI:    ret |= CONNECTION_TYPE_WIFI; break;

            
        case ConnectivityManager.TYPE_BLUETOOTH:
        case ConnectivityManager.TYPE_MOBILE: 
          ret |= CONNECTION_TYPE_CARRIER; break;   
        }
      }
    }
    return ret;
  }
  public int getCurrentStatus() {
    // Uses the application context, whereas onReceive uses the context the broadcast supplies.
    return getCurrentStatusImpl(Application.anApplication);  
  }
  @Override
  public void onReceive(Context context, Intent intent) {
    int status = getCurrentStatusImpl(context);
    DebugLogger.D3(logname,"network status changed: "+status);
    AndroidGo.getInstance().callIgo("android.network.set_status", null, status);
  }
  public synchronized void register() {
    if (!registered) {
      Application.anApplication.registerReceiver(this, 
        new IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
      registered = true;
      // Sends the current value right after registering, so iGo has a status before any broadcast
      // arrives.
      requestCurrentStatus();
      
      AndroidGo androidgo = AndroidGo.getInstance();
      // The other side can then call these methods by name to poll the status.
      androidgo.registerFunctor("android.network.requestCurrentStatus", this, "requestCurrentStatus");
      androidgo.registerFunctor("android.network.getCurrentStatus", this, "getCurrentStatus");
    }
  }
  /**
   * Called when either:
   *   -the daemon requests a refresh or
   *   -after register()
   */
  public void requestCurrentStatus() {
    DebugLogger.D4(logname,"requestCurrentStatus");
    int status = getCurrentStatus();  
    AndroidGo.getInstance().callIgo("android.network.set_status", null, status);
  }
  public synchronized void unregister() {
    if (registered) {
      Application.anApplication.unregisterReceiver(this);
      registered = false;
    }
  }
}
