package com.cyvotor.igo.javaclient;

import android.content.res.Configuration;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import com.cyvotor.igo.javaclient.androidgo.AndroidGo;
import com.cyvotor.igo.javaclient.locking.ManufacturerIDProvider;
import com.cyvotor.igo.javaclient.view.IMapView;
import com.cyvotor.program.ProgramPhases;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * this class retains the main thread's "what status was NNG when we last
 * checked" and "what do we want it to be now" variables. It also implements the
 * status thread that drives NNG towards the wanted state.
 */
public final class ServerRunner {
    /**
     * GPS status codes shared by Wanted.gpsStatus and Current.gpsStatus; do_gpsstatus maps each
     * one to an NNG call, and GPS_ENABLED is only transient because processing it rewrites both
     * sides to GPS_CONNECTED.
     */
    public static final int GPS_CONNECTED = 1;
    public static final int GPS_DENIED = 3;
    public static final int GPS_DISCONNECTED = 0;
    public static final int GPS_ENABLED = 4;
    public static final int GPS_LOST = 2;
    /**
     * Set by startServerAfterMediaScan; when true and no activity exists once startup settles,
     * that thread suspends the server.
     */
    public static volatile boolean background_navigation;
    private static final String logname = "ServerRunner";

    /**
     * Incremented on every NNG_ENGINE_RESTARTING report; callNNG drops runnables tagged with an
     * older value, so work queued for one engine run never reaches the next. Volatile because
     * callers read it without the status thread's lock.
     */
    private static volatile int engineIndex = 0;

    /**
     * Run once and then cleared in do_stopengine; the copy-on-write list lets
     * addEngineStoppedCallback add from any thread while the status thread iterates it.
     */
    private static List<Runnable> sEngineStoppedCallbacks = new CopyOnWriteArrayList<Runnable>();

    public static final String EngineStatusName(final int st) {
        return StatusThread.EngineStatusName(st);
    }

    /**
     * Entry point for status reports from the engine; getStatusThread creates and starts the
     * status thread first if none exists.
     */
    public static final void EngineStatus(final int st) {
        getStatusThread().EngineStatus(st);
    }

    /**
     * Reads the volatile wanted orientation without taking the lock; -1 until setOrientation has
     * run, then 1 for landscape and 0 for everything else.
     */
    public static final int GetOrientation() {
        return getStatusThread().mWanted.orientation;
    }

    public static enum KeyState {
        DOWN, UP
    }

    /**
     * Key events are dropped until NNG_FullyLoaded; after forwarding, the status thread is woken
     * so it re-evaluates any work the key may have caused.
     */
    final public static void Key(int nativeKeyCode,
            KeyState keyState) {
        if ( ! Application.NNG_FullyLoaded) return;
        if (keyState == KeyState.DOWN) {
            NNG.KeyDown(nativeKeyCode);
        } else {
            NNG.KeyUp(nativeKeyCode);
        }
        notifyStatusThread();
    }

    /** touch actions with the action codes expected by NNG */
    public enum TouchAction {
        ACTION_DOWN(4),
        ACTION_MOVE(3),
        ACTION_UP(5),
        ACTION_CANCEL(9),
        ;
        /**
         * Only actionCode is passed to NNG.SendTouch, so the constants' order does not matter but
         * changing a code changes what NNG receives.
         */
        public final int actionCode;

        TouchAction(int actionCode) {
            this.actionCode = actionCode;
        }
    }

    /**
     * Forwards directly on the caller's thread and, unlike Key, does not wake the status thread;
     * touches before NNG_FullyLoaded are dropped.
     */
    final public static void SendTouch(final int touchId,
    TouchAction actionCode, final int x, final int y, final long eventTime)
    {
        if ( ! Application.NNG_FullyLoaded) return;
        NNG.SendTouch(touchId, actionCode.actionCode, x, y, eventTime);
    }

    /**
     * Joins the available IDs with commas in the fixed order IMEI, Android ID, SD card id,
     * manufacturer ID. The separator only becomes "," after something is appended, so missing IDs
     * leave no empty slot: IMEI null, Android ID "A", SD id "S" and an invalid manufacturer ID
     * give "A,S". If nothing is available the result is the empty string.
     */
    public static final String getDeviceIDs() {
        final DeviceIdProvider devIds = DeviceIdProvider.getInstance();
        final StringBuilder ids = new StringBuilder();
        String separator = "";

        // IMEI ... (not used with the hard-coded "android_id" license lock)
        String imei = null;
        // The second operand compares two different literals and is false, so the IMEI is read
        // only when Config.isHardCodedLicenseLock() is false.
        if(!Config.isHardCodedLicenseLock() || "android_id".equals("imei")) {
            imei = devIds.getImei();
        }
        if(imei != null) {
            ids.append("" + imei);
            separator = ",";
        }

        // Android ID
        final String aid = devIds.getAndroidId();
        if(aid != null) {
            ids.append(separator + aid);
            separator = ",";
        }

        // SD card id
        final String sdid = devIds.getSDID();
        if(sdid != null) {
            ids.append(separator + sdid);
            separator = ",";
        }

        // Manufacture ID
        ManufacturerIDProvider mid = ManufacturerIDProvider.getInstace();
        // The manufacturer ID comes last, so the separator need not be updated after it.
        if(mid.isValid()) {
            ids.append(separator + mid.getID());
        }

        final String result = ids.toString();

        // "null" appears only in the log text; the returned value stays the empty string.
        DebugLogger.D2(logname, "Device ids: " + (result.length()==0 ? "null" : result));

        return result;
    }

    /**
     * One queued NMEA sentence: received is the sequence number taken from
     * Wanted.nmea_requested_at, not a clock value, and timestamp is the value handed in by the
     * listener.
     */
    private static class NmeaEvent implements Cloneable {
        NmeaEvent(long received, long timestamp, String sentence) {
            this.received = received;
            this.timestamp = timestamp;
            this.sentence = sentence;
        }

        long received, timestamp;
        String sentence;
    }

    /**
     * Written only under the ServerRunner class lock by getStatusThread and setStatusThread, and
     * read without a lock by tryGetStatusThread, hence volatile.
     */
    private static volatile StatusThread statusThread = null;

    /** collects wanted values and actions into one object */
    private static final class Wanted implements Cloneable {
        /**
         * Wanted engine states in request order; checkStatus removes one entry per cycle, so a
         * start quickly followed by a suspend is acted on in turn instead of the later request
         * overwriting the earlier one.
         */
        Queue<Integer> statusQueue = new ArrayDeque<Integer>();
        /**
         * Sentences in arrival order; the head is fed to NNG, and remove_stale_nmea drops entries
         * whose received number has already been processed.
         */
        Queue<NmeaEvent> nmeaQueue = new ArrayDeque<NmeaEvent>();
        /**
         * Each *_requested_at pairs with a *_processed_at field in StatusThread, and work is
         * pending while the two differ. Location and satellite stamps are elapsedRealtime
         * milliseconds, while nmea_requested_at is a per-sentence counter.
         */
        long loc_requested_at;
        long nmea_requested_at;
        long sats_requested_at;
        Location loc;
        int gpsStatus = GPS_DISCONNECTED;
        boolean lowMemory = false;
        /**
         * Volatile because GetOrientation reads it outside the StatusThread monitor.
         */
        volatile int orientation = -1; // unknown
        /**
         * Engine-side wish, set by EngineStatus to true while the engine is running or changing
         * and cleared by checkSleep before a long sleep. The listeners follow
         * combined_gpslistener, which is true only when this and ui_gpsListener are both true.
         */
        boolean gpsListener = false;
        boolean combined_gpslistener; // gpsListener && ui_gpsListener
        boolean network_provider; // is this location a network one
        boolean ui_gpsListener = true;
        boolean timeChange = false;
        /**
         * The prechecked fields are filled at the top of runCycle before the lock is taken, so
         * checkStatus and checkSleep read them without calling AndroidGo or ResumeHandler under
         * the monitor.
         */
        boolean prechecked_androidgo;
        ResumeHandler.State prechecked_resumedStatus;
        /**
         * The clone is shallow: loc and statusQueue stay shared with the original, and only the
         * NMEA queue is duplicated. The catch branch cannot run, because the class implements
         * Cloneable.
         */
        public Wanted copy() {
            try {
                // The copy is read outside the lock while listener threads add to the NMEA queue,
                // so it gets a queue of its own.
                final Wanted copy = (Wanted) (clone());
                copy.nmeaQueue = new ArrayDeque<NmeaEvent>(nmeaQueue);
                return copy;
            } catch (CloneNotSupportedException e) {
                DebugLogger.D1(logname, "should not ever happen",e);
                e.printStackTrace();
                return null;
            }
        }
    }

