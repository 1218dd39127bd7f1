/*
 * Base for observers that copy a system setting into the model. Construction runs onChange once so
 * the model starts in sync. Registration watches exactly getContentUri and not its descendants.
 */
package com.cyvotor.igo.javaclient.observer;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.net.Uri;

public abstract class ObserverBase extends ContentObserver implements IObserver {

	public ObserverBase() {
		super(null);
		onChange(true);
	}
	
	@Override
	public void registerContentObserver(ContentResolver cr) {
		cr.registerContentObserver(getContentUri(), false, this);
	}

	@Override
	public void unregisterContentObserver(ContentResolver cr) {
		cr.unregisterContentObserver(this);
	}

	@Override
	public void onChange(boolean selfChange) {
		// Forwards the older one-argument callback with a null URI, so subclasses handle a single
		// method.
		this.onChange(selfChange, null);
	}
	
	@Override
	public abstract void onChange(boolean selfChange, Uri uri);

	public abstract Uri getContentUri();
	
}
