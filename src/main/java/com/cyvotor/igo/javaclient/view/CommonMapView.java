/*
 * Connects an Android view that also implements IMapView to the native server, passing it key,
 * touch and surface events. Key events go first to an optional KeyHandler. Keys that lack
 * FLAG_FROM_SYSTEM, meta keys and unmapped system keys go back to the owner's superclass handlers.
 * Other keys become ServerRunner.Key codes. Touch events are mapped through mapMousePoints and
 * sent once per pointer, and move events are throttled. Surface callbacks toggle paintTaskActive
 * and notify Application, while init and onDetachedFromWindow register and unregister the owner
 * with Application.
 */
package com.cyvotor.igo.javaclient.view;

import android.content.Context;
import android.graphics.PointF;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.Config;
import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.ServerRunner;
import com.cyvotor.igo.javaclient.ServerRunner.KeyState;
import com.cyvotor.igo.javaclient.ServerRunner.TouchAction;

public class CommonMapView {
	private static final String logname = "CommonMapView";
	
	/**
	 * The default handler returns Result(false, true), which lets onKeyEvent carry on with its
	 * normal mapping; subclasses override it to intercept keys.
	 */
	public static class KeyHandler {
		public static class Result {
			public final boolean preventDefault;
			public final boolean eventHandled;
			public Result(boolean preventDefault, boolean eventHandled) {
				this.preventDefault = preventDefault;
				this.eventHandled = eventHandled;
			}
		};
		public Result handleKeyDown(int keyCode, KeyEvent kev) {
			return new Result(false, true);
		}
		public Result handleKeyUp(int keyCode, KeyEvent kev) {
			return new Result(false, true);
		}	
	}
	public static final int IGO_KEYCODE_BACKSPACE = 8;
	public static final int IGO_KEYCODE_ENTER = 13;
	public static final int IGO_KEYCODE_PREVSCREEN = 4;
	public static final int IGO_KEYCODE_UP = 38;
	public static final int IGO_KEYCODE_DOWN = 40;
	public static final int IGO_KEYCODE_LEFT = 37;
	public static final int IGO_KEYCODE_RIGHT = 39;
	public static final int IGO_KEYCODE_MENU = 200;
	/**
	 * Ored with a character code to send a Unicode key, e.g. 'a' (97) is sent as 0x10061.
	 */
	public static final int IGO_KEYCODE_UNICODE = 0x10000;
	
	/**
	 * Time in elapsedRealtime milliseconds of the last ACTION_MOVE, used to throttle drag events.
	 */
	private long last_drag = 0;
	/**
	 * Set true by surfaceChanged and false by surfaceDestroyed; volatile so a write on one thread
	 * is visible to reads on other threads.
	 */
	volatile boolean paintTaskActive = false;
	private final View mVOwner;
	private final IMapView mIOwner;
	private KeyHandler mKeyHandler;
	/**
	 * Set by handleMetaKeys and read by charToSend to choose the modifier used to look up a
	 * character.
	 */
	public boolean altPressed = false, shiftPressed = false;
	private KeyCharacterMap keyCharMap = KeyCharacterMap.load(KeyCharacterMap.BUILT_IN_KEYBOARD);

	/**
	 * The argument must be both an IMapView and a View, or a cast throws ClassCastException.
	 */
	CommonMapView(Object o) {
		mIOwner = (IMapView)o; mVOwner = (View)o;
		mVOwner.setId(1234);
	}

    /**
     * AudioManager treats +1 as raise and -1 as lower on the stream chosen by
     * Application.getSoundStream, playing a sound and showing the volume UI.
     */
    private void adjustVolume(int direction) {
    	AudioManager audio = (AudioManager)mVOwner.getContext().getSystemService(Context.AUDIO_SERVICE);
    	audio.adjustStreamVolume(Application.getSoundStream(), direction,
    			AudioManager.FLAG_PLAY_SOUND | AudioManager.FLAG_SHOW_UI);
    }
    
	/**
	 * Alt takes precedence over shift. Without a modifier, the event's own Unicode character is
	 * used, and a result of 0 makes the caller send the raw keycode.
	 */
	private  int charToSend(int keyCode, KeyEvent msg) {
		if(altPressed) {
			return keyCharMap.get(keyCode, KeyEvent.META_ALT_ON);
		}
		if(shiftPressed) {
			return keyCharMap.get(keyCode, KeyEvent.META_SHIFT_ON);
		}
		return msg.getUnicodeChar();
	}
	