    /** collects values of current state into one object */
    private static final class Current implements Cloneable {
        /**
         * Starts as NNG_ENGINE_CREATED, the value checkStatus sees until the engine reports
         * anything.
         */
        int status = 100; // NNG_ENGINE_CREATED
        int gpsStatus = GPS_DISCONNECTED;
        public Current copy() {
            try {
                return (Current) (clone());
            } catch (CloneNotSupportedException e) {
                DebugLogger.D1(logname, "should not ever happen",e);
                e.printStackTrace();
                return null;
            }
        }
        /**
         * Started, almost started and all four focus states count as running, so a suspended
         * engine (2400) is still running and can be resumed rather than restarted.
         */
        public boolean isRunning() {
            switch (status) {
            case 500:  // NNG_ENGINE_STARTED
            case 450:  // NNG_ENGINE_ALMOST_STARTED
            case 2100: // NNG_ENGINE_SETTING_FOCUS
            case 2200: // NNG_ENGINE_SET_FOCUS
            case 2300: // NNG_ENGINE_LOSING_FOCUS
            case 2400: // NNG_ENGINE_LOST_FOCUS
                return true;
            default:
                return false;
            }
        }
        /**
         * Stable states return false; the transitional ones (200, 300, 400, 600, 700, 2100, 2300)
         * and any unlisted code return true. For example, 2100 is both running and changing, and
         * an unknown code such as 1234 counts as changing, so checkStatus waits on it until the
         * start/stop timeout.
         */
        public boolean isChanging() {
            switch (status) {
            case 100:  // NNG_ENGINE_CREATED
            case 800:  // NNG_ENGINE_STOPPED
            case 900:  // NNG_ENGINE_DESTROYED
            case 500:  // NNG_ENGINE_STARTED
            case 450:  // NNG_ENGINE_ALMOST_STARTED
            case 2200: // NNG_ENGINE_SET_FOCUS
            case 2400: // NNG_ENGINE_LOST_FOCUS
                return false;
            default:
                return true;
            }
        }

        /**
         * Reads the listener classes live rather than a stored field; both must be listening, so
         * one on and one off counts as not listening and makes checkStatus set the listeners
         * again.
         */
        public boolean isListening() {
            return LocationListenerImpl.isListening() &&
                    NmeaListenerImpl.isListening();
        }

        /**
         * A subset of isRunning that leaves out NNG_ENGINE_SETTING_FOCUS and both lost/losing
         * focus states.
         */
        public boolean isInForeground() {
            switch (status) {
            case 500:  // NNG_ENGINE_STARTED
            case 450:  // NNG_ENGINE_ALMOST_STARTED
            case 2200: // NNG_ENGINE_SET_FOCUS
                return true;
            default:
                return false;
            }
        }


    }

    /**
     * Every synchronized method here locks this instance; the same monitor guards mWanted and
     * mCurrent and is the wait/notify object for do_sleep, waitForEngineStatus and
     * waitForClosingIgo.
     */
    private static final class StatusThread extends Thread {
        private final Wanted mWanted = new Wanted();
        private final Current mCurrent = new Current();

        /** when the engine entered a changing state; used for the start/stop timeout */
        private long status_changing_started_at;

        /**
         * max_timeout_foreground is the smaller of the two foreground config timeouts, raised to
         * at least 100 ms: 5000 and 2000 give 2000, while 50 and 80 give 100. The handler thread
         * started here is quit in run's finally block.
         */
        StatusThread() {
            super(logname);
            max_timeout_foreground = Math.max(min_timeout_foreground,
                    Math.min(Config.update_denied_timeout_foreground, Config.memorywatcher_timeout_foreground));
            resetGpsStatusVariables();
            mHandlerThread = new HandlerThread("EmptyHandlerThread");
            mHandlerThread.start();
            mHandler = new Handler(mHandlerThread.getLooper());
        }

        /**
         * Used only for log text; an unlisted code yields the placeholder string.
         */
        public static String EngineStatusName(final int st) {
            switch (st) {
            case 100: return "NNG_ENGINE_CREATED";
            case 200: return "NNG_ENGINE_STARTING";
            case 300: return "NNG_ENGINE_RESTARTING";
            case 400: return "NNG_ENGINE_JUSTENTERINGMAINLOOP";
            case 450: return "NNG_ENGINE_ALMOST_STARTED";
            case 500: return "NNG_ENGINE_STARTED";
            case 600: return "NNG_ENGINE_JUSTLEAVINGMAINLOOP";
            case 700: return "NNG_ENGINE_STOPPING";
            case 800: return "NNG_ENGINE_STOPPED";
            case 900: return "NNG_ENGINE_DESTROYED";
            case 2100: return "NNG_ENGINE_SETTING_FOCUS";
            case 2200: return "NNG_ENGINE_SET_FOCUS";
            case 2300: return "NNG_ENGINE_LOSING_FOCUS";
            case 2400: return "NNG_ENGINE_LOST_FOCUS";
            }
            return "<update this table>";
        }

        /**
         * Runnables to execute on the status thread: runCycle peeks the head, updateStatus polls
         * it once DO_CALLNNG is chosen, and it runs after the lock is released. An
         * NNG_ENGINE_RESTARTING report clears the queue.
         */
        private final Queue<Runnable> wantCallNNG = new ArrayDeque<Runnable>();

        /**
         * Records a wake-up that arrives while the thread is busy; do_sleep sees it and skips the
         * wait instead of missing the notification.
         */
        private boolean notified = false;               // notify() can be called before wait() possibly

        public synchronized void wantOrientation(final int orientation) {
            mWanted.orientation = orientation;
            notifyStatusThread();
        }

        public synchronized void wantGpsStatus(final int gpsStatus) {
            mWanted.gpsStatus = gpsStatus;
            notifyStatusThread();
        }

        /**
         * status changed by the user (ui)
         */
        synchronized void uiWantGpsListener(boolean _gpsListener) {
            DebugLogger.D5(logname, "uiWantGpsListener("+_gpsListener+")");
            // When the user enables GPS but both listeners report it denied, Current is set to
            // connected and Wanted to denied; the mismatch makes the next cycle choose
            // DO_GPSSTATUS, which calls NNG.GpsDenied. ui_gpsListener is left unchanged in this
            // branch.
            if (_gpsListener && LocationListenerImpl.isGpsDenied() &&
                    NmeaListenerImpl.isGpsDenied()) {
                // if the user enables the GPS, but Android says that the GPS is denied,
                // we report the GPS as denied
                mCurrent.gpsStatus = GPS_CONNECTED;
                mWanted.gpsStatus = GPS_DENIED;
            } else {
                mWanted.ui_gpsListener = _gpsListener;
            }
            notifyStatusThread();
        }

        public synchronized void setGpsListener(boolean _gpsListener) {
            mWanted.gpsListener = _gpsListener;
            notifyStatusThread();
        }

        /**
         * Only the latest location is kept; an unprocessed earlier one is replaced. The fresh
         * timestamp makes loc_requested_at differ from locChanged_processed_at, which marks it
         * pending.
         */
        public synchronized void onLocationChanged(final Location loc) {
            mWanted.loc_requested_at = SystemClock.elapsedRealtime();
            mWanted.loc = loc;
            notifyStatusThread();
        }

        public synchronized void onSatellitesChanged() {
            mWanted.sats_requested_at = SystemClock.elapsedRealtime();
            notifyStatusThread();
        }

        public synchronized void onLowMemory() {
            mWanted.lowMemory = true;
            notifyStatusThread();
        }

        /**
         * The pre-increment gives each sentence a rising number, starting at 1 after
         * resetGpsStatusVariables sets the counter to 0. Unlike locations, every sentence is
         * queued.
         */
        public synchronized void onNmeaReceived(long timeStamp, String nmeaSentence) {
            mWanted.nmeaQueue.add(new NmeaEvent(
                    ++(mWanted.nmea_requested_at), timeStamp, nmeaSentence
                    ));
            notifyStatusThread();
        }

        public synchronized void requestTimeChange() {
            mWanted.timeChange = true;
            notifyStatusThread();
        }

        /**
         * The runnable is kept only when its engine index matches the current one; the thread is
         * woken either way.
         */
        public synchronized void callNNG(Runnable runnable, int for_engineIndex) {
            if (for_engineIndex == ServerRunner.engineIndex) {
                wantCallNNG.add(runnable);
            } else {
                DebugLogger.D3(logname, "callNNG: dropped rotten callback " +
                        for_engineIndex + " vs. " + engineIndex);
            }
            notifyStatusThread();
        }

