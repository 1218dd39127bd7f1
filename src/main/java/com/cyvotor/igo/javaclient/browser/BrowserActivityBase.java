/*
 * Full-screen WebView activity driven by an InAppBrowserBase controller. onCreate takes the URL
 * from the controller and the button list from its intent, registers itself through setBrowser,
 * builds the buttons and loads the page. Page starts, load errors and button taps are all sent
 * back as text messages through the controller's callOpenPageCallback. A subclass must assign
 * inappBrowserBase before calling onCreate. mFinishedManually separates a close requested through
 * finishBrowser from any other destroy, which reports CANCELLED.
 */
package com.cyvotor.igo.javaclient.browser;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.R;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class BrowserActivityBase extends Activity  
{
	private static final String logname = "BrowserActivityBase";
	
	protected InAppBrowserBase inappBrowserBase = null;
	
	/**
	 * Read once from the controller in onCreate; later navigation does not update it.
	 */
	protected String urlToLoad = null;
	
	/**
	 * Package-visible so that InAppBrowserBase.loadUrl can drive it. It stays null until onCreate
	 * runs.
	 */
	WebView webView;
	
	WebViewClient webViewClient = new WebViewClient()
	{
		@Override
		public void onLoadResource(WebView view, String url)
		{
			super.onLoadResource(view, url);
		}
		
		@Override
		public void onPageFinished(WebView view, String url)
		{
			super.onPageFinished(view, url);
			DebugLogger.D4(logname, "onPageFinished " + url);
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			super.onPageStarted(view, url, favicon);
			DebugLogger.D4(logname, "onPageStarted " + url);
			
			// Writing the URL back into the controller means getUrl, and therefore a later
			// onCreate, returns the last page started rather than the one passed to show.
			inappBrowserBase.mUrl = url;
			// Each page start, redirects included, sends the bare URL as the callback message.
			notifyiGO(url);			
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			super.onReceivedError(view, errorCode, description, failingUrl);
			DebugLogger.D4(logname, "onReceivedError errorCode: " + Integer.toString(errorCode) + " " + description);
			
			// The message joins its fields with semicolons, in the form
			// "onReceivedError;<code>;<failingUrl>;<description>".
			errorReceived(errorCode, description, failingUrl);				
		}

		@Override
		public void onReceivedHttpAuthRequest (WebView view, HttpAuthHandler handler, String host, String realm)
		{
			super.onReceivedHttpAuthRequest(view, handler, host, realm);
			DebugLogger.D4(logname, String.format("onReceivedHttpAuthRequest handler = '%s', realm = '%s'", handler, realm));
		}
		
	};
	
	WebChromeClient webChromeClient = new WebChromeClient()
	{
		@Override
		public boolean onCreateWindow (WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg)
		{
			DebugLogger.D4(logname, String.format("onCreateWindow"));
			return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
		}
		

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        	DebugLogger.D4(logname, String.format("onJsAlert"));
            return super.onJsAlert(view, url, message, result);
        }
		
        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        	DebugLogger.D4(logname, String.format("onJsPrompt"));
            return super.onJsPrompt(view, url, message, defaultValue, result);
        } 
		
        @Override
        public void onProgressChanged(WebView view, int newProgress)
        {
        	super.onProgressChanged(view, newProgress);
        	DebugLogger.D4(logname, String.format("progress = %d", newProgress));
        }
	};
		
	/**
	 * Serializable so the list can travel in the "buttonData" intent extra. positionID takes one
	 * of the three constants below; any other value is laid out like TopLeft.
	 */
	public static class ButtonData implements Serializable{
		public static final int TopLeft = 0x1;
		public static final int TopCenter = 0x2;
		public static final int TopRight = 0x3;
		
		public final int positionID;
		public final String buttonText;
		public final String callbackID;
		
		public ButtonData(int posID, String text, String callbackID ){
			positionID = posID;
			buttonText = text;
			this.callbackID = callbackID;
		}
	};

	/**
	 * Set only by finishBrowser. While it is false, onDestroy reports CANCELLED.
	 */
	protected boolean mFinishedManually = false;
	
	/**
	 * Protected so subclasses can change how load errors are reported.
	 */
	protected void errorReceived(int errorCode, String description, String failingUrl)
	{
		inappBrowserBase.callOpenPageCallback("onReceivedError;" + Integer.toString(errorCode) + ";" + failingUrl  + ";" + description);
	}
	
	@SuppressWarnings("deprecation")
	@TargetApi(Build.VERSION_CODES.FROYO)
	@SuppressLint("SetJavaScriptEnabled")
	private static void enablePlugins(WebSettings w)
	{
		// Below API 8, the older setPluginsEnabled is reached by reflection, and any failure is
		// only logged. From API 8 on, setPluginState is called directly.
		if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO )
		{
			try
			{
				Method m = WebSettings.class.getMethod("setPluginsEnabled", boolean.class);
				m.invoke(w, true);
			} catch (Exception e) {
				DebugLogger.D1(logname, "can't call WebSettings.setPluginsEnabled", e);	
			}
		}
		else {
			w.setPluginState(WebSettings.PluginState.ON);
		}
	}


	void finishBrowser()
	{
		// The flag is set before finish so the onDestroy that follows does not send CANCELLED. The
		// isFinishing check skips a second finish call when one is already in progress.
		mFinishedManually = true;
		DebugLogger.D4(logname, "Finishing browser");
		if ( !this.isFinishing() )
			finish();
	}
	
    final protected void notifyiGO(String url)
    {
    	inappBrowserBase.callOpenPageCallback(url);
    }
	
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);	        
        
        // Subclasses must set the controller first; without it no callback could be delivered.
        if ( inappBrowserBase == null )
        	throw new NullPointerException("inappBrowserBase can't be null");
        
        // Reset on each creation so a manual close of an earlier instance does not suppress this
        // instance's cancel report.
        mFinishedManually = false;

		urlToLoad = inappBrowserBase.getUrl();	
		
		// Registered before the URL check so that close and loadUrl can reach this activity
		// through the controller.
		inappBrowserBase.setBrowser(this);		
        
        if ( urlToLoad == null )
        	throw new IllegalStateException("No URL specified");
		
        // Turn off the titlebar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        DebugLogger.D4(logname, "Url to load: " + urlToLoad);
        LayoutInflater inflater = getLayoutInflater();
        View topContainer = inflater.inflate(R.layout.inapp_browser, null);
        
        CookieSyncManager.createInstance(this);
        		
        webView = (WebView)topContainer.findViewById(R.id.webView);

        // Comes after requestWindowFeature because Android requires window features to be
        // requested before content is set.
        setContentView(topContainer);
        
        // set up web view
        webView.setInitialScale(1);
        // Combined with the initial scale of 1 percent, the wide viewport opens the page zoomed
        // out as far as the WebView allows.
        webView.getSettings().setUseWideViewPort(true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY );        
        
        
        // add callback buttons
        @SuppressWarnings("unchecked")
		ArrayList<ButtonData> buttonDataList = (ArrayList<ButtonData>)getIntent().getSerializableExtra("buttonData");

        // This is the list show stored under "buttonData". With no extra or an empty list, no
        // buttons are added.
        if ( buttonDataList != null && buttonDataList.size() > 0 )
        {
            RelativeLayout.LayoutParams layoutParams;
            Button buttonWidget;
	        RelativeLayout buttonRelativeLayout = (RelativeLayout)topContainer.findViewById(R.id.buttonBar);
	        for ( int i = 0; i < buttonDataList.size(); i++ )
	        {        	
	        	ButtonData bd = buttonDataList.get(i);
	        	// Each button uses the small style, is at least 100 px wide and is aligned to the
	        	// top, with 1 px side margins and a 3 px top margin.
	        	buttonWidget = new Button(this, null, android.R.attr.buttonStyleSmall);
	        	buttonWidget.setText(bd.buttonText);
	        	buttonWidget.setMinimumWidth(100);
	        	layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	        	
	        	layoutParams.leftMargin = 1;
	        	layoutParams.rightMargin = 1;
	        	layoutParams.topMargin = 3;
	        	layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
	        	// Unknown positions fall to the default case and align left like TopLeft.
	        	// TopCenter adds no horizontal rule, so its placement is left to the bar's own
	        	// layout.
	        	switch (bd.positionID)
	        	{
	        	case ButtonData.TopLeft:
	        	default:
	        		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	        		break;
	        	case ButtonData.TopCenter:
	        		break;
	        	case ButtonData.TopRight:
	        		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	        	}
	        	buttonWidget.setLayoutParams(layoutParams);        	
	        	// The callback ID is kept on the view tag so the click listener can read it back
	        	// from the clicked view.
	        	buttonWidget.setTag(bd.callbackID);    	
	        	buttonWidget.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						// A tap sends the button's callback ID through the same callback that
						// carries page URLs.
						inappBrowserBase.onButtonPressed((String)v.getTag());
					}
	        	} );       	
	        	
	        	buttonRelativeLayout.addView(buttonWidget);
	        }
        }
        
        CookieManager cookieManager = CookieManager.getInstance();
        // Each opening removes all WebView cookies, so a session starts without cookies from
        // earlier ones.
        cookieManager.removeAllCookie();
        
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // JavaScript and plugins are turned on before the first load.
        enablePlugins(settings);

		DebugLogger.D4(logname, "User agent: " + settings.getUserAgentString());

        // Installed before loadUrl so the first page start is already reported to the controller.
        webView.setWebViewClient(webViewClient);
		
        webView.loadUrl(urlToLoad);
    }	
	
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Any destroy not started through finishBrowser, such as the back key leaving the
        // activity, reports CANCELLED and clears the controller's browser reference.
        if (!mFinishedManually)
    	{
        	inappBrowserBase.onBrowserCancelled();
    	}
    }

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;

		// Back steps through web history first. Only when no history is left does the default
		// handling run, which normally ends the activity and so leads to CANCELLED.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();
			handled = true;
		}
		else {
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}

}
