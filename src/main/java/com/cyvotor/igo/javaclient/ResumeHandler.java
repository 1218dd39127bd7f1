/*
 * Decides whether the navigation app runs in the foreground, keeps working in the background or is
 * fully paused, and switches sensors, locks, map view and server to match. Activity lifecycle
 * calls, screen and user-present broadcasts, phone-state changes and GPS fixes each update a flag,
 * then call doTheJob, which recomputes the state from all flags together. Entering FOREGROUND
 * calls resumeApp and leaving it calls pauseApp. In any state other than FULLY_PAUSED, a retest is
 * scheduled through a wall-clock timer thread that posts back to the UI thread. Callers must
 * invoke start before the other methods, and nativeLoaded before the state can leave FULLY_PAUSED.
 */
package com.cyvotor.igo.javaclient;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.SystemClock;

import com.cyvotor.igo.javaclient.matek.GeoArea;

import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * handle iGO's foreground and background activity
 *
 * 1) be aware of the device & application status on several levels
 *
 * 2) after a certain idle time turn everything off ( iGO "goes to sleep" )
 *
 * 3) schedule the waking up of iGO in time
 *
 */
public enum ResumeHandler {

    INSTANCE;

    static private final String logname = "ResumeHandler";

    private Activity mActivity;
    private GeoArea backgroundWalkArea;
    private KeyguardManager mKeyguardManager;
    private State mState;

    private String mPhoneState = "";
    /**
     * Records whether a call began while the app was in the foreground or the background; while
     * set, the background state is kept and the idle shutdown is skipped.
     */
    private PhoneInterrupt mInterruptedByPhone;
    private boolean mIgnoreKeyGuard;
    /**
     * Reset to false by start, so every new activity waits again for nativeLoaded.
     */
    private boolean mNativeLoaded = false; // this flag ignores any GUI operations until native code is loaded
    private boolean mResumed = false; // from life cycle of activity
    private boolean mScreenOn = true;
    private boolean shutdownBlockedBySleepManager = false;
    /**
     * Elapsed-realtime start of the idle countdown: the background shutdown fires once
     * background_shutdown_timeout has passed since this moment.
     */
    private long should_not_had_shutdown_at;
    private CopyOnWriteArrayList<OnActivityStateChangeListener> mListeners;

    private Runnable mIsOnTheRoadRunnable;
    private Runnable mRetestRunnable;
    private HandlerWithWalltime mHandler;

    // time of the last answer of the engine, results are cached for 5 seconds
    private long ontheroad_was_true_at;
    private long ontheroad_was_false_at;

    {
        mIgnoreKeyGuard = Config.getBool( "android", "ignore_keyguard", false );
        mInterruptedByPhone = PhoneInterrupt.IBP_NO;
        mListeners = new CopyOnWriteArrayList<>();
        ontheroad_was_true_at = 0;
        ontheroad_was_false_at = 0;
        mActivity = null;
        mState = State.FOREGROUND;
    }

    private enum PhoneInterrupt {
        IBP_NO,
        IBP_BG, // iGO was in the background when the interrupt has happened
        IBP_FG, // foreground
    }

    public enum State {
        FOREGROUND, // when resumed
        FOREGROUND_BLOCKED_BY_KEYGUARD,
        BACKGROUND,
        FULLY_PAUSED
    }

    static public interface OnActivityStateChangeListener {
        public void onPause();
        public void onResume();
    }