        public synchronized void EngineStatus(final int st) {
            // Captured before the update so the timer below starts only on the step from a stable
            // state into a changing one.
            boolean wasChanging = mCurrent.isChanging();
            switch (st) {
            case 2400: // NNG_ENGINE_LOST_FOCUS
            case 2300: // NNG_ENGINE_LOSING_FOCUS
            case 2200: // NNG_ENGINE_SET_FOCUS
            case 2100: // NNG_ENGINE_SETTING_FOCUS
                // A focus report that arrives mid start or stop is logged and ignored: with the
                // current status 200, a 2200 report leaves the status at 200. The thread is still
                // woken.
                switch (mCurrent.status) {
                    case 200: // NNG_ENGINE_STARTING
                    case 300: // NNG_ENGINE_RESTARTING
                    case 400: // NNG_ENGINE_JUSTENTERINGMAINLOOP
                    case 600: // NNG_ENGINE_JUSTLEAVINGMAINLOOP
                    case 700: // NNG_ENGINE_STOPPING
                        DebugLogger.D4(logname, "EngineStatus: " + EngineStatusName(mCurrent.status) + " -> " +
                                EngineStatusName(st) + " suppressed");
                        notifyStatusThread();
                        return;
                }
            }

            DebugLogger.D4(logname, "EngineStatus: " + EngineStatusName(mCurrent.status) + " -> " + EngineStatusName(st));

            mCurrent.status = st;
            // Listeners are wanted whenever the engine runs or is changing, and not wanted in
            // CREATED, STOPPED or DESTROYED.
            mWanted.gpsListener = mCurrent.isRunning() || mCurrent.isChanging();
            // A chain such as 200 at t=0 then 400 at t=5000 keeps the start time 0, so the timeout
            // in checkStatus covers the whole transition.
            if (mCurrent.isChanging() && !wasChanging) {
                status_changing_started_at = SystemClock.elapsedRealtime();
            }
            switch (st) {
            case 100: // NNG_ENGINE_CREATED
                resetGpsStatusVariables();
                break;
            case 300: // NNG_ENGINE_RESTARTING
                resetGpsStatusVariables();
                break;
            case 800: // NNG_ENGINE_STOPPED
                resetGpsStatusVariables();
                break;
            case 900: // NNG_ENGINE_DESTROYED
                resetGpsStatusVariables();
                break;
            case 500: // NNG_ENGINE_STARTED
                // Runs on the reporting thread while it still holds the StatusThread monitor: GPS
                // denial is re-checked, the start hooks run, and the activity releases the
                // orientation locked at NNG_ENGINE_RESTARTING.
                update_denied();

                DebugLogger.D3(logname, "Starting postStartEngineHooks...");
                for(Runnable r : postStartEngineHooks) {
                    r.run();
                }

                Application.anApplication.runActivityCommand(new Application.IActivityCommand() {
                    @Override
                    public void run(final IgoActivity activity) {
                        activity.releaseFixedOrientation();
                    }
                });

                break;
            default:
                break;
            }

            switch (st) {
            case 300: // NNG_ENGINE_RESTARTING
                // During a restart the activity locks its orientation, and orientation_current
                // becomes -1. Wanted orientation is never -1 once setOrientation has run, so the
                // next running, foreground cycle with a map view sends DO_ORIENTATIONCHANGED
                // again.
                Application.anApplication.runActivityCommand(new Application.IActivityCommand() {
                    @Override
                    public void run(final IgoActivity activity) {
                        activity.lockCurrentOrientation();
                    }
                });
                orientation_current = -1;
                break;
            }

            switch (st) {
            case 900: // NNG_ENGINE_DESTROYED
            case 700: // NNG_ENGINE_STOPPING
            case 800: // NNG_ENGINE_STOPPED
            case 600: // NNG_ENGINE_JUSTLEAVINGMAINLOOP
            case 100: // NNG_ENGINE_CREATED
                // Services are dropped for every state in which the engine is not running or is on
                // its way down.
                Application.dropServices(true);
                break;
            }

            switch (st) {
            case 300: // NNG_ENGINE_RESTARTING
                // The index bump and the queue clear together discard both the runnables already
                // queued and any later ones still tagged with the old index.
                engineIndex++;
                DebugLogger.D5(logname, "#wantCallNNG = " + wantCallNNG.size());
                wantCallNNG.clear();
                break;
            case 800: // NNG_ENGINE_STOPPED
                // A stopped engine ends the application.
                Application.exit(true);
                break;
            }
            notifyStatusThread();
        }

        /**
         * True only for codes strictly between 500 and 800, which among the named codes means 600
         * and 700; the focus codes are above 800 and excluded. Not synchronized itself, so callers
         * hold the monitor.
         */
        public boolean isStopping() {
            // between NNG_ENGINE_STARTED and NNG_ENGINE_STOPPED
            return mCurrent.status > 500 && mCurrent.status < 800;
        }

        /**
         * Each requested/processed pair gets the same value, so no location, NMEA or satellite
         * work is pending afterwards. The valid-fix time is placed just past the network timeout
         * so a network position is accepted at once: now=100000 and a timeout of 30000 give 69999,
         * and 69999+30000 < 100000.
         */
        private void resetGpsStatusVariables() {
            DebugLogger.D5(logname, "resetGpsStatusVariables");
            long now = SystemClock.elapsedRealtime();
            mCurrent.gpsStatus = GPS_DISCONNECTED;
            mWanted.gpsStatus = GPS_DISCONNECTED;
            mWanted.sats_requested_at = satsChanged_processed_at = now - 1;
            mWanted.nmea_requested_at = nmeaReceived_processed_at = 0;
            mWanted.loc_requested_at = locChanged_processed_at = now - 1;
            locChanged_valid_processed_at = now - Config.network_jelre_fanyalodunk_timeout - 1;
            first_position_processed = false;
            mWanted.nmeaQueue.clear();
        }

        /**
         * Runs every cycle, so while a condition holds another entry is queued each time: a stop
         * after an interrupted wait, or a CREATED state while NNG is not fully loaded.
         */
        private void checkAbnormalStatus() {
            if (interrupted) {
                want(800); // NNG_ENGINE_STOPPED
            }
            if (!Application.NNG_FullyLoaded) {
                want(100); // NNG_ENGINE_CREATED
            }
        }