    /**
     * The alt case has no break, so an alt DOWN sets both flags; charToSend checks alt first, so
     * alt still decides the character. Any meta key UP clears both flags.
     */
    private void handleMetaKeys(int keycode, KeyState state) {
        if (state == KeyState.DOWN) {
            switch (keycode) {
            case KeyEvent.KEYCODE_ALT_LEFT: case KeyEvent.KEYCODE_ALT_RIGHT:
            	altPressed = true;
            case KeyEvent.KEYCODE_SHIFT_LEFT: case KeyEvent.KEYCODE_SHIFT_RIGHT:
            	shiftPressed = true;
            }
        } else if (state == KeyState.UP) {
       		altPressed = false; shiftPressed = false;
        }		
    }
    /**
     * Only DOWN changes the volume, so a press and release adjusts it by one step.
     */
    private void handleVolumeKeys(int keycode, KeyState state) {
        if (state == KeyState.DOWN) {
            switch (keycode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                adjustVolume(+1);
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                adjustVolume(-1);
                break;
            }
        }
    }
    public KeyHandler getKeyHandler() {
    	return mKeyHandler;
    }
    /**
     * Registers the owner with Application before taking focus, so key events start reaching this
     * view.
     */
    void init() {
		DebugLogger.D3(logname, "init()");
		Application.setMapView(mIOwner);
		requestFocus();
    }
    public synchronized void onDetachedFromWindow() {
    	/*
    	 * Drop the reference to the CommonMapView so that Application will not consider 
    	 * it active.
    	 */
    	DebugLogger.D4(logname, "onDetachedFromWindow");
    	Application.setMapView(null);    	
    }
    public boolean onKeyDown(int keyCode, KeyEvent kev) {
    	DebugLogger.D4(logname, "onKeyDown: " + keyCode +"," + kev);
    	return onKeyEvent(keyCode, kev, KeyState.DOWN);
    }

    /**
     * Order: KeyHandler, then non-system events, then the explicit key table, then the character
     * lookup. handled stays true except for volume keys left to Android.
     */
    boolean onKeyEvent(int keyCode, KeyEvent kev, KeyState state) {
    	boolean handled = true;
		if(mKeyHandler != null) {
			final KeyHandler.Result r;
			if (state == KeyState.DOWN) {
				r = mKeyHandler.handleKeyDown(keyCode, kev);
			} else {
				r = mKeyHandler.handleKeyUp(keyCode, kev);
			}
    		// A handler that prevents default or reports the event unhandled ends processing, and
    		// its eventHandled becomes the return value.
    		if(r.preventDefault || !r.eventHandled) {
    			return r.eventHandled;
    		}
    	}
    	if((kev.getFlags() & KeyEvent.FLAG_FROM_SYSTEM) == 0) {
    		// Ignore those
    		if(state == KeyState.DOWN) {
    			return mIOwner.superonKeyDown(keyCode, kev);
    		} else {
    			return mIOwner.superonKeyUp(keyCode, kev);
    		}
    	}
    	switch(keyCode) {
    	case KeyEvent.KEYCODE_SHIFT_RIGHT:
        case KeyEvent.KEYCODE_SHIFT_LEFT:
        case KeyEvent.KEYCODE_ALT_LEFT:
        case KeyEvent.KEYCODE_ALT_RIGHT:
        	// Meta keys only update the modifier flags and go to the superclass handlers, never to
        	// the server.
        	handleMetaKeys(keyCode, state);
        	if(state == KeyState.DOWN) {
    			return mIOwner.superonKeyDown(keyCode, kev);
    		} else {
    			return mIOwner.superonKeyUp(keyCode, kev);
    		}
        case KeyEvent.KEYCODE_VOLUME_UP:
        case KeyEvent.KEYCODE_VOLUME_DOWN:
        	// Unless the muting device is set to audio focus, the app changes the volume itself
        	// and consumes the key; otherwise it returns false so Android adjusts the volume.
        	if(Config.getInt("sound", "android_muting_device", Config.def_android_muting_device) != Config.ANDROID_MUTING_DEVICE_AUDIOFOCUS) {
        		DebugLogger.D3(logname, "Handling volume keys from igo.");
            	handleVolumeKeys(keyCode, state);
        	} else {
        		DebugLogger.D3(logname, "Let android handle to volume keys.");
        		handled = false;
        	}
        	break;
    	case KeyEvent.KEYCODE_ENTER:
    		ServerRunner.Key(IGO_KEYCODE_ENTER, state);
    		break;
    	case KeyEvent.KEYCODE_DEL:
    		ServerRunner.Key(IGO_KEYCODE_BACKSPACE, state);
    		break;
    	case KeyEvent.KEYCODE_MENU:
    		ServerRunner.Key(IGO_KEYCODE_MENU, state);
    		break;
    	case KeyEvent.KEYCODE_BACK:
    		ServerRunner.Key(IGO_KEYCODE_PREVSCREEN, state);
    		break;
    	case KeyEvent.KEYCODE_DPAD_UP:
    		ServerRunner.Key(IGO_KEYCODE_UP, state);
    		break;
    	case KeyEvent.KEYCODE_DPAD_DOWN:
    		ServerRunner.Key(IGO_KEYCODE_DOWN, state);
    		break;
    	case KeyEvent.KEYCODE_DPAD_LEFT:
    		ServerRunner.Key(IGO_KEYCODE_LEFT, state);
    		break;
    	case KeyEvent.KEYCODE_DPAD_RIGHT:
    		ServerRunner.Key(IGO_KEYCODE_RIGHT, state);
    		break;    		
    	default:
    		// System keys not listed above, such as call or home keys, go to the superclass rather
    		// than the server.
    		if(kev.isSystem()) {
    			if(state == KeyState.DOWN) {
        			return mIOwner.superonKeyDown(keyCode, kev);
        		} else {
        			return mIOwner.superonKeyUp(keyCode, kev);
        		}    			
    		}
    		// If no character is found, the raw Android keycode is sent without the Unicode bit.
    		int ch = charToSend(keyCode, kev);
    		if(ch != 0) {
    			ServerRunner.Key(IGO_KEYCODE_UNICODE | ch, state);
    		} else {
    			ServerRunner.Key(keyCode, state);
    		}
    	}
    	return handled;
    }

