package com.cyvotor.igo.javaclient.intentprocessers;

import android.content.Intent;

/**
 * Common contract for the intent handlers; processIntent re-checks the match itself in the shown
 * implementations.
 */
public interface IIntentProcesser {
	/**
	 * Checks if the intent can be handled by this class
	 * @param intent - intent to handle
	 * @return true if the intent can be handled
	 */
	public boolean matchesIntent(Intent intent);
	/**
	 * Handles the intent. Use matchesIntent() for checking.
	 * @return true iff intent is handled
	 */
	public boolean processIntent(Intent intent);
}
