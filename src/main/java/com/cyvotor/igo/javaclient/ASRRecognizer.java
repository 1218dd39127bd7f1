/*
 * Turns spoken phrases from Android speech recognition into navigation key codes that are passed
 * to the UI through AndroidGo. The constructor checks whether any installed activity handles
 * speech recognition and creates a SpeechRecognizer with this object as its listener. listen()
 * toggles between starting and stopping recognition on the UI thread, tracking the state in
 * mListening, which onResults and onError clear again. onResults scans the recognized alternatives
 * for keywords and hands the matching code to sendMessage. When recognition is unavailable, or a
 * non-zero error arrives, ASR_ERROR is sent instead.
 */
package com.cyvotor.igo.javaclient;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.cyvotor.igo.javaclient.androidgo.AndroidGo;

import java.util.ArrayList;
import java.util.List;

public class ASRRecognizer implements RecognitionListener {
	private final static String logname = "ASRRecognizer";
	private static final int VOICE_RECOGNITION_REQUEST_CODE = 1234;
	
	// Activity related
	private Activity miGoActivity = null;
	/**
	 * Built with new String so the lock is its own object rather than the interned literal, which
	 * other code using the same text could also lock on; onResults synchronizes on it and notifies
	 * it.
	 */
	private final String asrLock = new String("ASRRecognizer.asrLock");
	
	// Speech-To-Text related
	protected SpeechRecognizer mRecognizer;
	/**
	 * Flipped by listen(); onResults and onError clear it, so the next listen() after a result or
	 * error starts a new session instead of stopping one.
	 */
	private boolean mListening = false;
	/**
	 * Fixed by the constructor; only an onError value of 0 sets it again.
	 */
	private boolean mSpeechRecognitionAvailable = false;
	
	// iGo Key Codes
	private static final int ASR_HOME = 0;
	private static final int ASR_FIND_GAS_STATION = 1;
	private static final int ASR_FIND_PARKING = 2;
	private static final int ASR_DELETE_ROUTE = 3;
	private static final int ASR_AVOID = 4;
	private static final int ASR_GO_TO_MAP = 5;
	private static final int ASR_OVERVIEW = 6;
	private static final int ASR_MUTE_UNMUTE = 7;
	private static final int ASR_EXIT = 8;
	private static final int ASR_ERROR = 9;