    /**
     * Order of checks matters: a resumed activity with the screen on wins, then an active phone
     * interrupt, then screen on (idle check), then resumed with screen off (left unchanged), then
     * the background navigation flag. Example: paused, screen off, no call and
     * background_navigation false gives FULLY_PAUSED and pauseApp, if the state was different
     * before.
     */
    private synchronized void doTheJob() {
        if ( !mNativeLoaded ) {
            DebugLogger.D4( logname, "doTheJob: native not loaded" );
            // No retest is armed on this path; the state is evaluated again when nativeLoaded
            // posts doTheJob.
            mState = State.FULLY_PAUSED; // disallow any higher level functions before native code is loaded
            return;
        }

        State new_state;
        long currentTime = SystemClock.elapsedRealtime();
        if ( mResumed && mScreenOn )
            if ( isKeyGuardOn() ) {
                DebugLogger.D4( logname, "doTheJob: resumed  &&  screen on  &&  keyguard" );
                new_state = State.FOREGROUND_BLOCKED_BY_KEYGUARD;
            } else {
                DebugLogger.D4( logname, "doTheJob: resumed  &&  screen on  && no keyguard" );
                new_state = State.FOREGROUND;
            }
        else if ( mInterruptedByPhone != PhoneInterrupt.IBP_NO ) {
            DebugLogger.D4( logname, "doTheJob: interrupted by phone" );
            new_state = State.BACKGROUND;
        } else if ( mScreenOn ) {
            if ( shouldShutdown( currentTime ) ) {
                DebugLogger.D4( logname, "doTheJob: nothing to do in the background" );
                new_state = State.FULLY_PAUSED;
            } else {
                DebugLogger.D4( logname, "doTheJob: screen on" );
                new_state = State.BACKGROUND;
            }
        } else if ( mResumed ) {
            DebugLogger.D4( logname, "doTheJob: resumed, this should be a transient state only" );
            // Returns before any state change or retest, so the next broadcast or lifecycle call
            // has to trigger the next evaluation.
            return; // this must be a transient state that requires checking some other state in a short period of time
        } else if ( ServerRunner.background_navigation ) {
            DebugLogger.D4( logname, "doTheJob: screen off, running in background" );
            new_state = State.BACKGROUND;
        } else {
            DebugLogger.D4( logname, "doTheJob: nothing to do" );
            new_state = State.FULLY_PAUSED;
        }

        // resumeApp and pauseApp run only on an actual transition; moving from BACKGROUND to
        // FULLY_PAUSED still calls pauseApp again.
        boolean do_state_change = ( mState != new_state );
        mState = new_state;

        if ( mState == State.FOREGROUND ) {
            // Each foreground evaluation restarts the idle countdown and clears the walk area, so
            // the background timeout counts from the last time the user saw the app.
            resetMoving( currentTime );
            if ( do_state_change )
                resumeApp();
        } else if ( do_state_change )
            pauseApp();

        // startRetestTimer first removes any pending retest, so there is at most one retest queued
        // from this path.
        if ( mState != State.FULLY_PAUSED )
            startRetestTimer( currentTime );
    }

    private void handleScreenOn( boolean screen_on ) {
        DebugLogger.D4( logname, "Screen :" + ( screen_on ? "on" : "off" ) + " START. Current state: " + mState );
        mScreenOn = screen_on;
        doTheJob();
        DebugLogger.D4( logname, "Screen :" + ( screen_on ? "on" : "off" ) + " END. Current state: " + mState );
    }

    private boolean isKeyGuardOn() {
        // Returns false when mIgnoreKeyGuard is set. mKeyguardManager is set only in start, so
        // this must not run before start.
        return !mIgnoreKeyGuard && mKeyguardManager.inKeyguardRestrictedInputMode();
    }

    private boolean isMoving() {
        // Moving means the GPS fixes gathered since the last reset span more than
        // background_shutdown_distance; with no fix since the reset the area is null and this is
        // false.
        return ( backgroundWalkArea != null && backgroundWalkArea.metricRadius() > Config.background_shutdown_distance );
    }

