/*
 * Binds the browser screen to the InAppBrowser singleton before the base onCreate runs, because
 * that method rejects a null controller.
 */
package com.cyvotor.igo.javaclient.browser;

import android.os.Bundle;

public class BrowserActivity extends BrowserActivityBase
{
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		inappBrowserBase = InAppBrowser.getInstance();
		super.onCreate(savedInstanceState);
	}
}
