/*
 * Opens a web address in an external browser on request from the native side. registerFunctors
 * binds the key "android.open_webpage" to openWebPage, which normalises the text and starts a view
 * intent from the current activity.
 */
package com.cyvotor.igo.javaclient.functors;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;

public class BrowserFunctors implements IFunctorCollection {
	public BrowserFunctors(Context ctx) {
	}

	public void openWebPage(final String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		String _url = url.trim();
		if (! (_url.startsWith("http://") || _url.startsWith("https://")) )
			_url = "http://" + _url;
		Uri uri = Uri.parse(_url);
		intent.setDataAndType(uri, "text/html");
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		Application.getIgoActivity().startActivity(intent);
	}

	@Override
	public void registerFunctors() {
		AndroidGo androidgo = AndroidGo.getInstance();
		androidgo.registerFunctor("android.open_webpage", this, "openWebPage");
	}
}
