/*
 * Forwards media mount and eject broadcasts to the navigation core through AndroidGo.callIgo. When
 * the changed volume holds Config.sdcardDir an sdcard event is sent, otherwise a removable storage
 * event that also carries the path; both carry whether the media went away. register() and
 * unregister() attach and detach the shared instance.
 */
package com.cyvotor.igo.javaclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.cyvotor.igo.javaclient.androidgo.AndroidGo;
import com.cyvotor.igo.javaclient.receiver.IReceiver;

// the AndroidOSEventsBridge class is used through a shared instance, and will only register to
// android events when we want to.
public class AndroidOSEventsBridge extends BroadcastReceiver implements IReceiver {
    private static final String logname = "AndroidOSEventsBridge";

    /**
     * Callers use this one instance so that unregister() detaches the same object that register()
     * attached.
     */
    public static AndroidOSEventsBridge instance = new AndroidOSEventsBridge();

    private void externalMemoryChangedEvent(Intent intent) {
        // Without an activity the event is dropped after logging.
        if (Application.getIgoActivity() == null) {
            DebugLogger.D1(logname, "MainActivity is null!", null);
        } else {
            String changedPath = intent.getData().getEncodedPath();
            // If the changed storage contains the sdcard root folder, send our special event.
            // otherwise, send normal event.
            DebugLogger.D5(logname, "File is = "+changedPath+" sdCardDir is = "+Config.sdcardDir.toString());
            // The added "/" keeps the match on a folder boundary: changed path "/mnt/sdcard"
            // matches "/mnt/sdcard/igo" but not "/mnt/sdcard2/igo", and a sdcardDir exactly equal
            // to the changed path does not match.
            boolean sdcardChanged  = Config.sdcardDir.startsWith(changedPath + "/");
            // Only mount and eject reach here, so removal is true for eject and false for mount.
            boolean removed = !intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED);
            DebugLogger.D3(logname, "Sending "+(sdcardChanged?"SDCARD_CHANGED_EVENT":"REMOVABLE_STORAGE_DEVICE_EVENT")+" with removal = "+removed+" path =\"" + changedPath + "\"");
            AndroidGo androidgo = AndroidGo.getInstance();
            if (sdcardChanged) {
                androidgo.callIgo("os.event.sdcard_changed", null, removed);
            } else {
                androidgo.callIgo("os.event.removable_storage_device_changed", null, removed, changedPath);
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        DebugLogger.D5(logname, "Received event: IntentContent is: "+intent.toString());
        String action = intent.getAction();
        // Any other action is only logged and causes no call into the core.
        if (action.equals(Intent.ACTION_MEDIA_EJECT) ||
                action.equals(Intent.ACTION_MEDIA_MOUNTED)){
            // external memory media changed
            externalMemoryChangedEvent(intent);
        } else {
            DebugLogger.D2(logname, "Got wrong intent. Please implement it. Action = "+action);
        }
    }

    // register to the android events
    @Override
    public void register() {
        DebugLogger.D3(logname, "Registering!");
        IntentFilter intentFilter= new IntentFilter();
        intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        // Media broadcasts carry a file: URI, and a filter without this scheme would not match
        // them.
        intentFilter.addDataScheme("file");
        Application.anApplication.registerReceiver(this, intentFilter);
    }

    // unregister to the android events
    @Override
    public void unregister() {
        // Has no registration check, so it must follow a successful register(); Android rejects
        // unregistering a receiver that is not registered.
        Application.anApplication.unregisterReceiver(this);
    }
}
