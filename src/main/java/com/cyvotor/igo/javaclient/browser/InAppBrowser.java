/*
 * Singleton controller that fixes the browser screen to BrowserActivity. It makes the inherited
 * show, close, removeButtons, addButton and loadUrl methods callable from iGO under names
 * beginning with "android.browser.". Its button list starts empty, and the registered names each
 * map to the inherited method of the matching short name.
 */
package com.cyvotor.igo.javaclient.browser;

import com.cyvotor.igo.javaclient.androidgo.AndroidGo;
import com.cyvotor.igo.javaclient.functors.IFunctorCollection;

public class InAppBrowser extends InAppBrowserBase implements IFunctorCollection {

	private static final String logname = "InAppBrowser";
	
	private static InAppBrowser instance = null; 
	private InAppBrowser()
	{
		mButtonData.clear();
		mBrowserActivityClass = BrowserActivity.class;
	}
	
	public static InAppBrowser getInstance()
	{
		if ( null == instance )
			instance = new InAppBrowser();
		return instance;
	}
	
	@Override
	public void registerFunctors() {

		AndroidGo androidgo = AndroidGo.getInstance();
		
		androidgo.registerFunctor("android.browser.show", this, "show");
		androidgo.registerFunctor("android.browser.close", this, "close");
		androidgo.registerFunctor("android.browser.removeButtons", this, "removeButtons");
		androidgo.registerFunctor("android.browser.addButton", this, "addButton");
		androidgo.registerFunctor("android.browser.loadUrl", this, "loadUrl");
		
    }

}