        private int checkStatus(Runnable runnable, long now, final IMapView mapView) {

            mWanted.combined_gpslistener = mWanted.gpsListener && mWanted.ui_gpsListener;

            // A location counts as a network one only when its provider string is exactly
            // "network"; a null location or provider gives false.
            mWanted.network_provider =
                    (mWanted.loc != null && mWanted.loc.getProvider()!=null &&
                            mWanted.loc.getProvider().equals("network"));

            if (mCurrent.isChanging() && isStopping()) {
                DebugLogger.D5(logname, "StopEngine would not be called now.");
            }

            // Default 120000 ms: a change that began at t=10000 times out once now exceeds 130000.
            if (mCurrent.isChanging() && status_changing_started_at + Config.getInt("debug",
                    "startengine_timeout", 120000) < now) {
                // timeout on starting/stopping engine
                return DO_ENGINESTATUS_TIMEOUT;
            } else if (mCurrent.isChanging() && !isStopping()) {
                // block engine status change (unless it is stop engine)
                return DO_SLEEP;
            } else if (mWanted.lowMemory && mCurrent.isRunning()) {
                return DO_LOWMEMORY;
            } else {
                if (!mWanted.statusQueue.isEmpty() ) {
                    // Each cycle consumes one queued state. For 500, 450 or 2200: not running
                    // starts the engine, running but not in foreground resumes it, and running in
                    // foreground needs no action. A LOST_FOCUS request while not running is
                    // discarded and evaluation falls through.
                    switch (mWanted.statusQueue.remove().intValue()) {
                    case 900: // NNG_ENGINE_DESTROYED
                    case 100: // NNG_ENGINE_CREATED
                        // DESTROYED or CREATED stops a running engine and otherwise needs no
                        // action.
                        return mCurrent.isRunning()
                                ? DO_STOPENGINE
                                        : DO_ENGINESTATUS_AS_WANTED;
                    case 500:  // NNG_ENGINE_STARTED
                    case 450:  // NNG_ENGINE_ALMOST_STARTED
                    case 2200: // NNG_ENGINE_SET_FOCUS
                        return mCurrent.isRunning()
                                ? mCurrent.isInForeground()
                                        ? DO_ENGINESTATUS_AS_WANTED
                                                : DO_RESUMEENGINE
                                                : DO_STARTENGINE;
                    case 800: // NNG_ENGINE_STOPPED
                        return DO_STOPENGINE;
                    case 2400: // NNG_ENGINE_LOST_FOCUS
                        if (mCurrent.isRunning()) {
                            return DO_SUSPENDENGINE;
                        }
                        break;
                    }
                }
                if (mWanted.prechecked_androidgo && mCurrent.isRunning()) {
                    return DO_ANDROIDGO;
                } else if (mWanted.combined_gpslistener != mCurrent.isListening() &&
                        (setLocationListener_processed_at + min_setlistener_timeout) < now) {
                    return DO_SETLOCATIONLISTENER;
                } else if (! // negated expression
                        (mWanted.gpsListener || ! mWanted.ui_gpsListener) &&
                        ! mCurrent.isListening() && mCurrent.isInForeground()) {
                    // explicitly switch back gpsListener after noop because of !ui_gpslistener
                    mWanted.gpsListener = true;
                    return DO_RUNCYCLE;
                } else if (mCurrent.isRunning()) {
                    // GPS events wait while NNG_ENGINE_ALMOST_STARTED; they stay pending and are
                    // picked up once the status changes.
                    if (mCurrent.status != 450) { // not while NNG_ENGINE_ALMOST_STARTED
                        // GPS status changes go first, then locations, then NMEA, then satellites.
                        if (mWanted.gpsStatus != mCurrent.gpsStatus) {
                            return DO_GPSSTATUS;
                        } else if (mWanted.loc_requested_at != locChanged_processed_at && mWanted.loc != null) {
                            // a location with a provider first makes us assume a connected GPS, unless the GPS
                            // is connected already or it is a network location after that assumption was made
                            return (mWanted.loc.getProvider()!=null
                                    && (!mWanted.network_provider || no_locchanged_yet)
                                    && mCurrent.gpsStatus != GPS_CONNECTED) ?
                                            DO_ASSUME_GPS_CONNECTED :
                                                (mWanted.network_provider ?
                                                        DO_LOCCHANGED_NETWORK :
                                                            DO_LOCCHANGED_GPS);
                        } else if (mWanted.nmea_requested_at != nmeaReceived_processed_at && !mWanted.nmeaQueue.isEmpty()) {
                            // NMEA data can also trigger the first connected assumption;
                            // afterwards it is fed as GPS data.
                            return no_locchanged_yet && mCurrent.gpsStatus != GPS_CONNECTED ?
                                    DO_ASSUME_GPS_CONNECTED : DO_LOCCHANGED_GPS;
                        } else if (mWanted.sats_requested_at != satsChanged_processed_at) {
                            return DO_SATSCHANGED_GPS;
                        }
                    }
                    // With a gps_lost_timeout of 10000, a last valid fix at 50000 and a resume at
                    // 0, the status turns lost once now exceeds 60000. DO_RUNCYCLE does nothing,
                    // and the next cycle sees the status mismatch and sends GpsLost.
                    if (mCurrent.gpsStatus == GPS_CONNECTED && locChanged_valid_processed_at + Config.gps_lost_timeout < now && resumed_at + 30000 < now) {
                        // if already GPS_CONNECTED and no location updates come, then it is GPS_LOST;
                        // right after resuming the engine gets some more time
                        mWanted.gpsStatus = GPS_LOST;
                        DebugLogger.D5(logname, "locChanged_valid_processed timed out");
                        return DO_RUNCYCLE;
                    } else if (mWanted.orientation != orientation_current && mCurrent.isInForeground() && mapView != null) {
                        return DO_ORIENTATIONCHANGED;
                    } else if (mWanted.timeChange) {
                        return DO_TIMECHANGE;
                    } else if (runnable != null) {
                        return DO_CALLNNG;
                    } else if (memorywatcher_last + Config.memorywatcher_timeout_foreground < now)  {
                        return DO_GARBAGECOLLECT;
                    } else {
                        return DO_SLEEP;
                    }
                } else if (interrupted) {
                    return DO_INTERRUPTED;
                } else {
                    return DO_SLEEP;
                }
            }
        }

        /**
         * Only changes a DO_SLEEP. A long sleep (sleep_well) is allowed when the engine is neither
         * in foreground nor changing and is either fully paused or not running. Before such a
         * sleep, listening GPS is switched off first through one more cycle.
         */
        private int checkSleep(int todo) {
            sleep_well = false;
            if (todo == DO_SLEEP) {
                if (mCurrent.isInForeground()) {
                    sleep_well = false;
                } else if (mCurrent.isChanging()) {
                    sleep_well = false;
                } else if (mWanted.prechecked_resumedStatus == ResumeHandler.State.FULLY_PAUSED) {
                    DebugLogger.D5(logname, "...fully paused, sleep well = true");
                    sleep_well = true;
                } else if (! mCurrent.isRunning()) {
                    DebugLogger.D5(logname, "...engine is not running, sleep well = true");
                    sleep_well = true;
                }
                if (sleep_well && mCurrent.isListening()) {
                    // stop listening before a long sleep
                    mWanted.gpsListener = false;
                    return (todo = DO_RUNCYCLE);
                }
            }

            // sleepIndex grows after each do_sleep, so the GPS-enabled poll runs at most once
            // between two sleeps while the engine runs stable without listeners.
            if (todo == DO_SLEEP && sleepTestIndex_poll_gps_enabled != sleepIndex &&
                    Application.NNG_FullyLoaded && mCurrent.isRunning() &&
                    ! mCurrent.isChanging() &&
                    ! mCurrent.isListening()) {
                sleepTestIndex_poll_gps_enabled = sleepIndex;
                return (todo = DO_POLL_GPS_ENABLED);
            }

            return todo;
        }

        /**
         * whether NNG says we are on the road; the answer is cached for 5 seconds
         */

        private boolean isOnTheRoad(long now) {
            // Each answer is cached for 5000 ms: true at t=1000 is reused up to t=5999 and queried
            // again at 6000. A false answer can only be stored once the true one has expired, so
            // the two caches never both apply.
            boolean result;
            if (ontheroad_was_true_at + 5000 > now) {
                result = true;
                DebugLogger.D5(logname, "ontheroad cached true");
            } else if (ontheroad_was_false_at + 5000 > now) {
                result = false;
                DebugLogger.D5(logname, "ontheroad cached false");
            } else {
                result = NNG.isOnTheRoad();
                if (result) {
                    ontheroad_was_true_at = now;
                } else {
                    ontheroad_was_false_at = now;
                }
            }
            return result;
        }

        /**
         * May hand NNG both the pending location and the head NMEA sentence in one call; only one
         * sentence goes per cycle, and the next DO_LOCCHANGED_GPS removes it through
         * remove_stale_nmea before snapshotting.
         */
        private void do_locchanged_gps(Wanted wanted, long now) {
            if (wanted.loc_requested_at != locChanged_processed_at) {
                locChanged_processed_at = wanted.loc_requested_at;
                locChanged_valid_processed_at = wanted.loc_requested_at;
                NNG.onLocationChanged(wanted.loc);
            }
            if (wanted.nmea_requested_at != nmeaReceived_processed_at) {
                NmeaEvent ne = wanted.nmeaQueue.element();
                nmeaReceived_processed_at = ne.received;
                // A sentence counts as a valid fix at the current time, which postpones the
                // GPS_LOST check.
                locChanged_valid_processed_at = now;
                NNG.onNmeaReceived(ne.timestamp, ne.sentence);
            }
            // Once set, later network positions within network_jelre_fanyalodunk_timeout of a
            // valid fix are dropped.
            first_position_processed = true;
        }

        /**
         * A network position is ignored while on the road, dropped when a GPS fix is fresher than
         * network_jelre_fanyalodunk_timeout, and otherwise passed on with its speed set to 0. It
         * never touches locChanged_valid_processed_at, so it cannot delay GPS_LOST.
         */
        private void do_locchanged_network(Wanted wanted, long now) {
            if (isOnTheRoad(now)) {
                DebugLogger.D5(logname, "Network position not used for navigation");
            } else if (
                    first_position_processed &&
                    locChanged_valid_processed_at + Config.network_jelre_fanyalodunk_timeout > now
            ) {
                DebugLogger.D5(logname, "Dropping network position as we have fresh GPS " +
                        "signal");
            } else {
                wanted.loc.setSpeed(0);
                NNG.onLocationChanged(wanted.loc);

                DebugLogger.D3(logname, "network position processed. It will " +
                        "not affect our expiration timer.");
                DebugLogger.D3(logname, String.format("proc time: %d, " +
                                "now: %d., " +
                                "delta: %d. " +
                                "First pos processed: %b",
                                     locChanged_valid_processed_at + Config.network_jelre_fanyalodunk_timeout,
                                     now,
                                     locChanged_valid_processed_at + Config.network_jelre_fanyalodunk_timeout - now,
                                     first_position_processed));

                first_position_processed = true;
            }

            // Marked processed in every branch, so a dropped network position is not offered
            // again.
            locChanged_processed_at = wanted.loc_requested_at;
        }

