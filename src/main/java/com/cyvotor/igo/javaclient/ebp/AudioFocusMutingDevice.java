/*
 * Mutes by taking audio focus for the configured navigation stream and, when Bluetooth permission
 * is held and no wired headset is plugged in, temporarily reroutes output to the speakerphone or a
 * Bluetooth SCO call link. Construction registers a SCO state receiver and asks the Bluetooth
 * adapter for headset and A2DP profile proxies. The proxy callbacks store those profiles and
 * report each connection change through AndroidGo.callIgo. Mute and Unmute share the routing flags
 * and the saved audio settings, so Unmute puts the mode and speakerphone back before focus is
 * abandoned. Focus losses are forwarded to NNG, and Close undoes the receiver and proxy
 * registrations.
 */
package com.cyvotor.igo.javaclient.ebp;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.Config;
import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.NNG;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;

public class AudioFocusMutingDevice implements IMutingDevice, AudioManager.OnAudioFocusChangeListener {

    private static final String logname = "AudioFocusMutingDevice";

    /**
     * Set once in the constructor and never rechecked; when false, Mute never changes routing and
     * Unmute skips restoring it.
     */
    private boolean mHasBluetoothPermissions = false;

    /**
     * Non-null only between the proxy's connect and disconnect callbacks; its presence alone
     * counts as connected in isBluetoothHeadsetConnected and Close.
     */
    private BluetoothHeadset mBluetoothHeadset = null;
    private BluetoothA2dp mBluetoothA2dp = null;
    /**
     * These flags make each forced routing apply and revert once, so repeated Mute or Unmute calls
     * are no-ops for routing.
     */
    private boolean mIsForceSpeakerOutSet = false;
    private boolean mIsForceCallModeSet = false;
    /**
     * Audio mode and speakerphone state captured just before speaker output is forced, restored
     * when it is released.
     */
    private int mLastAudioMode;
    private boolean mLastSpeakerPhoneOn;

    private AndroidGo mAndroidGo;

    private BluetoothAdapter mBluetoothAdapter = null;

    public AudioFocusMutingDevice(){

        mAndroidGo = AndroidGo.getInstance();

        // The SCO state receiver is registered here and unregistered in Close.
        Application.anApplication.registerReceiver(mScoAudioStateChangedReceiver, new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));

