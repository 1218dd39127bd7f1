package com.cyvotor.igo.javaclient.sdcard;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Vector;

/**
 * A Karton is a map of String to String, which represents a table
 * row. A Kartonok object is a Vector of Kartons, used to represent a
 * table result.
 */
public class Kartonok extends Vector<Karton> {
	private static final long serialVersionUID = -322401823167626049L;

	public Kartonok()
	{
		super();
	}

	public Kartonok(int initialCapacity)
	{
		super(initialCapacity);
	}

	public Kartonok(int initialCapacity, int capacityIncrement)
	{
		super(initialCapacity, capacityIncrement);
	}

	public Kartonok(Collection<? extends Karton> c)
	{
		super(c);
	}
	
	/**
	 * Builds one row per key. Row i of this table becomes column nicekeys[i], so nicekeys needs at
	 * least size() entries.
	 */
	public Kartonok pivot(String[] keys, String[] nicekeys)
	{
		Kartonok ret = new Kartonok(keys.length);
		int size = this.size();
		for (String key : keys) {
			Karton karton = new Karton(size);
			int i = size;
			while (i-- > 0)
				karton.put(nicekeys[i], get(i).get(key));
			ret.add(karton);
		}
		
		return ret;
	}

	/**
	 * Reverses the rows in place without a copy.
	 */
	public void reverse() {
		//Reverse vectors manually, otherwise we ask java to create one more Karton for
		// every Karton in it, and releasing it (GC) is a pain in the ss.
		int i, j;
		j = elementCount;
		i = 0;
		// Stops when the indexes meet; an empty or single-row table is unchanged.
		while(--j > i) {
			Object b = elementData[j];
			elementData[j] = elementData[i];
			elementData[i] = b;
			i++;
		}
	}
	
	/**
	 * Sorts ascending by the string value of the given column. Every row must have that column, or
	 * compare throws.
	 */
	public void sort(final String dimensionName) {

		// creates a new instance - not crucial !
		Karton[] sorted = this.toArray(new Karton[size()]); 
		Arrays.sort(sorted, new Comparator<Karton>() {
			@Override
			public int compare(Karton arg0, Karton arg1) {
				return arg0.get(dimensionName).compareTo(arg1.get(dimensionName));
			}
		});
		// copies back the data
		System.arraycopy(sorted, 0, elementData, 0, elementCount); 
	}

}