    /**
     * Answers from a 5-second cache of the engine's reply; the true cache is checked first, so it
     * wins if both are fresh. On a miss it returns true and queues IsOnTheRoadRunnable on the
     * engine, which stores the real answer and calls doTheJob again. Example: true stored at 10000
     * ms, now 14000 gives cached true; at 15000 it queries again.
     */
    private boolean isOnTheRoad( long currentTime ) {
        boolean ret;
        if ( ontheroad_was_true_at + 5000 > currentTime ) {
            ret = true;
            DebugLogger.D4( logname, "ontheroad cached true" );
        } else if ( ontheroad_was_false_at + 5000 > currentTime ) {
            ret = false;
            DebugLogger.D4( logname, "ontheroad cached false" );
        } else {
            ret = true;
            ServerRunner.callNNG( mIsOnTheRoadRunnable, ServerRunner.getEngineIndex() );
            DebugLogger.D4( logname, "ontheroad faked true, will be recached soon" );
        }
        return ret;
    }

    private void killRetestTimer() {
        mHandler.removeCallbacks( mRetestRunnable );
    }

    private void pauseApp() {
        DebugLogger.D4( logname, "pauseApp" );

        Application.stopSensors();

        IgoActivity igoActivity = Application.getIgoActivity();
        if ( igoActivity != null ) {
            igoActivity.stopLocks( true );
        }

        // Server suspension comes last, after sensors and the activity locks are stopped.
        ServerRunner.suspendServer();
    }

    private void resetMoving( long currentTime ) {
        should_not_had_shutdown_at = currentTime;
        backgroundWalkArea = null;
    }

    private void resumeApp() {
        DebugLogger.D4( logname, "resumeApp" );

        IgoActivity igoActivity = Application.getIgoActivity();
        if ( igoActivity != null ) {
            // Passes true only when a call interrupted the app in the foreground.
            igoActivity.startLocks( mInterruptedByPhone == PhoneInterrupt.IBP_FG );
            igoActivity.resumeMapView();
        }

        ServerRunner.resumeServer();
        Application.startSensors();

        Sound.getInstance().OnResume();
    }

    /**
     * Records the phone interrupt. It is returning from a foreground interruption that can bring
     * the activity back, after 2000, unless disable_restart_after_phone_call is set. When a call
     * interrupts the foreground, the locks are restarted with true.
     */
    private void setInterruptedByPhone( PhoneInterrupt interrupted_by_phone, boolean in_call ) {
        DebugLogger.D4( logname, "setInterruptedByPhone: " + mInterruptedByPhone + " -> " + interrupted_by_phone );

        final IgoActivity igoActivity = Application.getIgoActivity();

        // Branches on the previous interrupt value; interrupted_by_phone is the new one and is
        // stored at the end.
        switch ( mInterruptedByPhone ) {

            case IBP_BG:
                break;

            case IBP_FG:
                switch ( interrupted_by_phone ) {
                    case IBP_BG:
                    case IBP_FG:
                        break;

                    default:
                        // A call that is still active means the phone app stays on top, so no
                        // restart is scheduled.
                        if ( in_call )
                            DebugLogger.D4( logname, "setInterruptedByPhone: NOT coming back" );
                        else {
                            if ( !Config.disable_restart_after_phone_call ) {
                                DebugLogger.D4( logname, "setInterruptedByPhone: coming back" );
                                if ( igoActivity == null )
                                    IgoActivity.startInForeground( 2000 );
                                else
                                    igoActivity.runOnUiThread( new Runnable() {
                                        @Override
                                        public void run() {
                                            IgoActivity.startInForeground( 2000 );
                                        }
                                    } );
                            }
                        }
                }
                break;

            default:
                // Only a switch from no interrupt to a foreground interrupt restarts the locks; a
                // background interrupt changes nothing here.
                switch ( interrupted_by_phone ) {
                    case IBP_FG:
                        if ( igoActivity != null ) {
                            igoActivity.stopLocks( false );
                            igoActivity.startLocks( true );
                        }
                        break;
                }
        }
        mInterruptedByPhone = interrupted_by_phone;
    }

