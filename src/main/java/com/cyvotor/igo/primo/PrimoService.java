/*
 * Extends the main service's interface registration with the functor collections this app exposes.
 * Each collection is registered on the shared Application instance after the base class has done
 * its own registrations. The store collection is added only when the in-app shop is enabled.
 * Common receivers are registered last, after every collection.
 */
package com.cyvotor.igo.primo;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.Config;
import com.cyvotor.igo.javaclient.MainService;
import com.cyvotor.igo.javaclient.browser.InAppBrowser;
import com.cyvotor.igo.javaclient.functors.BrowserFunctors;
import com.cyvotor.igo.javaclient.functors.GPSFunctors;
import com.cyvotor.igo.javaclient.functors.IgoEvents;
import com.cyvotor.igo.javaclient.functors.MailSmsContacts;
import com.cyvotor.igo.javaclient.functors.NavfusionFunctors;
import com.cyvotor.igo.javaclient.functors.TelephonyFunctors;
import com.cyvotor.igo.javaclient.googleplay.ExpansionFileHelpers;
import com.cyvotor.igo.javaclient.store.IgoStore;

public class PrimoService extends MainService {
	private static final String logname = "PrimoService";

	@Override
	public void registerInterfaces() {
		super.registerInterfaces();

		final Application app = Application.anApplication;
		app.registerFunctorCollection(MailSmsContacts.INSTANCE);
		app.registerFunctorCollection(new IgoEvents());
		app.registerFunctorCollection(Application.getAntHttpUtility());
		app.registerFunctorCollection(new GPSFunctors(this));
		app.registerFunctorCollection(Application.getSoundInstance());
		app.registerFunctorCollection(new BrowserFunctors(this));
		app.registerFunctorCollection(InAppBrowser.getInstance());
		app.registerFunctorCollection(new NavfusionFunctors());
		app.registerFunctorCollection(new TelephonyFunctors());
		app.registerFunctorCollection(new ExpansionFileHelpers());

		// PrimoActivity checks the same flag, so the store functors and its purchase result
		// handler are present together or not at all.
		if (Config.inAppShopEnabled) {
			app.registerFunctorCollection(IgoStore.INSTANCE);
		}

		app.registerCommonReceivers();
	}

}