        /**
         * updateStatus has already set the wanted status to GPS_CONNECTED, so the next cycle calls
         * GpsConnect(true). The location itself stays pending and is delivered in a later cycle.
         */
        private void do_assume_gps_connected(Wanted wanted) {
            DebugLogger.D5(logname, "GPS now assumed connected");
            no_locchanged_yet = false;
            if (!wanted.network_provider) {
                this.locChanged_valid_processed_at = wanted.loc_requested_at;
            }
        }

        /**
         * Pops sentences from the head while their received number is at or below the last
         * processed one, leaving the next unsent sentence at the head.
         */
        private void remove_stale_nmea() {
            while (
                    !mWanted.nmeaQueue.isEmpty() &&
                    mWanted.nmeaQueue.element().received <= nmeaReceived_processed_at
                    ) {
                mWanted.nmeaQueue.remove();
            }
        }

        private void do_resumeengine(long now) {
            DebugLogger.D5(logname, "NNG.Resume prepare");

            // Runs outside the lock; resumed_at then gives the GPS_LOST check 30 seconds of grace.
            NNG.Resume();

            DebugLogger.D5(logname, "NNG.Resume done");

            final IgoActivity activity = Application.getIgoActivity();
            if (activity != null) {
                activity.hideLoadAnimation();
            }
            resumed_at = now;
        }

        /**
         * Runs outside the lock: it sets the orientation and start parameters, picks a device ID,
         * prepares platform, locale and factory-reset state, then calls NNG.StartEngine and polls
         * every 100 ms until EngineStatus (called from another thread) reports a stable state
         * other than CREATED. A stable but not running result exits the application.
         */
        private void do_startengine(Current current) {
            String dev = null;

            if (Application.NNG_FullyLoaded) {
                ServerRunner.setOrientation(
                        Application.anApplication.getResources().
                        getConfiguration().orientation
                        );

                final IgoActivity igoActivity = Application.getIgoActivity();
                setStartEngineIntParams(igoActivity);
                final boolean hardCodedLicenseLock = Config.isHardCodedLicenseLock();
                // the hard-coded license lock is always "android_id"
                final String lockedTo = hardCodedLicenseLock
                        ? "android_id"
                        : Config.getString("android", "locked_to", Config.def_locked_to);

                // on Gravis71G devices the device id is read from the GPS uuid file
                boolean is_Gravis71g = false;
                // Listed models take their ID from the GPS uuid file, whatever locked_to says.
                for (String dev_model : Config.gravis71g_build_model_names) {
                    if (dev_model.equals(android.os.Build.MODEL)) {
                        is_Gravis71g = true;
                        break;
                    }
                }

                final DeviceIdProvider provider = DeviceIdProvider.getInstance();
                if (is_Gravis71g) {
                    try {
                        // Takes the first line with its colons removed; an IOException leaves dev
                        // null, which leads to the alert below.
                        File f = new File("/data/misc/wifi/gps_uuid");
                        BufferedReader br = new BufferedReader(new FileReader(f));
                        String line = br.readLine();
                        line = line.replaceAll(":", "");
                        dev = line;
                    } catch (final IOException e) {
                        e.printStackTrace();
                    }
                } else if ("manufactureid".equalsIgnoreCase(lockedTo)) {
                    final ManufacturerIDProvider mid = ManufacturerIDProvider.getInstace();
                    if (mid.isValid()) {
                        dev = mid.getID();
                    }
                } else if ("imei".equalsIgnoreCase(lockedTo)) {
                    // Falls back to the Android ID when no IMEI was read.
                    if (!hardCodedLicenseLock || "android_id".equals("imei")) {
                        dev = provider.getImei();
                    }
                    if (dev == null) {
                        dev = provider.getAndroidId();
                    }
                } else if ("android.os.Build.SERIAL".equalsIgnoreCase(lockedTo)) {
                    dev = android.os.Build.SERIAL;
                } else if ("sdid".equalsIgnoreCase(lockedTo)) {
                    dev = provider.getSDID();
                } else if ("cid".equalsIgnoreCase(lockedTo)) {
                    dev = provider.getCID();
                } else if ("device_id".equalsIgnoreCase(lockedTo)) {
                    dev = provider.getDeviceId();
                } else if ("android_id".equalsIgnoreCase(lockedTo)) {
                    dev = provider.getAndroidId();
                } else {                // first available of IMEI, SD card id and Android ID
                    if (!hardCodedLicenseLock || "android_id".equals("imei")) {
                        dev = provider.getImei();
                    }
                    if (dev == null) {
                        dev = provider.getSDID() ;
                    }
                    if (dev == null) {
                        dev = provider.getAndroidId();
                    }
                }
                // Without any ID the engine is not started: the user is alerted and the
                // application exits.
                if (dev == null) {
                    Application.anApplication.alert(R.string.imei_error);
                    DebugLogger.D2(logname, "Not starting engine: neither IMEI nor AndroidId nor SD card id"
                            + " is available");
                    Application.exit(true);
                    return;
                }
                DebugLogger.D5(logname, "Device ID: " + dev);
                NNG.SetDeviceId(dev);
                if (null != igoActivity) {
                    igoActivity.SetPlatformID();
                }
                Application.saveCurrentLocale();
                DataInstaller.
                checkFactoryReset(igoActivity);

                // STOPPED is stable and not CREATED, so without this reset the wait loop below
                // would end at once for a restarted engine.
                if (current.status == 800) { // NNG_ENGINE_STOPPED
                    DebugLogger.D3(logname, "Resetting current.status to NNG.NNG_ENGINE_CREATED");
                    mCurrent.status = 100;
                }

                Application.anApplication.registerInterfaces();
                ProgramPhases.getInstance();
                DebugLogger.D5(logname, "current.status = " + EngineStatusName(current.status));
                long started = SystemClock.elapsedRealtime();

                boolean ok = NNG.StartEngine();
                // The lock is held only for each check, so EngineStatus on another thread can
                // update mCurrent between polls; an interrupt ends the loop early.
                while(ok) {
                    synchronized(this) {
                        if(!mCurrent.isChanging() && mCurrent.status != 100) { // NNG_ENGINE_CREATED
                            break;
                        }
                    }
                    try {
                        sleep(100);
                    } catch (InterruptedException e) { break; }
                }

                final long completed = SystemClock.elapsedRealtime();
                DebugLogger.D4(logname, "NNG.StartEngine " + (ok ? "OK" : "problem") +
                        ". Elapsed time: " + (completed - started));

                final IgoActivity activity = Application.getIgoActivity();
                if (activity != null) {
                    activity.hideLoadAnimation();
                }

                synchronized(this) {
                    DebugLogger.D5(logname, "mCurrent.status = " + EngineStatusName(mCurrent.status));
                    // Stable and not running after the start attempt means the start failed.
                    if(!mCurrent.isChanging() && !mCurrent.isRunning()) {
                        DebugLogger.D2(logname, "Engine start failed.");
                        Application.exit(true);
                    }
                }
            } else {
                DebugLogger.D2(logname, "Not starting engine as NNG not fully loaded");
                Application.exit(true);
            }
        }

        private void do_stopengine() {
            NNG.StopEngine();
            NNG.SetIntroEnded(false);
            Application.anApplication.unregisterInterfaces();
            // Callbacks run once on the status thread and are then cleared, so each registration
            // belongs to one stop.
            for (Runnable r : sEngineStoppedCallbacks)
                r.run();
            sEngineStoppedCallbacks.clear();
            DebugLogger.D4(logname, "NNG.StopEngine done");
            // Ends the loop in run; runCycle also returns false after DO_STOPENGINE.
            terminateThreadRequested = true;
        }

        private void do_suspendengine() {
            NNG.Suspend();
            DebugLogger.D4(logname, "NNG.Suspend done: freeMemory = " +
                    (Application.freeMemory()>>10) + " KB");
        }

        private void do_timechange() {
            NNG.SendTimeChangedEvent();
        }

        private void do_orientationchanged(Wanted wanted, IMapView mapView) {
            DebugLogger.D5(logname, "do_orientationchanged: " + orientation_current + " -> " + wanted.orientation);
            // Sent only after NNG.IsIntroEnded(); orientation_current is updated either way, so a
            // change made before the intro ends is not resent.
            if (orientation_current != wanted.orientation && NNG.IsIntroEnded()) {
                NNG.OrientationChanged(wanted.orientation);
                DebugLogger.D5(logname, "NNG.OrientationChanged completed");
            }
            orientation_current = wanted.orientation;
        }