    /**
     * Returns true when the app may go to sleep. It never sleeps when the sleep manager blocks it
     * or the timeout is zero or negative. Example: timeout 600000, countdown started at 100000,
     * now 650000, on the road and not moving: 700000 > 650000, so false.
     */
    private boolean shouldShutdown( long currentTime ) {
        if ( shutdownBlockedBySleepManager || Config.background_shutdown_timeout <= 0 )
            return false;

        boolean ret = true;
        boolean on_the_road = isOnTheRoad( currentTime );

        if ( !on_the_road ) {
            // Leaving the road means an immediate sleep, without waiting for the timeout.
            if ( mState != State.FULLY_PAUSED ) //  in FULLY_PAUSED state shouldShutdown is called just to check whether it is OK not to schedule next retest
                DebugLogger.D4( logname + ":shouldShutdown", "Not on the road: going to sleep" );
        } else if ( isMoving() ) {
            // Movement restarts the countdown, so a driving user keeps the app alive indefinitely.
            resetMoving( currentTime );
            ret = false;
            DebugLogger.D4( logname + ":shouldShutdown", "On the road and moving" );
        } else if ( should_not_had_shutdown_at + Config.background_shutdown_timeout > currentTime ) {
            ret = false;
        } else
            DebugLogger.D4( logname + ":shouldShutdown", "nothing happened for a while --> iGO is forgotten --> going to sleep." );

        return ret;
    }

    /**
     * Schedules the next doTheJob for when the idle timeout would expire, but never sooner than 30
     * seconds. Example: countdown start 100000, timeout 600000, now 200000 gives max(700000,
     * 230000) = 700000, so 500 seconds from now.
     */
    private void startRetestTimer( long currentTime ) {
        killRetestTimer();
        long retest_at = Math.max( should_not_had_shutdown_at + Config.background_shutdown_timeout, currentTime + 30 * 1000 );
        DebugLogger.D5( logname, "startRetestTimer: " + ( retest_at - currentTime ) / 1000 + " secs from now on." );
        if ( !mHandler.postDelayed( mRetestRunnable, retest_at - currentTime ) )
            DebugLogger.D2( logname, "startRetestTimer:postAtTime FAILED" );
    }

    private void userPresent() {
        DebugLogger.D4( logname, "User Present START. Current state: " + mState );
        doTheJob();
        DebugLogger.D4( logname, "User Present END. Current state: " + mState );
    }

    /**
     * The new listener gets onResume or onPause at once, so it learns the current lifecycle state
     * without waiting for the next change. The copy-on-write list lets this run while pauseCalled
     * or resumeCalled iterate.
     */
    public void addListener( OnActivityStateChangeListener listener ) {
        DebugLogger.D4( logname, "OnResume listener added" );
        mListeners.add( listener );
        if ( mResumed )
            listener.onResume();
        else
            listener.onPause();
    }

    public synchronized State getState() {
        return mState;
    }

    // NO WARRANTY FOR CORRECTNESS: safe to use in GUI thread only
    public State getState_NOTSYNCHRONIZED() {
        Application.getIgoActivity();
        return mState;
    }

    /**
     * doTheJob is posted to the UI thread rather than called here; with no activity at hand, the
     * state stays FULLY_PAUSED until the next broadcast or lifecycle call.
     */
    public synchronized void nativeLoaded() {
        mNativeLoaded = true;

        DebugLogger.D4( logname, "Native Loaded: " + mNativeLoaded + ". Current state: " + mState );

        IgoActivity igoActivity = Application.getIgoActivity();
        if ( igoActivity != null )
            igoActivity.runOnUiThread( new Runnable() {
                @Override
                public void run() {
                    doTheJob();
                }
            } );

        DebugLogger.D4( logname, "Native Loaded END. Current state: " + mState );
    }

    /**
     * Each accepted fix grows backgroundWalkArea, which isMoving compares with the shutdown
     * distance; the first fix after resetMoving starts a new area.
     */
    public synchronized void onLocationChanged( Location location ) {
        // only gps fixes count, anything else extends the area with null
        if ( location != null && !"gps".equalsIgnoreCase( location.getProvider() ) )
            location = null;

        if ( backgroundWalkArea != null )
            backgroundWalkArea.extend( location );
        else
            backgroundWalkArea = new GeoArea( location );
    }

