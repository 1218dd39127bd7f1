package com.cyvotor.igo.javaclient;

import java.util.HashMap;
import java.util.Map;

public class LayeredConfig
{
	/**
	 * A lower number takes precedence, so a PRIO_SYSTXT value is not replaced by a
	 * PRIO_DEVICE_CONFIG one.
	 */
	public static final int PRIO_SYSTXT      = 10;
	public static final int PRIO_DEVICE_CONFIG = 1090;

	private static final String logname = "LayeredConfig";

	private enum VAL_TYPE
	{
		STRING, INT, FLOAT
	}

	private class Value
	{
		/**
		 * The type is detected once: "42" is INT, "4.2" and "1e3" are FLOAT, "abc" is STRING.
		 */
		public Value(final int prio, final String vle)
		{
			this.prio = prio;
			this.sVle = vle;

			type = VAL_TYPE.STRING;

			try
			{
				lVle = Long.parseLong(sVle);
				type = VAL_TYPE.INT;
			} // if there is no exception thrown on the input it is an integer
			catch (final NumberFormatException ex)
			{
				try
				{
					dVle = Double.parseDouble(sVle);
					type = VAL_TYPE.FLOAT;
				} // if there is no exception thrown on the input it is a float
				catch (final NumberFormatException ex2)
				{
					// leave it as string....
				
				}
			}
		}

		public int prio;
		public String sVle;
		public long lVle;
		public double dVle;
		public VAL_TYPE type;
	}

	private Map<String, Map<String, Value>> mGroups =
			new HashMap<String, Map<String, Value>>();

	/** Return a value from the given group or null */
	private Value getValue(final String group, final String key)
	{
		Value v = null;

		// get group
		final Map<String, Value> g = mGroups.get(group);

		if (g != null)
		{
			// get key
			v = g.get(key);
		}

		return v;
	}

	/** Adds the value to the group unless an existing value has a lower priority number */
	public void add(final int prio, final String group, final String key, final String vle,
			final String retriever)
	{
		// get group
		Map<String, Value> g = mGroups.get(group);

		if (g == null) // if the group is not there create it
		{
			g = new HashMap<String, Value>();
			mGroups.put(group, g);
		}

		// get key
		final Value oldV = g.get(key);

		// only put in value if old is not there or its priority number is not lower
		if (oldV == null || oldV.prio >= prio)
		{
			g.put(key, new Value(prio, vle));
		}

		// Logged even when the value was rejected for priority.
		DebugLogger.D3(logname, retriever + ": " +
				"group = (" + group + ") key = (" + key + ") value = (" + vle + ")");
	}

	/** Retrieve the given value as an boolean. */
	public boolean getBool(final String group, final String key, final boolean def)
	{
		final Value vle = getValue(group, key);

		// Only integer values count, so "true" returns def.
		if (vle != null && vle.type == VAL_TYPE.INT)
		{
			return (vle.lVle != 0);
		}

		return def;
	}

	/** Retrieve the given value as an double. Integer values are converted. */
	public double getDouble(final String group, final String key, final double def)
	{
		final Value vle = getValue(group, key);

		if (vle == null || vle.type == VAL_TYPE.STRING)
		{
			return def;
		}

		// INT values are widened to double.
		return (vle.type == VAL_TYPE.INT ? vle.lVle : vle.dVle);
	}

	/** Retrieve the given value as an int. */
	public int getInt(final String group, final String key, final int def)
	{
		final Value vle = getValue(group, key);

		if (vle != null && vle.type == VAL_TYPE.INT)
		{
			// The cast keeps the low 32 bits, e.g. 4294967297 gives 1.
			return (int)vle.lVle;
		}

		return def;
	}

	/** Retrieve the given value as an long. */
	public long getLong(final String group, final String key, final long def)
	{
		final Value vle = getValue(group, key);

		if (vle != null && vle.type == VAL_TYPE.INT)
		{
			return vle.lVle;
		}

		return def;
	}

	/** Retrieve the given value as an string. */
	public String getString(final String group, final String key, final String def)
	{
		final Value vle = getValue(group, key);

		// Returns the raw text whatever the detected type.
		return (vle != null ? vle.sVle : def);
	}
}