        /**
         * updateStatus has already copied the wanted status into Current before this runs.
         */
        private void do_gpsstatus(Wanted wanted) {
            switch (wanted.gpsStatus) {
            case GPS_CONNECTED:
                DebugLogger.D5(logname, "NNG.GpsConnect(true)");
                NNG.GpsConnect(true);
                break;
            case GPS_DISCONNECTED:
                DebugLogger.D5(logname, "NNG.GpsConnect(false)");
                NNG.GpsConnect(false);
                break;
            case GPS_LOST:
                DebugLogger.D5(logname, "NNG.GpsLost");
                NNG.GpsLost();
                break;
            case GPS_DENIED:
                DebugLogger.D5(logname, "NNG.GpsDenied");
                NNG.GpsDenied();
                break;
            case GPS_ENABLED:
                synchronized(this) {
                    // Both sides become GPS_CONNECTED under the lock, so checkStatus sees no
                    // mismatch and does not select DO_GPSSTATUS again.
                    mCurrent.gpsStatus = mWanted.gpsStatus = GPS_CONNECTED;
                }
                DebugLogger.D5(logname, "NNG.GpsEnabled");
                NNG.GpsEnabled();
                break;
            }
        }

        private void do_satschanged_gps(Wanted wanted) {
            if (wanted.sats_requested_at != satsChanged_processed_at) {
                satsChanged_processed_at = wanted.sats_requested_at;
                NNG.onSatellitesChanged();
            }
        }

        /**
         * Both listeners follow the combined wish; the timestamp feeds the min_setlistener_timeout
         * check.
         */
        private void do_setlocationlistener(Wanted wanted) {
            LocationListenerImpl.setLocationListener(wanted.combined_gpslistener);
            NmeaListenerImpl.setNmeaListener(wanted.combined_gpslistener);
            setLocationListener_processed_at = SystemClock.elapsedRealtime();
        }

        /**
         * Callers must hold this monitor, as notify() requires.
         */
        private void notifyStatusThread() {
            notified = true;
            notify();
        }

        /** set when do_sleep() is reached; waitForWait() waits on it */
        private boolean[] sleepEvent = new boolean[] { false };

        /**
         * Called from runCycle inside synchronized(this), so wait() releases the monitor for the
         * wanting threads. waitForWait callers are signalled first. A pending notification skips
         * the wait; otherwise it waits max_timeout_foreground, or for a long sleep marks NNG to
         * wait indefinitely and waits memorywatcher_timeout_background or forever. The finally
         * block always clears the flag and advances sleepIndex.
         */
        private void do_sleep() {
            synchronized (sleepEvent) {
                sleepEvent[0] = true;
                sleepEvent.notifyAll();
            }
            if (notified) {
                notified = false;
                return;
            }
            boolean setInfinite = false;
            try {
                if (!sleep_well) {
                    wait(max_timeout_foreground);
                } else {
                    if (Application.NNG_FullyLoaded) {
                        NNG.setWaitInfinitely(true);
                        setInfinite = true;
                    }
                    if (Config.memorywatcher_timeout_background > 0) {
                        wait(Config.memorywatcher_timeout_background);
                    } else {
                        wait();
                    }
                }
            } catch (InterruptedException e) {
                interrupted = true;
            } finally {
                if (setInfinite) {
                    NNG.setWaitInfinitely(false);
                }
                notified = false;
                sleepIndex++;
            }
        }

        private long setLocationListener_processed_at = 0;

        private long ontheroad_was_true_at = 0;
        private long ontheroad_was_false_at = 0;
        private long resumed_at = 0;

        /**
         * updates the wanted/current state for the chosen todo, while holding the lock
         */
        private void updateStatus(int todo) {
            switch (todo) {
            case DO_STARTENGINE:
                update_denied();
                break;
            case DO_RESUMEENGINE:
                update_denied();
                break;
            case DO_GPSSTATUS:
                mCurrent.gpsStatus = mWanted.gpsStatus;
                break;
            case DO_ASSUME_GPS_CONNECTED:
                mWanted.gpsStatus = GPS_CONNECTED;
                break;
            case DO_LOCCHANGED_GPS:
                remove_stale_nmea();
                break;
            case DO_LOWMEMORY:
                mWanted.lowMemory = false;
                break;
            case DO_TIMECHANGE:
                mWanted.timeChange = false;
                break;
            case DO_CALLNNG:
                // Removes the runnable that runCycle peeked; runCycle runs it after the lock is
                // released.
                wantCallNNG.poll();
                break;
            // On timeout the startup popup is shown and the status is forced to CREATED through
            // EngineStatus, which also resets GPS state and drops services; the reentrant monitor
            // allows the nested synchronized call.
            case DO_ENGINESTATUS_TIMEOUT:
                DebugLogger.D2(logname, EngineStatusName(mCurrent.status) + " TIMEOUT");
                Application.anApplication.cancelStartupTimeout();
                Application.anApplication.startupTimeoutPopup();
                EngineStatus(100); // NNG_ENGINE_CREATED
                break;
            case DO_POLL_GPS_ENABLED:
                update_denied();
                break;
            } // end switch
        }

        /**
         * Both listeners must report denial to set GPS_DENIED; a wanted GPS_DENIED becomes
         * GPS_ENABLED once they no longer do, and do_gpsstatus then turns it into GPS_CONNECTED.
         */
        private void update_denied() {
            boolean isGpsDenied =
                LocationListenerImpl.isGpsDenied() &&
                NmeaListenerImpl.isGpsDenied();
            DebugLogger.D5(logname, "update_denied: " +
                    "isGpsDenied = " + isGpsDenied +
                    ", ui_gpsListener = " + mWanted.ui_gpsListener +
                    ", gpsStatus = " + mCurrent.gpsStatus +
                    ", mWanted.gpsListener = " + mWanted.gpsListener
                    );
            if (isGpsDenied) {
                DebugLogger.D5(logname, "user had turned GPS off, while iGO was suspended");
                mWanted.gpsStatus = GPS_DENIED;
            } else if (mWanted.gpsStatus == GPS_DENIED) {
                DebugLogger.D5(logname, "user had turned GPS on, while iGO was suspended");
                mWanted.gpsStatus = GPS_ENABLED;
            }
        }

        /**
         * consts for checkStatus
         */
        private static final int
          DO_LOWMEMORY = 1;
        private static final int
          DO_STARTENGINE = 3;
        private static final int
          DO_STOPENGINE = 5;
        private static final int
          DO_RESUMEENGINE = 6;
        private static final int
          DO_SUSPENDENGINE = 7;
        private static final int
          DO_SLEEP = 8;
        private static final int
          DO_ENGINESTATUS_TIMEOUT = 9;
        private static final int
          DO_ENGINESTATUS_AS_WANTED = 10;
        private static final int
          DO_RUNCYCLE = 12;
        private static final int
          DO_SETLOCATIONLISTENER = 13;
        private static final int
          DO_GPSSTATUS = 15;
        private static final int
          DO_ASSUME_GPS_CONNECTED = 16;
        private static final int
          DO_LOCCHANGED_NETWORK = 17;
        private static final int
          DO_LOCCHANGED_GPS = 18;
        private static final int
          DO_ORIENTATIONCHANGED = 19;
        private static final int
          DO_TIMECHANGE = 20;
        private static final int
          DO_CALLNNG = 21;
        private static final int
          DO_GARBAGECOLLECT = 22;
        private static final int
          DO_ANDROIDGO = 23;
        private static final int
          DO_INTERRUPTED = 24;
        private static final int
          DO_POLL_GPS_ENABLED = 25;
        private static final int
          DO_SATSCHANGED_GPS = 26;

        private static String todoName(int todo) {
            switch (todo) {
            case DO_LOWMEMORY: return "DO_LOWMEMORY";
            case DO_STARTENGINE: return "DO_STARTENGINE";
            case DO_STOPENGINE: return "DO_STOPENGINE";
            case DO_RESUMEENGINE: return "DO_RESUMEENGINE";
            case DO_SUSPENDENGINE: return "DO_SUSPENDENGINE";
            case DO_SLEEP: return "DO_SLEEP";
            case DO_ENGINESTATUS_TIMEOUT: return "DO_ENGINESTATUS_TIMEOUT";
            case DO_ENGINESTATUS_AS_WANTED: return "DO_ENGINESTATUS_AS_WANTED";
            case DO_RUNCYCLE: return "DO_RUNCYCLE";
            case DO_SETLOCATIONLISTENER: return "DO_SETLOCATIONLISTENER";
            case DO_GPSSTATUS: return "DO_GPSSTATUS";
            case DO_ASSUME_GPS_CONNECTED: return "DO_ASSUME_GPS_CONNECTED";
            case DO_LOCCHANGED_NETWORK: return "DO_LOCCHANGED_NETWORK";
            case DO_LOCCHANGED_GPS: return "DO_LOCCHANGED_GPS";
            case DO_ORIENTATIONCHANGED: return "DO_ORIENTATIONCHANGED";
            case DO_TIMECHANGE: return "DO_TIMECHANGE";
            case DO_CALLNNG: return "DO_CALLNNG";
            case DO_GARBAGECOLLECT: return "DO_GARBAGECOLLECT";
            case DO_ANDROIDGO: return "DO_ANDROIDGO";
            case DO_INTERRUPTED: return "DO_INTERRUPTED";
            case DO_POLL_GPS_ENABLED: return "DO_POLL_GPS_ENABLED";
            case DO_SATSCHANGED_GPS : return "DO_SATSCHANGED_GPS";
            }
            return "todoName: <update this table>";
        }