    public synchronized void pauseCalled() {
        DebugLogger.D4( logname, "onPause START. Current state: " + mState );
        // The state is recomputed before the listeners are told, so they see the new state.
        mResumed = false;
        doTheJob();
        for ( OnActivityStateChangeListener listener : mListeners )
            listener.onPause();
        DebugLogger.D4( logname, "onPause END. Current state: " + mState );
    }

    public void removeListener( OnActivityStateChangeListener listener ) {
        DebugLogger.D4( logname, "OnResume listener removed" );
        mListeners.remove( listener );
    }

    /**
     * should be called from the GUI thread
     */
    public synchronized void resumeCalled() {
        DebugLogger.D4( logname, "onResume START. Current state: " + mState );

        // The state is recomputed before the listeners are told, so the app is already resumed
        // when onResume reaches them.
        mResumed = true;
        doTheJob();
        for ( OnActivityStateChangeListener listener : mListeners )
            listener.onResume();

        DebugLogger.D4( logname, "onResume END. Current state: " + mState );
    }

    /**
     * Posts without first removing a pending retest, unlike startRetestTimer.
     */
    public void retest( long millisec ) {
        mHandler.postDelayed( mRetestRunnable, millisec );
    }

    /**
     * Takes the telephony state strings RINGING, OFFHOOK and IDLE and ignores any other string,
     * leaving mPhoneState as it was. Example: IDLE to RINGING while FOREGROUND gives IBP_FG;
     * RINGING to OFFHOOK keeps it; OFFHOOK to IDLE clears it, restarts the idle countdown and may
     * bring the activity back.
     */
    public synchronized void setPhoneState( String state ) {
        DebugLogger.D4( logname, "setPhoneState START. Current state: " + mState );

        PhoneInterrupt new_interrupted_by_phone = mInterruptedByPhone;

        boolean was_in_call = "RINGING".equals( mPhoneState ) || "OFFHOOK".equals( mPhoneState );
        boolean in_call = "RINGING".equals( state ) || "OFFHOOK".equals( state );
        if ( in_call || "IDLE".equals( state ) ) {
            DebugLogger.D4( logname, "setPhoneState " + mPhoneState + " -> " + state );

            // Audio focus is given up for every ringing or off-hook state, including the move from
            // ringing to off-hook.
            if ( in_call )
                NNG.OnAudioFocusLoss();

            if ( ( was_in_call ) ) {
                if ( !in_call ) {
                    new_interrupted_by_phone = PhoneInterrupt.IBP_NO;

                    if ( mInterruptedByPhone != PhoneInterrupt.IBP_NO )
                        resetMoving( SystemClock.elapsedRealtime() );
                }
            } else if ( in_call )
                if ( mInterruptedByPhone == PhoneInterrupt.IBP_NO )
                    switch ( mState ) {
                        case FOREGROUND:
                        case FOREGROUND_BLOCKED_BY_KEYGUARD:
                            new_interrupted_by_phone = PhoneInterrupt.IBP_FG;
                            break;
                        case BACKGROUND:
                            new_interrupted_by_phone = PhoneInterrupt.IBP_BG;
                            break;
                        // A call arriving while FULLY_PAUSED is not recorded, so nothing is
                        // resumed when it ends.
                        default:
                            new_interrupted_by_phone = PhoneInterrupt.IBP_NO;
                    }
                else
                    ;
            else
                new_interrupted_by_phone = PhoneInterrupt.IBP_NO;

            setInterruptedByPhone( new_interrupted_by_phone, in_call );

            mPhoneState = state;
            doTheJob();
            DebugLogger.D4( logname, "setPhoneState END. Current state: " + mState );
        } else
            DebugLogger.D4( logname, "setPhoneState END. Ignoring unknown phone state: " + state );
    }