        // The listener used here and the receiver registered above already exist, because field
        // initializers run before the constructor body.
        initBluetooth();
    }

    /**
     * getProfileProxy reports through these callbacks asynchronously, so the profile fields may be
     * filled only after the constructor has returned.
     */
    private class BluetoothListener implements BluetoothProfile.ServiceListener {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            DebugLogger.D3(logname, "BluetoothListener.onServiceConnected profile: " + profile);
            if (BluetoothProfile.HEADSET == profile) {
                mBluetoothHeadset = (BluetoothHeadset) proxy;
                // Reports the headset profile as available with true; the disconnect path sends
                // false through the same call.
                mAndroidGo.callIgo( "sound.bluetooth_headset.set_connection_state", null, true);
            } else if (BluetoothProfile.A2DP == profile) {
                mBluetoothA2dp = (BluetoothA2dp) proxy;
                mAndroidGo.callIgo( "sound.bluetooth_a2dp.set_connection_state", null, true);
            } else {
                // initBluetooth requests only HEADSET and A2DP, so any other profile is just
                // logged.
                DebugLogger.D2(logname, "Unknown bluetooth profile: " + profile);
            }
        }

        @Override
        public void onServiceDisconnected(int profile) {
            DebugLogger.D3(logname, "BluetoothListener.onServiceDisconnected profile: " + profile);
            if (BluetoothProfile.HEADSET == profile) {
                mBluetoothHeadset = null;
                mAndroidGo.callIgo( "sound.bluetooth_headset.set_connection_state", null, false);
            } else if (BluetoothProfile.A2DP == profile) {
                mBluetoothA2dp = null;
                mAndroidGo.callIgo( "sound.bluetooth_a2dp.set_connection_state", null, false);
            } else {
                DebugLogger.D2(logname, "Unknown bluetooth profile: " + profile);
            }
        }
    }

    BluetoothListener mBluetoothListener = new BluetoothListener();

    private void checkBluetoothPermissions(Context context) {
        // checkCallingOrSelfPermission also covers this process's own grant; only the BLUETOOTH
        // permission decides the cached flag.
        int permission = context.checkCallingOrSelfPermission(android.Manifest.permission.BLUETOOTH);
        mHasBluetoothPermissions = (permission == PackageManager.PERMISSION_GRANTED);
    }

    private void initBluetooth() {
        Context context = Application.anApplication.getApplicationContext();
        checkBluetoothPermissions(context);

        if (mHasBluetoothPermissions) {
            // With no adapter, no proxies are requested and both profile fields stay null, so Mute
            // never forces routing.
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBluetoothAdapter == null) {
                DebugLogger.D2(logname, "BluetoothAdapter.getDefaultAdapter() returned null");
            } else {
                // A false return means the request could not be started; success arrives later
                // through mBluetoothListener.
                boolean b = mBluetoothAdapter.getProfileProxy(context, mBluetoothListener, BluetoothProfile.HEADSET);
                if (!b) {
                    DebugLogger.D2(logname, "Failed to get bluetooth headset profile proxy");
                }
                b = mBluetoothAdapter.getProfileProxy(context, mBluetoothListener, BluetoothProfile.A2DP);
                if (!b) {
                    DebugLogger.D2(logname, "Failed to get bluetooth a2dp profile proxy");
                }
            }

        } else {
            DebugLogger.D2(logname, "Insufficient bluetooth permission, unable to use bluetooth audio routing settings.");
        }
    }

    /**
     * True once the A2DP proxy is bound, not necessarily while audio is streaming; Mute
     * additionally checks isBluetoothA2dpOn.
     */
    private boolean isBluetoothA2dpConnected() {
        return (mBluetoothA2dp != null);
    }

    private boolean isBluetoothHeadsetConnected() {
        return (mBluetoothHeadset != null);
    }

    private void onAudioFocusLoss() {
        NNG.OnAudioFocusLoss();
    }

    private void setForceCallMode(boolean enable) {
        AudioManager audioManager = Application.getAudioManager();
        if (enable) {
            if (!mIsForceCallModeSet) {
                audioManager.setMode(AudioManager.MODE_IN_CALL);
                audioManager.startBluetoothSco(); // TODO: is this required when in call mode enabled / bluetooth sco connected?
                audioManager.setBluetoothScoOn(true);
                mIsForceCallModeSet = true;
            }
        } else {
            if (mIsForceCallModeSet) {
                // The disable path undoes the enable steps in reverse: SCO is stopped and switched
                // off before the mode returns to MODE_NORMAL.
                audioManager.stopBluetoothSco();
                audioManager.setBluetoothScoOn(false);
                audioManager.setMode(AudioManager.MODE_NORMAL);
                mIsForceCallModeSet = false;
            }
        }
    }

    private void setForceSpeakerOut(boolean enable) {
        AudioManager audioManager = Application.getAudioManager();
        if (enable) {
            if (!mIsForceSpeakerOutSet) {
                // These values are saved only on the first enable, so a repeated enable cannot
                // store the forced MODE_IN_COMMUNICATION as the mode to restore.
                mLastAudioMode = audioManager.getMode();
                mLastSpeakerPhoneOn = audioManager.isSpeakerphoneOn();

                audioManager.setSpeakerphoneOn(true);
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

                mIsForceSpeakerOutSet = true;
            }
        } else {
            if (mIsForceSpeakerOutSet) {
                // Returns to the mode saved before forcing, which is not necessarily MODE_NORMAL.
                audioManager.setMode(mLastAudioMode); // TODO: should set to normal mode?
                audioManager.setSpeakerphoneOn(mLastSpeakerPhoneOn);
                mIsForceSpeakerOutSet = false;
            }
        }
    }

    /**
     * Meant to run once per instance, because Android throws if the same receiver is unregistered
     * twice.
     */
    public void Close() {
        Application.anApplication.unregisterReceiver(mScoAudioStateChangedReceiver);
        // A non-null proxy implies the adapter was non-null when it was requested, so
        // mBluetoothAdapter is set here.
        if (isBluetoothHeadsetConnected()) {
            mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mBluetoothHeadset);
        }
        if (isBluetoothA2dpConnected()) {
            mBluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, mBluetoothA2dp);
        }
    }

    /**
     * Requests audio focus for the navigation output stream and applies the preferred bluetooth audio routing.
     * See corresponding documentation in parent component
     */
    @Override
    public void Mute(int type, int speakerOut, int btCall) {
        int stream = Config.navigation_audio_stream;
        DebugLogger.D3(logname, "Mute(" + type + "," + speakerOut + "," + btCall +") audio stream " + stream +
                ", IsForceCallModeSet: " + mIsForceCallModeSet +
                ", IsForceSpeakerOutSet: " + mIsForceSpeakerOutSet);

        AudioManager audioManager = Application.getAudioManager();

        // type is passed as the focus duration hint, for example AUDIOFOCUS_GAIN_TRANSIENT, and
        // any result other than AUDIOFOCUS_REQUEST_GRANTED counts as failure.
        boolean result = (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.requestAudioFocus(this, stream, type));

        DebugLogger.D4(logname, "Requested focus; stream='" + String.valueOf(stream) + "', success='" + (result ? "yes" : "no") + "'");

        // Routing changes only after focus is granted, so a failed request leaves the mode and
        // speakerphone untouched.
        if (result) {
            if (mHasBluetoothPermissions) {
                if (!audioManager.isWiredHeadsetOn()) { // apply bt settings only if user is NOT using wired headset
                    // speakerOut takes precedence. With speakerOut=1 and btCall=1 only the speaker
                    // branch runs, and if A2DP is off nothing is forced even when a headset is
                    // connected.
                    boolean isSpeakerOut = (speakerOut != 0); // route to speakerphone
                    boolean isCall = (btCall != 0); // route to bluetooth headset

                    if (isSpeakerOut) {
                        if (isBluetoothA2dpConnected()) { // bluetooth A2DP audio device has been detected
                            if (audioManager.isBluetoothA2dpOn()) {
                                // TODO: check if using bluetooth route this is a good thing
                                setForceSpeakerOut(true);
                            }
                        }
                    } else if (isCall) {
                        if (isBluetoothHeadsetConnected()) {
                            // Call mode is forced only when the platform reports SCO usable
                            // outside a call.
                            if (audioManager.isBluetoothScoAvailableOffCall()) {
                                // TODO: check if this is the correct mode to use
                                setForceCallMode(true);
                            }
                        }
                    }
                }
            }
        }

        // Reports MUTED (0) if focus was granted and MUTE_FAILED (2) otherwise, together with the
        // type; whether routing was forced does not affect this value.
        int focusState = (result ? MUTED : MUTE_FAILED);
        Application.setMuted(focusState, type);
    }

    /**
     * Reverts the audio routing to the normal state and abandons audio focus
     */
    @Override
    public void Unmute() {
        DebugLogger.D3(logname, "Unmute() streamID: " + Config.navigation_audio_stream +
                ", IsForceCallModeSet: " + mIsForceCallModeSet +
                ", IsForceSpeakerOutSet: " + mIsForceSpeakerOutSet);

        AudioManager audioManager = Application.getAudioManager();

        if (mHasBluetoothPermissions) {
            // Call mode is cleared first. If successive Mutes forced both routings, the mode saved
            // by setForceSpeakerOut is the one left in effect.
            setForceCallMode(false);
            setForceSpeakerOut(false);
        }

        // Focus is abandoned only after routing is restored, and UNMUTED is reported whether or
        // not the earlier request succeeded.
        audioManager.abandonAudioFocus(this);
        Application.setMuted(UNMUTED, 0);
    }

    /**
     * Called when audio focus changes
     *
     * @param focusChange the type of focus change which occurred
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                DebugLogger.D3(logname, "audio focus gained");
                break;
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                DebugLogger.D3(logname, "transient audio focus gained");
                break;
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE:
                DebugLogger.D3(logname, "transient exclusive audio focus gained");
                break;
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                DebugLogger.D3(logname, "transient audio focus gained, may duck");
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                DebugLogger.D3(logname, "transient audio focus loss, can duck");
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                DebugLogger.D3(logname, "transient audio focus loss");
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                DebugLogger.D3(logname, "audio focus loss");
                break;
            default:
                DebugLogger.D4(logname, "unknown audio focus notify; type='" + String.valueOf(focusChange) + "'");
        }
        // AudioManager's loss constants are negative and its gain constants positive. Every loss,
        // including transient and duckable ones, therefore reaches NNG, while gains are only
        // logged.
        if (focusChange < 0) {
            this.onAudioFocusLoss();
        }
    }

    /**
     * This same instance is registered in the constructor and must be the one passed to
     * unregisterReceiver in Close.
     */
    ScoAudioStateChangedReceiver mScoAudioStateChangedReceiver = new ScoAudioStateChangedReceiver();

    private final class ScoAudioStateChangedReceiver extends BroadcastReceiver {
        /**
         * -1 means no update yet and is also the fallback when a broadcast lacks the extra; the
         * states are recorded and logged, and getState returns the latest.
         */
        int prevState = -1;
        int currState = -1;
        boolean ScoPlaybackWaiting = false;

        public int getState() {
            return currState;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The registered filter holds only this action, so this check guards against any other
            // intent reaching the receiver.
            if (action.equals(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)) {
                prevState = intent.getIntExtra(
                        AudioManager.EXTRA_SCO_AUDIO_PREVIOUS_STATE, -1);
                currState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE,
                        -1);
                DebugLogger.D3(logname, "Sco State Updated. Previous: " + scoAudioStateToString(prevState)
                        + " Current: " + scoAudioStateToString(currState));
            }
        }

        public void resetScoplaybackWait() {
            ScoPlaybackWaiting = true;
        }

        /**
         * Maps SCO states to log text; -1 and any unlisted value become unknown.
         */
        public String scoAudioStateToString(int state) {
            switch (state) {
                case AudioManager.SCO_AUDIO_STATE_CONNECTED:
                    return "connected";
                case AudioManager.SCO_AUDIO_STATE_CONNECTING:
                    return "connecting";
                case AudioManager.SCO_AUDIO_STATE_DISCONNECTED:
                    return "disconnected";
                case AudioManager.SCO_AUDIO_STATE_ERROR:
                    return "error";
                default:
                    return "unknown";
            }
        }
    }

}
