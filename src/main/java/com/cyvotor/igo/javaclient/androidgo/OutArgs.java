/*
 * Holds a varargs list of values, returned by getValues as given.
 */
package com.cyvotor.igo.javaclient.androidgo;

public class OutArgs {
	private Object[] mValues;

	public OutArgs(Object ...values) {
		mValues = values;
	}

	public Object[] getValues() {
		return mValues;
	}
}