    /**
     * Set to true to keep shouldShutdown returning false, so the background idle timeout cannot
     * put the app to sleep.
     */
    public void setShutdownBlock( boolean b ) {
        shutdownBlockedBySleepManager = b;
    }

    /**
     * should be called from GUI thread
     *
     * @param activity an activity in this app
     */
    public synchronized void start( Activity activity ) {
        long currentTime = SystemClock.elapsedRealtime();

        if ( mHandler != null )
            mHandler.close();

        mActivity                  = activity;
        mHandler                   = new HandlerWithWalltime( mActivity );
        mRetestRunnable            = new RetestRunnable();
        mIsOnTheRoadRunnable       = new IsOnTheRoadRunnable();
        mKeyguardManager           = (KeyguardManager) Application.anApplication.getSystemService( Context.KEYGUARD_SERVICE );
        // Every start resets the state flags, including mNativeLoaded, so doTheJob stays in
        // FULLY_PAUSED until nativeLoaded is called again.
        mState                     = State.FOREGROUND;
        mNativeLoaded              = false;
        mScreenOn                  = true;
        backgroundWalkArea         = null;

        // The retest is armed from the current should_not_had_shutdown_at, before resetMoving
        // refreshes it just below.
        startRetestTimer( currentTime );
        resetMoving( SystemClock.elapsedRealtime() );

        IntentFilter userPresentFilter = new IntentFilter( Intent.ACTION_USER_PRESENT );
        // Receivers are registered on the application context, so they remain registered across
        // activity changes until stop.
        Application.anApplication.registerReceiver( mUserPresentReceiver, userPresentFilter );

        IntentFilter screenOnOffFilter = new IntentFilter( Intent.ACTION_SCREEN_OFF );
        screenOnOffFilter.addAction( Intent.ACTION_SCREEN_ON );
        Application.anApplication.registerReceiver( mScreenReceiver, screenOnOffFilter );
    }

    /**
     * Must follow start: mHandler and both receivers are only set up there.
     */
    public synchronized void stop() {
        killRetestTimer();
        mHandler.close();
        Application.anApplication.unregisterReceiver( mScreenReceiver );
        Application.anApplication.unregisterReceiver( mUserPresentReceiver );
    }