        // with setting this below 100ms we could have a busy wait loop
        private static final int
          min_timeout_foreground = 100;

        /** minimum time between 2 do_setlocationlistener calls; filters out flapping engine states */

        private static final int
          min_setlistener_timeout = 1000;

        /** whether do_sleep() may wait long (engine paused or not running) */
        private boolean sleep_well;
        /**
         * Set when do_sleep's wait is interrupted; checkAbnormalStatus then queues a stop, and
         * DO_INTERRUPTED ends the thread when the engine is not running.
         */
        private boolean interrupted = false;
        /**
         * Set by do_stopengine and reset in run's finally block.
         */
        private boolean terminateThreadRequested = false;

        /**
         * Counters that limit the GPS-enabled poll to one per sleep.
         */
        private int
          sleepTestIndex_poll_gps_enabled = 0,
          sleepIndex = 0;
        private int max_timeout_foreground = 0;

        /**
         * Starts at construction time, so the first DO_GARBAGECOLLECT comes one
         * memorywatcher_timeout_foreground period later.
         */
        private long memorywatcher_last = SystemClock.elapsedRealtime();
        private int orientation_current = -1; // unknown


        private boolean first_position_processed;

        /**
         * Fills NNG.intParams before NNG.StartEngine; slot 2 uses the same startengine_timeout key
         * and default that checkStatus uses for its timeout.
         */
        private void setStartEngineIntParams(final IgoActivity igoActivity) {
            final Application.ScreenSizes screenSizes =
                    Application.anApplication.getScreenSizes();

            NNG.intParams[2] =
                Config.getInt("debug", "startengine_timeout", 120000);
            NNG.intParams[1] =
                Config.getInt("debug", "cache_size", 20000000);
            NNG.intParams[4] = screenSizes.mSize_x;
            NNG.intParams[5] = screenSizes.mSize_y;
            NNG.intParams[6] = screenSizes.mSize_x2;
            NNG.intParams[7] = screenSizes.mSize_y2;

        }

        /**
         * Cleared by do_assume_gps_connected and never set back to true in this class, so it stays
         * false for the rest of the thread's life.
         */
        private boolean no_locchanged_yet = true;
        /** when the last valid position was processed */
        private long locChanged_valid_processed_at;
        private long nmeaReceived_processed_at;
        private long satsChanged_processed_at;
        private long locChanged_processed_at;

        /**
         * Engine states are queued rather than overwritten; see statusQueue.
         */
        public synchronized void want(final int ns) {
            DebugLogger.D5(logname, "wantedStatus: " + EngineStatusName(ns));
            mWanted.statusQueue.add(Integer.valueOf(ns));
            notifyStatusThread();
        }

        /**
         * Returns a copy taken under the lock, so callers read status without holding the monitor.
         */
        private synchronized Current getCurrent() {
            return mCurrent.copy();
        }

        @Override
        public void run() {
            try {
                    // Repeats until a stop is requested or runCycle returns false; the finally
                    // block quits the handler thread and clears the static reference, so the next
                    // getStatusThread creates a fresh thread.
                    for (;!terminateThreadRequested;) {
                        boolean performMore = runCycle();
                        if(!performMore) {
                            return;
                        }
                    }
            } finally {
                mHandlerThread.quit();
                setStatusThread(null);
                DebugLogger.D3(logname, "Status thread stopped.");
                terminateThreadRequested = false;
            }
        }

        private HandlerThread mHandlerThread;
        private Handler mHandler;

        /** @see ServerRunner#runOnHandlerThread(Runnable) */
        public void runOnHandlerThread(Runnable runnable) {
            // Runs inline when already on the handler thread; otherwise the runnable is posted and
            // runs later.
            if(Thread.currentThread() == mHandlerThread) {
                runnable.run();
            } else {
                mHandler.post(runnable);
            }
        }

        /**
         * One step: prechecks outside the lock, then under the lock checkStatus, checkSleep, an
         * optional sleep, updateStatus and snapshot copies, then the chosen NNG action on the
         * copies outside the lock. Returns false only for DO_STOPENGINE and DO_INTERRUPTED.
         */
        private boolean runCycle () {
            long now = SystemClock.elapsedRealtime();
            int gpsStatusBefore;
            IMapView mapView;
            Current current;
            Wanted wanted;
            Application.getIgoActivity();
            mapView = Application.getMapView();
            // Reads mCurrent before the lock is taken, so it calls AndroidGo without holding the
            // monitor.
            mWanted.prechecked_androidgo = mCurrent.isRunning() && NNG.IsIntroEnded() && AndroidGo.getInstance().hasActionsToProcess();
            mWanted.prechecked_resumedStatus = ResumeHandler.INSTANCE.getState();
            int todo;
            Runnable runnable;

            synchronized (this) {
                gpsStatusBefore = mCurrent.gpsStatus;
                checkAbnormalStatus();
                runnable = this.wantCallNNG.peek();

                // checkSleep may turn a DO_SLEEP into a listener switch-off or a GPS-enabled poll.
                todo = checkSleep(checkStatus(runnable, now, mapView));
                if (todo == DO_SLEEP) {
                    do_sleep();
                    // After sleeping nothing is done this cycle; the next cycle re-evaluates with
                    // whatever arrived meanwhile.
                    todo = DO_RUNCYCLE;
                }
                updateStatus(todo);
                // The copies let the do_* methods run without the lock while other threads keep
                // updating mWanted.
                wanted = mWanted.copy();
                current = mCurrent.copy();
            } // end synchronized
            DebugLogger.D5(logname, "todo: " + todoName(todo));

            switch (todo) {
            case DO_GARBAGECOLLECT:
                int free = Application.freeMemory();
                DebugLogger.D5(logname, "Free memory = " + (free>>10) + " KB");
                // Reports the Java free memory to NNG, then logs how much was gained.
                NNG.SetJavaFreeMemory(free);

                int freeAfter = Application.freeMemory();
                DebugLogger.D5(logname, "After freeing = " + (freeAfter>>10) + " KB" +
                        "  (Gain: " + ((0.0+freeAfter-free)/1024) + " KB)");

                memorywatcher_last = now;
                break;
            case DO_LOWMEMORY:
                int free0 = Application.freeMemory();
                // Asks NNG to free the configured amount, 12000000 bytes by default.
                int howMuch = Config.getInt("android", "on_low_memory", 12000000);
                DebugLogger.D4(logname, "onLowMemory started: freeMemory = " +
                    (free0>>10) + " KB wanted = " + (howMuch>>10) + " KB");
                NNG.SetJavaFreeMemory(free0);
                NNG.garbageCollect(howMuch,true);
                DebugLogger.D4(logname, "onLowMemory finished: freeMemory = " +
                    (Application.freeMemory()>>10) + " KB");
                break;
            case DO_STARTENGINE:
                do_startengine(current);
                break;
            case DO_STOPENGINE:
                do_stopengine();
                return false;
            case DO_SUSPENDENGINE:
                do_suspendengine();
                break;
            case DO_RESUMEENGINE:
                do_resumeengine(now);
                break;
            case DO_SETLOCATIONLISTENER:
                do_setlocationlistener(wanted);
                break;
            case DO_GPSSTATUS:
                DebugLogger.D5(logname, "do_gpsstatus: " + gpsStatusText(gpsStatusBefore) + " -> " +
                        gpsStatusText(wanted.gpsStatus));
                do_gpsstatus(wanted);
                break;
            case DO_SATSCHANGED_GPS:
                do_satschanged_gps(wanted);
                break;
            case DO_ASSUME_GPS_CONNECTED:
                do_assume_gps_connected(wanted);
                break;
            case DO_LOCCHANGED_GPS:
                do_locchanged_gps(wanted, now);
                break;
            case DO_LOCCHANGED_NETWORK:
                do_locchanged_network(wanted, now);
                break;
            case DO_ORIENTATIONCHANGED:
                do_orientationchanged(wanted, mapView);
                break;
            case DO_TIMECHANGE:
                do_timechange();
                break;
            case DO_CALLNNG:
                // Already removed from the queue in updateStatus, so it runs exactly once.
                runnable.run();
                break;
            case DO_ANDROIDGO:
                AndroidGo.getInstance().process();
                break;
            case DO_INTERRUPTED:
                return false;
            default:
                break;
            } // end switch (todo)

            return true;
        }

