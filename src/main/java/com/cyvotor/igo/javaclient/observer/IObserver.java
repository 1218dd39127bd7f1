package com.cyvotor.igo.javaclient.observer;

import android.content.ContentResolver;

/**
 * Interface for watching changes using a listener (for example a
 * ContentObserver). Object has to be attached to a ContentResolver
 * <code>registerContentObserver</code> is called on a ContentResolver
 * <code>unregisterContentObserver</code> is called on stop of application
 * 
 */
public interface IObserver {

	/**
	 * Enables the observer on a ContentResolver. From now on <code>onChange</code> method will be called
	 * as soon as the covered content is changed 
	 * @param cr
	 */
	void registerContentObserver(ContentResolver cr);
	
	/**
	 * Disables the obverser on a ContentResolver. From now on <code>onChange</code> method won't be called anymore
	 * @param cr
	 */
	void unregisterContentObserver(ContentResolver cr);
	
}
