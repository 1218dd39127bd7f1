/*
 * Keeps a time of day as one int of milliseconds since midnight. The getters split it into hour,
 * minute, second and millisecond; for example, 3723004 gives 1:02:03.004.
 */
package com.cyvotor.igo.javaclient.androidgo.types;

///////////////////////////////////////////////////////////////////////////////////////////
/////Represents iGO time type
//////////////////////////////////////////////////////////////////////////////////////////
public class TimeType {
	private final static int MILLISECONDS_IN_AN_HOUR = 60*60*1000;
	private final static int MILLISECONDS_IN_A_MINUTE = 60*1000;
	private final static int MILLISECONDS_IN_A_DAY = 24*MILLISECONDS_IN_AN_HOUR;
	private int mMilliseconds;
	
	public TimeType(int hour, int minute, int second)
	{
		setTime(hour, minute, second);
	}
	public TimeType(int hour, int minute, int second, int millisecond )
	{
		setTime(hour, minute, second, millisecond);
	}
	
	public TimeType(int millisSinceMidnight)
	{
		setTime(millisSinceMidnight);
	}
	
	public int getHour() { return mMilliseconds / MILLISECONDS_IN_AN_HOUR; }
	public int getMin() { return (mMilliseconds / MILLISECONDS_IN_A_MINUTE) % 60; }
	public int getSec() { return (mMilliseconds / 1000) % 60; }
	public int getMillisec() { return mMilliseconds % 1000; }
	
	public int getMillisecFromMidnight() { return mMilliseconds; }
	/**
	 * The double modulo wraps any int into 0..86399999, so -1000 becomes 86399000, which is
	 * 23:59:59.000. The intermediate sum stays below 2 × 86400000 and cannot overflow.
	 */
	public void setTime(int millisecFromMidnight)
	{
		//make sure, we have some sensible number
		millisecFromMidnight = (millisecFromMidnight % MILLISECONDS_IN_A_DAY + MILLISECONDS_IN_A_DAY) % MILLISECONDS_IN_A_DAY;
		mMilliseconds = millisecFromMidnight;
	}
	
	public void setTime(TimeType other)
	{
		mMilliseconds = other.mMilliseconds;
	}
	public void setTime(int hour, int minute, int second)
	{
		setTime(hour, minute, second, 0);
	}
	public void setTime(int hour, int minute, int second, int millisecond)
	{
		assert hour >= 0 && hour < 24;
		assert minute >= 0 && minute < 60;
		assert second >= 0 && second < 60;
		assert millisecond >= 0 && millisecond < 1000;
		// Unlike setTime(int), this does not wrap. Out-of-range parts are caught only by the
		// asserts when assertions are enabled; otherwise, for example, hour 25 stores a value
		// beyond one day.
		mMilliseconds = ((hour*60 + minute)*60 + second)*1000 + millisecond;
	}
	
	public String toString()
	{
		// %2d and %3d pad with spaces, not zeros, so 1:02:03.004 prints as " 1: 2: 3.  4".
		return String.format("Time: %2d:%2d:%2d.%3d", getHour(), getMin(), getSec(), getMillisec());
	}
	
}