	ASRRecognizer(Activity activity) {
		miGoActivity = activity;

		// Determine whether this phone provides speech recognition capabilities
		PackageManager pm = miGoActivity.getPackageManager();
		// With flags 0 this lists every activity that accepts the recognize-speech intent; an
		// empty list means no recognizer is installed.
		List<ResolveInfo> activities = pm.queryIntentActivities(
	               new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
		if (activities.size() == 0) {
			mSpeechRecognitionAvailable = false;
		} else {
			mSpeechRecognitionAvailable = true;
		}
	       
        DebugLogger.D2(logname, "mSpeechRecognitionAvailable="+mSpeechRecognitionAvailable);

        // Initialise speech recognition
        mRecognizer = SpeechRecognizer.createSpeechRecognizer(activity);
        mRecognizer.setRecognitionListener(this);
	}

    /**
     * Returns true only when both arguments are null, false if just one is null or the prefix is
     * longer, and otherwise compares case-insensitively; for example ("HomeRoute", "home") gives
     * true.
     */
    private boolean startsWithIgnoreCase(String s, String prefix) {
        if (s == null || prefix == null) {
            return (s == null && prefix == null); // both strings are null, seems to be (quite) equal
        }
        if (prefix.length() > s.length()) {
            return false;
        }
        return s.regionMatches(true, 0, prefix, 0, prefix.length());
    }
	
	// iGo Notification
	private void sendMessage(int kmDeviceKeyType) {
		AndroidGo instance = AndroidGo.getInstance();
		DebugLogger.D4(logname, "sendMessage(" + kmDeviceKeyType + ")");
		instance.callUI("kmop_asr.sc_sendMessage", null, kmDeviceKeyType);
	}
	
	public void listen() {
		DebugLogger.D4(logname, "listen " + this.mListening);
		
		if (mSpeechRecognitionAvailable) {
			// A second call while listening stops the session, so the same call serves as both
			// start and stop.
			if (this.mListening == false) {
				// Start listening
				miGoActivity.runOnUiThread(new Runnable() {
					// Create the intent
					Intent recogIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			    	public void run() {
			    	          mRecognizer.startListening(recogIntent);
			    	}
				});
				// Set at once, before the posted Runnable has run, so a quick second call already
				// takes the stop branch.
				this.mListening = true;
			} else {
				// Stop listening
				miGoActivity.runOnUiThread(new Runnable() {
			    	public void run() {
			    		mRecognizer.stopListening();
			    	}
				});
				this.mListening = false;
			} 
		} else {
			DebugLogger.D4(logname, "SpeechRecognition unavailable");
    		sendMessage(ASR_ERROR);
		}
	}
    
    public void messageProcessed(int kmDeviceKeyType, int result) {
        DebugLogger.D4(logname, "messageProcessed("+kmDeviceKeyType+","+result+")");
    }

    @Override
    public void onBeginningOfSpeech() {
    	DebugLogger.D2(logname, "onBeginningOfSpeech()");
    }
    
    @Override
    public void onBufferReceived(byte[] buffer) {
    	DebugLogger.D2(logname, "onBufferReceived()");
    }
    
    @Override
    public void onEndOfSpeech() {
    	DebugLogger.D2(logname, "onEndOfSpeech()");
    }
    
    @Override
    public void onError(int error) {
        DebugLogger.D2(logname, "onError("+error+")");
        mListening = false;
        // A value of 0 only marks recognition available again and sends nothing; every other value
        // reports ASR_ERROR to the UI.
        switch (error) {
        case 0:
    		mSpeechRecognitionAvailable = true;
    		break;
        default:
    		sendMessage(ASR_ERROR);
    		break;
        }    	
    }
    
    @Override
    public void onEvent(int eventType, Bundle params) {
    	DebugLogger.D2(logname, "onEvent()");
    }
    
    @Override
    public void onPartialResults(Bundle partialResults) {
    	DebugLogger.D2(logname, "onPartialResults()");
    }

    @Override
    public void onReadyForSpeech(Bundle params) {
    	DebugLogger.D2(logname, "onReadyForSpeech()");
    }
    
	@Override
    public void onResults(Bundle results) {
		// notify() at the end needs this monitor held, so the whole result handling runs inside
		// the block.
		synchronized (asrLock) {
		mListening = false;

		DebugLogger.D4(logname, "entering onResults");

		ArrayList<String> sentences = null;
		// The recognizer may give no list, which the null check below handles before any command
		// is sent.
		sentences = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
		
		// Process contents of that notification
		if (sentences == null)  {
			DebugLogger.D4(logname, "onResults: no results ");
			return;
		}

		// The alternatives of one utterance are tried in order and the first that holds a command
		// sends it. Within one sentence the first keyword wins. For example, "go home" sends
		// ASR_HOME, because "home" is tested before "go".
		for (String sentence : sentences) {
			// Keywords are plain substrings of the lowercased text, so "find gas" with a space
			// matches none of them and falls through as unidentified.
			String lowerCaseSentence = sentence.toLowerCase();
			if (lowerCaseSentence.contains("home")) {
				DebugLogger.D4(logname, "HOME command recognized");
				sendMessage(ASR_HOME);
			} else if (lowerCaseSentence.contains("avoid")) {
				DebugLogger.D4(logname, "AVOID command recognized");
				sendMessage(ASR_AVOID);
			} else if (lowerCaseSentence.contains("over")) {
				DebugLogger.D4(logname, "OVERVIEW command recognized");
				sendMessage(ASR_OVERVIEW);
			} else if (lowerCaseSentence.contains("mute")) {
				DebugLogger.D4(logname, "MUTE/UNMUTE command recognized");
				sendMessage(ASR_MUTE_UNMUTE);
			} else if (lowerCaseSentence.contains("exit")) {
				DebugLogger.D4(logname, "EXIT command recognized");
				sendMessage(ASR_EXIT);
			} else if (lowerCaseSentence.contains("findgas")) {
				DebugLogger.D4(logname, "GAS_STATION command recognized");
				sendMessage(ASR_FIND_GAS_STATION);
			} else if (lowerCaseSentence.contains("findpark")) {
				DebugLogger.D4(logname, "PARKING command recognized");
				sendMessage(ASR_FIND_PARKING);
			} else if (lowerCaseSentence.contains("delete")) {
				DebugLogger.D4(logname, "DELETE command recognized");
				sendMessage(ASR_DELETE_ROUTE);
			} else if (lowerCaseSentence.contains("go")) {
				DebugLogger.D4(logname, "MAP command recognized");
				sendMessage(ASR_GO_TO_MAP);
			} else {
				DebugLogger.D4(logname, "onResults: Unidentified sentence: '" 
									+ lowerCaseSentence + "'");
				// An unmatched alternative moves on to the next one; the break below ends the loop
				// once a command was sent.
				continue;
			}
			break;
		}
		// Wakes one thread waiting on asrLock once the loop ends, at the first command sent or
		// after the last sentence.
		asrLock.notify();
		}
	}

    @Override
    public void onRmsChanged(float rmsdB) {
		DebugLogger.D2(logname, "onRmsChanged()");
    }
}
