/*
 * Sets up the app's main activity. Unless the activity is already finishing after the base
 * onCreate, it hides the title bar, registers handlers for incoming intents and for activity
 * results, shows a load animation and starts a loader thread. When loading ends, onLoadingFinished
 * hides the animation and switches to the map view only if loading succeeded.
 */
package com.cyvotor.igo.primo;

import android.os.Bundle;
import android.view.Window;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.Config;
import com.cyvotor.igo.javaclient.IgoActivity;
import com.cyvotor.igo.javaclient.activityresulthandler.ContactPickerResultHandler;
import com.cyvotor.igo.javaclient.activityresulthandler.EditContactResultHandler;
import com.cyvotor.igo.javaclient.activityresulthandler.TTSSupportedLangResultHandler;
import com.cyvotor.igo.javaclient.functors.MailSmsContacts;
import com.cyvotor.igo.javaclient.intentprocessers.GeoIntentProcesser;
import com.cyvotor.igo.javaclient.intentprocessers.GoogleMapsAddressProcesser;
import com.cyvotor.igo.javaclient.intentprocessers.HTCContactAddressProcesser;
import com.cyvotor.igo.javaclient.intentprocessers.NavigateToProcesser;
import com.cyvotor.igo.javaclient.intentprocessers.OldFormatContactAddressProcesser;
import com.cyvotor.igo.javaclient.intentprocessers.ViewContactAddressProcesser;
import com.cyvotor.igo.javaclient.store.IgoStore;

public class PrimoActivity extends IgoActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// If the activity is already finishing, nothing below runs: no handlers are added and no
		// loader thread starts.
		if (!isFinishing()) {
			// This has to come before any content view is set, which here happens only later, in
			// setMapViewAsContentView.
			requestWindowFeature(Window.FEATURE_NO_TITLE);

			addIntentProcesser(new ViewContactAddressProcesser(this));
			addIntentProcesser(new OldFormatContactAddressProcesser(this));
			addIntentProcesser(new HTCContactAddressProcesser(this));
			addIntentProcesser(new GeoIntentProcesser());
			addIntentProcesser(new GoogleMapsAddressProcesser());
			addIntentProcesser(new NavigateToProcesser());

			addActivityResultHandler(new ContactPickerResultHandler(this));
			addActivityResultHandler(new EditContactResultHandler(this, MailSmsContacts.INSTANCE));
			addActivityResultHandler(new TTSSupportedLangResultHandler(this, Application.getTTSSpeaker()));

			// This uses the same flag as PrimoService, so the purchase result handler exists only
			// when the store functors are registered.
			if (Config.inAppShopEnabled) {
				addActivityResultHandler(IgoStore.INSTANCE.getPurchaseActivityHandler());
			}

			showLoadAnimation();
			startLoaderThread();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	@Override
	protected void onLoadingFinished(boolean result) {
		hideLoadAnimation();
		// On a failed load the animation is still hidden, but no content view is set.
		if (result) {
			setMapViewAsContentView();
		}
	}

}