    public boolean onKeyUp(int keyCode, KeyEvent kev) {
    	DebugLogger.D4(logname, "onKeyUp: " + keyCode +"," + kev);
    	return onKeyEvent(keyCode, kev, KeyState.UP);
    }       

    /**
     * Coordinates are converted by the owner's mapMousePoints before sending, and each pointer is
     * identified by its pointer id so the server can track multi-touch.
     */
    public boolean onTouchEvent(MotionEvent ev) {
		PointF f = mIOwner.mapMousePoints(ev.getX(0), ev.getY(0));
		int x = (int)f.x, y = (int)f.y;
		TouchAction a = null;
		int action = ev.getActionMasked();
    	switch(action) {
    	case android.view.MotionEvent.ACTION_CANCEL:
    		// Cancel applies to the whole gesture, so a cancel is sent for every pointer still
    		// present.
    		for (int i = 0; i < ev.getPointerCount(); i++) {
    			f = mIOwner.mapMousePoints(ev.getX(i), ev.getY(i));
    			ServerRunner.SendTouch(ev.getPointerId(i),
    					ServerRunner.TouchAction.ACTION_CANCEL,
    					(int)f.x, (int)f.y, ev.getEventTime());
    		}
       		break;
    	case MotionEvent.ACTION_POINTER_DOWN:
    	case MotionEvent.ACTION_POINTER_UP:
    	case MotionEvent.ACTION_DOWN:
    	case MotionEvent.ACTION_UP: {
    		// For down and up events only the pointer at the action index changed, so only that
    		// pointer is sent.
    		int index = ev.getActionIndex();
    		a = (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_DOWN ?
    				ServerRunner.TouchAction.ACTION_DOWN : ServerRunner.TouchAction.ACTION_UP);
    		f = mIOwner.mapMousePoints(ev.getX(index), ev.getY(index));
    		ServerRunner.SendTouch(ev.getPointerId(index), a, (int)f.x, (int)f.y, ev.getEventTime());
    		break;
    	}
    	case android.view.MotionEvent.ACTION_MOVE:
    		// One move event can carry new positions for every pointer, so all of them are sent.
    		for(int i = 0; i < ev.getPointerCount(); i++) {
    			f = mIOwner.mapMousePoints(ev.getX(i), ev.getY(i));
    			ServerRunner.SendTouch(ev.getPointerId(i),
    					ServerRunner.TouchAction.ACTION_MOVE,
    					(int)f.x, (int)f.y, ev.getEventTime());
    		}
    		// Throttle drag events to the configured processing time
    		long now = SystemClock.elapsedRealtime();
    		// Example: with dragprocesstime 50, last_drag 1000 and now 1020, timediff is 30 and
    		// the thread sleeps 30 ms. A gap of 1000 ms or more, or none, causes no sleep.
    		long timediff = last_drag + Config.dragprocesstime - now;	
    		if(timediff > 0 && timediff < 1000) {
    			try { Thread.sleep(timediff); }
    			catch (InterruptedException e) {}
    		}
    		// Stores the time read before sleeping, so the next throttle interval is measured from
    		// the start of this event.
    		last_drag = now;
    		break;
    	}
		// Returning true keeps the view receiving the rest of the gesture.
		return true;   // Always handled
	}
    
    
    /**
     * Making the view focusable in both modes first allows requestFocus to succeed, including
     * while in touch mode.
     */
    public void requestFocus() {
    	CommonMapView.this.mVOwner.setFocusable(true);
    	CommonMapView.this.mVOwner.setFocusableInTouchMode(true);
        CommonMapView.this.mVOwner.requestFocus();
    }

    public void setKeyHandler(KeyHandler handler) {
    	mKeyHandler = handler;
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        DebugLogger.D3(logname, String.format("SurfaceChanged. w,h = (%d, %d) format = %d", w, h, format));
        // The flag is set before Application learns the new size.
        paintTaskActive = true;
        Application.anApplication.surfaceSizeChanged(w,h);
    }

    public void surfaceCreated(SurfaceHolder holder) {
		DebugLogger.D3(logname, "surfaceCreated()");
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
    	DebugLogger.D3(logname, "surfaceDestroyed()");
    	// Application is notified before the flag is cleared.
    	Application.anApplication.surfaceDestroyed();
    	paintTaskActive = false;
    }
}
