package com.cyvotor.igo.javaclient.androidgo;

/***************************************************
 * Simple object descriptor for AndroidGo arguments.
 *
 ***************************************************/
class AndroidGoObject {
	/**
	 * Holds the decoded type tag, and value holds the payload matching that tag.
	 */
	public AndroidGo.ArgumentTypes type;
	public Object value;
}