    BroadcastReceiver mUserPresentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive( Context context, Intent intent ) {
            userPresent();
        }
    };

    BroadcastReceiver mScreenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive( Context context, Intent intent ) {
            String action = intent.getAction();
            if ( action.equals( Intent.ACTION_SCREEN_OFF ) ) {
                handleScreenOn( false );
            } else if ( action.equals( Intent.ACTION_SCREEN_ON ) ) {
                handleScreenOn( true );
            }
        }
    };

    /**
     * Runs delayed tasks on the activity's UI thread, counting delays in wall-clock milliseconds
     * on its own thread. mTasks is kept sorted by remaining delay, and every access is guarded by
     * mSignal, which also wakes the timer thread.
     */
    static private final class HandlerWithWalltime {
        private final Activity mActivity;
        private Thread mTimerThread = null;
        private final Vector<Entry> mTasks = new Vector<>();
        private final String mSignal = new String( "HandlerWithWalltime.mSignal" );
        /**
         * Wall-clock time up to which all queued delays have been brought down; the shift itself
         * is done by adjustDelays.
         */
        private long mDelayBase = 0;

        private static final class Entry {
            public Entry( long delay, Runnable runnable ) {
                this.delay = delay;
                this.runnable = runnable;
            }

            public long delay;
            public Runnable runnable;
        }

        public HandlerWithWalltime( Activity activity ) {
            mActivity = activity;
        }

        // shifts the pending delays by the wall time elapsed since the last call
        private void adjustDelays( long currentTime ) {
            if ( currentTime < mDelayBase )
                mDelayBase = currentTime;
            else if ( currentTime > mDelayBase ) {
                long delta = currentTime - mDelayBase;

                for ( Entry task : mTasks )
                    task.delay -= delta;
                mDelayBase += delta;
            }
        }

        public void close() {

            synchronized ( mSignal ) {
                mTasks.removeAllElements();
                if ( mTimerThread != null )
                    mTimerThread.interrupt();
            }
        }

        public boolean postDelayed( Runnable r, long delay ) {
            synchronized ( mSignal ) {
                int i;

                adjustDelays( System.currentTimeMillis() );

                // Scans from the tail for the last entry whose delay is at most the new one and
                // inserts after it, so equal delays keep posting order. Example: delays 100, 300,
                // 300 and a new 300 gives index 3; a new 50 ends with i at -1, so index 0.
                for ( i = mTasks.size(); i-- > 0; )
                    if ( delay >= mTasks.get( i ).delay )
                        break;

                mTasks.insertElementAt( new Entry( delay, r ), i + 1 );

                // The thread starts lazily and exits only when interrupted by close, so the next
                // post after close starts a new one.
                if ( mTimerThread == null ) {
                    mTimerThread = new Thread( mTimerRunnable, "HandlerWithWalltime.mTimerThread" );
                    mTimerThread.start();
                }

                // Wakes the timer thread so it recomputes its wait against the possibly earlier
                // head of the queue.
                mSignal.notify();
            }
            return true;
        }

        /**
         * Waiting on mSignal releases the lock, letting postDelayed and removeCallbacks change the
         * queue meanwhile. Each wakeup shifts all delays and then either waits for the head's
         * remaining time or hands the head to the UI thread. Tasks due together are dispatched one
         * per loop pass.
         */
        private final Runnable mTimerRunnable = new Runnable() {
            public void run() {

                synchronized ( mSignal ) {
                    for ( ;; )
                        try {
                            if ( mTasks.size() == 0 )
                                mSignal.wait();
                            else {
                                final long currentTime = System.currentTimeMillis();
                                adjustDelays( currentTime );

                                final long delay = mTasks.get( 0 ).delay;

                                if ( delay > 0 )
                                    mSignal.wait( delay );
                                else {
                                    final Runnable runnable = mTasks.remove( 0 ).runnable;
                                    mActivity.runOnUiThread( runnable );
                                }
                            }
                        } catch ( InterruptedException e ) {
                            // close interrupts the thread to end it, and clearing the field lets
                            // postDelayed start a fresh thread.
                            mTimerThread = null;
                            return;
                        }
                }
            }
        };

        public void removeCallbacks( Runnable runnable ) {
            synchronized ( mSignal ) {

                // Removes every queued entry holding this same Runnable instance, compared by
                // reference; the loop runs backwards so removals do not shift the indices still to
                // be visited.
                for ( int i = mTasks.size(); i-- > 0; )
                    if ( mTasks.get( i ).runnable == runnable )
                        mTasks.remove( i );

                mSignal.notify();
            }
        }
    }

    private final class RetestRunnable implements Runnable {

        @Override
        public void run() {
            // Executed on the UI thread by HandlerWithWalltime; it holds the ResumeHandler monitor
            // across both logging calls and the reevaluation.
            synchronized ( ResumeHandler.this ) {
                DebugLogger.D4( logname, "RetestRunnable.run START. Current state: " + mState );
                doTheJob();
                DebugLogger.D4( logname, "RetestRunnable.run END. Current state: " + mState );
            }
        }
    }

    private final class IsOnTheRoadRunnable implements Runnable {

        @Override
        public void run() {
            // Runs on the engine through ServerRunner.callNNG. It stores the time of the engine's
            // answer for the 5-second cache in isOnTheRoad, then reevaluates so the faked true
            // answer is replaced by the real one.
            synchronized ( ResumeHandler.this ) {
                long currentTime = SystemClock.elapsedRealtime();

                if ( NNG.isOnTheRoad() )
                    ontheroad_was_true_at = currentTime;
                else
                    ontheroad_was_false_at = currentTime;

                doTheJob();
            }
        }
    }
}