        /**
         * waits until the status thread reaches do_sleep(), or the timeout elapses
         */
        public void waitForWait(final long timeout) {
            synchronized (sleepEvent) {
                sleepEvent[0] = false;
                for (;sleepEvent[0] == false;) {
                    DebugLogger.D5(logname, "waitForWait begin");
                    try {
                        if (timeout <= 0) {
                            sleepEvent.wait();
                        } else {
                            sleepEvent.wait(timeout);
                            break;
                        }
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                DebugLogger.D5(logname, "waitForWait end");
            }
        }
    }

    /**
     * wakes up the status thread so it rechecks the state
     */
    public static void notifyStatusThread() {
        // Creates and starts the thread if needed, then takes its monitor so notify() is allowed.
        StatusThread st = getStatusThread();
        synchronized(st) {
            st.notifyStatusThread();
        }
    }

    /**
     * The class lock lets concurrent callers create at most one thread; the nested
     * notifyStatusThread re-enters this method and finds statusThread already set.
     */
    static synchronized public StatusThread getStatusThread() {
        if (statusThread == null) {
            DebugLogger.D3(logname, "Creating status thread");
            statusThread = new StatusThread();
            statusThread.start();
            notifyStatusThread();
        }
        return statusThread;
    }

    /**
     * returns the status thread without creating it
     *
     * @return the status thread, or null
     */
    public static StatusThread tryGetStatusThread() {
        return statusThread;
    }

    /**
     * used only for logging
     */
    private static String gpsStatusText(final int gpsStatus) {
        switch (gpsStatus) {
        case GPS_CONNECTED:
            return "GPS_CONNECTED";
        case GPS_DISCONNECTED:
            return "GPS_DISCONNECTED";
        case GPS_LOST:
            return "GPS_LOST";
        case GPS_DENIED:
            return "GPS_DENIED";
        case GPS_ENABLED:
            return "GPS_ENABLED";
        default:
            return gpsStatus + "";
        }
    }

    private static void OrientationChanged(int orientation) {
        getStatusThread().wantOrientation(orientation);
    }

    /**
     * Only run calls this, with null, as the thread ends.
     */
    synchronized private static void setStatusThread(StatusThread _statusThread) {
        statusThread = _statusThread;
    }

    public static void uiWantGpsListener(boolean gpsListener) {
        DebugLogger.D5(logname, "uiWantGpsListener: " + gpsListener);
        getStatusThread().uiWantGpsListener(gpsListener);
    }

    /**
     * ORIENTATION_LANDSCAPE becomes 1; portrait and every other configuration value become 0.
     */
    public static void setOrientation(final int orientation) {
        DebugLogger.D5(logname, "setOrientation: " + orientation);
        switch (orientation) {
        case Configuration.ORIENTATION_LANDSCAPE:
            OrientationChanged(1); // landscape
            break;
        default:
            OrientationChanged(0); // portrait
            break;
        }
    }

    public static void onLowMemory() {
        getStatusThread().onLowMemory();
    }

    /**
     * Returns true at once for STOPPED or DESTROYED when no thread exists. Otherwise it waits for
     * a thread to appear (polling every 10 ms), then waits on its monitor until mCurrent.status
     * equals ns. A timeout of 0 or less never expires; for example, a timeout of 2000 returns
     * false if the status has not arrived 2000 ms after the call.
     */
    public static boolean waitForEngineStatus(int ns, long timeout)
            throws InterruptedException {
    	StatusThread tst = tryGetStatusThread();
        // without a status thread the engine is stopped or destroyed
        if (tst == null && (ns == 800 || ns == 900)) {
            return true;
        }
        long deadline = timeout > 0
                ? SystemClock.elapsedRealtime() + timeout
                        : Long.MAX_VALUE;

        if (tst == null) {
            DebugLogger.D4(logname, "Waiting for status thread to be created");
            while ((tst = tryGetStatusThread()) == null) {
                Thread.sleep(10);
                if (deadline < SystemClock.elapsedRealtime()) {
                    return false;       // timed out
                }
            }
            DebugLogger.D4(logname, "Status thread to be created");
        }

        // This first read is done without the lock; the loop below re-checks under the monitor
        // before waiting.
        if (tst.mCurrent.status != ns) {
            DebugLogger.D4(logname, "Waiting to reach status: " + EngineStatusName(ns));
            synchronized (tst) {
                while (true) {
                    if (tst.mCurrent.status == ns) {
                        DebugLogger.D4(logname, "Status reached: " + EngineStatusName(ns));
                        break;
                    } else {
                        // EngineStatus() notifies this monitor on every status report, which wakes
                        // this wait; a deadline already passed ends it.
                        final long left = deadline - SystemClock.elapsedRealtime();
                        if (left <= 0) {
                            return false;   // timed out
                        }
                        tst.wait(left);
                    }
                }
            }
        }

        return true;
    }

    public static void onLocationChanged(Location loc) {
        getStatusThread().onLocationChanged(loc);
    }

    public static void onNmeaReceived(long timeStamp, String nmeaSentence) {
        getStatusThread().onNmeaReceived(timeStamp, nmeaSentence);
    }

    public static void onSatellitesChanged() {
        getStatusThread().onSatellitesChanged();
    }

    public static void callNNG(Runnable runnable, int for_engineIndex) {
        getStatusThread().callNNG(runnable, for_engineIndex);
    }

    public static void wantGpsStatus(final int ns) {
        DebugLogger.D5(logname, "wantGpsStatus(" + gpsStatusText(ns) + ") called");
        getStatusThread().wantGpsStatus(ns);
    }

    public static boolean isEngineRunning() {
        StatusThread tst = tryGetStatusThread();
        return tst != null && tst.getCurrent().isRunning();
    }

    /**
     * Runs on its own thread: it reloads config before and after media scanning, gives up without
     * an SD card, queues a start, waits up to 30 seconds for the status thread to sleep, then
     * suspends if no activity appeared for background navigation.
     */
    public static void startServerAfterMediaScan(final boolean background_navigation) {
        ServerRunner.background_navigation = background_navigation;
        new Thread("ServerRunner.startServerAfterMediaScan") {
            @Override
            public void run() {
                Config.reload(Config.RELOAD_BEFORE_MEDIA_SCANNING);
                Application.waitMediaScanning();
                Config.reload(Config.RELOAD_AFTER_MEDIA_SCANNING);
                if (! Application.checkForSDCard(false)) {
                    return;
                }
                startServer();
                waitForWait(30000);
                if (background_navigation && Application.getIgoActivity() == null) {
                    DebugLogger.D4(logname, "We are still in background: calling suspendServer");
                    suspendServer();
                }
            }
        }.start();
    }

    public static void startServer() {
        DebugLogger.D4(logname, "startServer");
        // Queues the request; the status thread acts on it in a later cycle.
        getStatusThread().want(500); // NNG_ENGINE_STARTED
    }

    public static void stopServer() {
        DebugLogger.D4(logname, "stopServer");
        getStatusThread().want(800); // NNG_ENGINE_STOPPED
    }

    public static void suspendServer() {
        // Acted on only while the engine is running; otherwise checkStatus discards it.
        getStatusThread().want(2400); // NNG_ENGINE_LOST_FOCUS
    }

    public static void resumeServer() {
        getStatusThread().want(2200); // NNG_ENGINE_SET_FOCUS
    }

    public static String getEngineStatusName() {
        return StatusThread.EngineStatusName(getStatusThread().getCurrent().status);
    }

    public static int getEngineIndex() {
        return engineIndex;
    }

    public static void requestTimeChange() {
        getStatusThread().requestTimeChange();
    }

    /**
     * runs the runnable on the status thread's handler thread
     *
     * @param runnable
     */
    public static void runOnHandlerThread(Runnable runnable) {
        getStatusThread().runOnHandlerThread(runnable);
    }

    /** run when the engine reaches NNG_ENGINE_STARTED */
    public static final List<Runnable> postStartEngineHooks = new ArrayList<Runnable>();

    public static void waitForWait(long timeout) {
        getStatusThread().waitForWait(timeout);
    }

    public static void addEngineStoppedCallback(Runnable runnable) {
        sEngineStoppedCallbacks.add(runnable);
    }

    /**
     * Returns at once without a thread or outside 600/700. The 10 ms timed waits release the
     * monitor so EngineStatus can update the status; an interrupt ends the wait after printing the
     * stack trace.
     */
    public static void waitForClosingIgo() {
        StatusThread tst = tryGetStatusThread();
        if (tst == null) {
            return;
        }
        if (tst.isStopping()) {
            try {
                synchronized (tst) {
                    while (tst.isStopping()) {
                        tst.wait(10);
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets the engine-side wish, which is then combined with the user's choice when the listeners
     * are switched.
     */
    public static void setGpsListener(boolean onOff) {
        getStatusThread().setGpsListener(onOff);
    }
}
