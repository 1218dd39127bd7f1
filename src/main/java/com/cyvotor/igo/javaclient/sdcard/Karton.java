/*
 * A String-to-String map that stands for one table row, with a helper that orders a set of its
 * keys by their values.
 */
package com.cyvotor.igo.javaclient.sdcard;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class Karton extends HashMap<String,String>  {
	private static final long serialVersionUID = -322401823167626047L;

	public Karton() {
	  super();
	}

	public Karton(int initialCapacity) {
	  super(initialCapacity);
	}

	public Karton(int initialCapacity, float loadFactor) {
	  super(initialCapacity, loadFactor);
	}

	public Karton(Map<? extends String, ? extends String> map) {
	  super(map);
	}


	/**
	 * Sorts index positions by the values of the keys and maps them back, leaving the input array
	 * unchanged; every key needs a non-null value. Example: {a="2", b="1"} with keys [a, b] gives
	 * [b, a]. The sort is stable, so keys with equal values keep their input order.
	 */
	public 	String[] sortKeysByValue(final String[] keys) {
		Integer[] order = new Integer[keys.length];
		for (int i=keys.length; i-- >0; )
			order[i] = i;
		
		Comparator<Integer> c = new Comparator<Integer>() {
			@Override
			public int compare(Integer i1, Integer i2) {
			  return get(keys[i1]).compareTo(get(keys[i2]));
		}};
		
		Arrays.sort(order,c);
		String[] ret = new String[keys.length];
		for (int i=keys.length; i-- >0; )
			ret[i] = keys[order[i]];
		
		return ret;
	}

}
