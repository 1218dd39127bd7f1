/*
 * Holds the state of one in-app browser session and relays its events to iGO. show stores the URL
 * and callback, picks the call route from a "ui." prefix and starts the activity with the current
 * buttons. The activity then registers itself through setBrowser, after which close and loadUrl
 * act on it. Each event, whether a page URL, error text, button ID or CANCELLED, reaches iGO
 * through callOpenPageCallback as a single ASCII-filtered string.
 */
package com.cyvotor.igo.javaclient.browser;

import android.content.Intent;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;
import com.cyvotor.igo.javaclient.androidgo.types.CString;

import java.util.ArrayList;

public class InAppBrowserBase {

	private final static String logname = "InAppBrowserBase";
	
	/**
	 * Sent when the browser goes away without close having been called.
	 */
	final protected static String CANCELLED = "CANCELLED";
	/**
	 * Passed to the activity as an intent extra in show and not cleared there, so buttons carry
	 * over to later sessions until removeButtons is called.
	 */
	protected ArrayList<BrowserActivityBase.ButtonData> mButtonData = new ArrayList<BrowserActivityBase.ButtonData>();
	protected String mUrl  = null;
	protected String mCallbackFunc = null;
	protected Boolean mUICall = true; // default function call to 'ui' function collection
	/**
	 * Set by the activity in onCreate and cleared by close or onBrowserCancelled.
	 */
	protected BrowserActivityBase mCurrentBrowser = null;
	protected Class mBrowserActivityClass = null;
	
	
	public String getUrl() { return mUrl; };
	public String getCallbackFunc() { return mCallbackFunc; };

	void setBrowser(BrowserActivityBase currentBrowser) { mCurrentBrowser = currentBrowser; }
	void onBrowserCancelled()
	{
		callOpenPageCallback(CANCELLED);
		mCurrentBrowser = null;
	}

	void onButtonPressed(String callbackID)
	{
		callOpenPageCallback(callbackID);
	}
	
	void callOpenPageCallback(String message)
	{
		AndroidGo androidGo = AndroidGo.getInstance();
		// callUI receives the function name with its "ui." prefix removed; callIgo receives the
		// name exactly as given.
		if(mUICall)
			androidGo.callUI(mCallbackFunc, null, new CString(message));
		else
			androidGo.callIgo(mCallbackFunc, null, new CString(message));
	}
	
	public void show(String openPageURL, String openPageCallback) throws IllegalStateException
	{
		if ( openPageURL == null )
			throw new NullPointerException("Url parameter can't be null");
		if ( openPageURL.length() == 0)
    		throw new IllegalArgumentException("Url can't be empty !");
				
		// mUrl is set before the callback check, so a rejected callback still replaces the stored
		// URL.
		mUrl = openPageURL;
		
		if ( openPageCallback == null || openPageCallback.length() == 0)
    		throw new IllegalArgumentException("openPageCallback must be supplied !");
		
		mCallbackFunc = openPageCallback;
		
		mUICall = false;
		
		// "ui.showPage" becomes "showPage" and is routed through callUI. Any other name, such as
		// "nav.showPage", is kept whole and goes through callIgo.
		if ( mCallbackFunc.startsWith("ui.") )
		{
			mCallbackFunc = mCallbackFunc.substring("ui.".length());
			mUICall = true;
		}
		
	    // The activity registers itself only later, in its onCreate, so this returns before the
	    // new browser is reachable through mCurrentBrowser.
	    Intent i = new Intent(Application.getIgoActivity(), mBrowserActivityClass);
	    i.putExtra("buttonData", mButtonData);
	    Application.getIgoActivity().startActivity(i);
	}		
	
	public void close() throws IllegalStateException
	{
		if ( mCurrentBrowser == null )
			throw new IllegalStateException("No browser to close");
		DebugLogger.D4(logname, "Closing browser");
		// finishBrowser marks the close as manual, so no CANCELLED message follows.
		mCurrentBrowser.finishBrowser();
		mCurrentBrowser = null;
	}
	
	public void addButton(int position, final String title, final String callbackAction)
	{
		// Duplicates are allowed; each entry becomes its own button on the next show.
		mButtonData.add(new BrowserActivityBase.ButtonData(position, title, callbackAction));
	}
	
	public void removeButtons()
	{
		mButtonData.clear();
	}
	
	public void loadUrl(final String url) 
	{
		// webView is still null until the activity's onCreate has found it, so a browser that is
		// only partly created is rejected too.
		if ( mCurrentBrowser == null || mCurrentBrowser.webView == null)
			throw new IllegalStateException("No browser to load");		
		
		// WebView must be driven from the UI thread, so the load is posted there, to this browser:
		// a close before the post runs clears the field.
		final BrowserActivityBase browser = mCurrentBrowser;
		browser.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				browser.webView.loadUrl(url);
			}
		});
		
	}	
	
}
