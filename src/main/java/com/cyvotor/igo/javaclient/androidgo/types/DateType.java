/*
 * Holds a calendar date as year, zero-based month and day, and converts it to and from the packed
 * int iGO uses. For weekday lookup and date arithmetic it uses a GregorianCalendar that is created
 * on first use and kept. getCalendar rewrites that calendar from the fields on every call, so it
 * does not return an old date after setDate.
 */
package com.cyvotor.igo.javaclient.androidgo.types;

import java.nio.ByteOrder;
import java.util.Calendar;
import java.util.GregorianCalendar;

//////////////////////////////////////////////////////////////
/////Represents iGO date  type
/////////////////////////////////////////////////////////////
public class DateType {
	private Calendar mCalendar = null;
	private int mYear;
	private byte mMonth;
	private byte mDay;
	public int getYear()
	{
		return mYear;
	}
	public int getMonth()
	{
		return mMonth;
	}
	public int getDay()
	{
		return mDay;
	}
	/**
	 * Months follow the Calendar convention, 0 to 11. The asserts only run when assertions are
	 * enabled.
	 */
	public void setDate(int year, int month, int day)
	{
		assert month >= 0 && month < 12;
		assert day >= 1 && day <= 31;
		mYear = year;
		mMonth = (byte)month;
		mDay = (byte)day;
	}
	public DateType(int year, int month, int day)
	{
		setDate(year, month, day);
	}
	public DateType(DateType other)
	{
		setDate(other);
	}
	public void setDate(DateType other)
	{
		mYear = other.mYear;
		mMonth = other.mMonth;
		mDay = other.mDay;
	}
	
	
	private Calendar getCalendar()
	{
		if (mCalendar == null)
			mCalendar = new GregorianCalendar();
		updateCalendar();
		return mCalendar;
	}
	
	private void updateCalendar()
	{
		mCalendar.set(getYear(), getMonth(), getDay());
	}
	
	public static DateType createFromCurrentDate()
	{
		Calendar calendar = new GregorianCalendar();
		return new DateType(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH));
	}
	
	public int getDayOfWeek()
	{ 
		// Returns Calendar.SUNDAY (1) through Calendar.SATURDAY (7).
		return getCalendar().get(Calendar.DAY_OF_WEEK );
	}
	
	//Add negative numbers for subtract
	public void add(int years, int months, int days)
	{
		// Years, then months, then days are added, and the calendar normalizes after each step. A
		// day past the end of the new month is clamped: day 31 of month 0 plus one month gives the
		// last day of month 1.
		Calendar calendar = getCalendar();
		calendar.add(Calendar.YEAR, years);
		calendar.add(Calendar.MONTH, months);
		calendar.add(Calendar.DAY_OF_MONTH, days);
		mYear = calendar.get(Calendar.YEAR);
		mMonth = (byte)calendar.get(Calendar.MONTH);
		mDay = (byte)calendar.get(Calendar.DAY_OF_MONTH);
	}
	
	
	public static DateType createFromIgoInt(int igoInt)
	{
		int year;
		int month;
		int day;
		
		// Little-endian packing puts the year in the high 16 bits, the month in bits 8 to 15 and
		// the day in the low byte, so year 1, month 2, day 3 gives 0x00010203. The other branch
		// puts the year in the low 16 bits, the month in bits 16 to 23 and the day in the top
		// byte.
		if ( ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN)
		{
			year = igoInt >>> 16;
			month = (igoInt >>> 8) & 0x000000FF;
			day = igoInt & 0x000000FF;
		}
		else
		{
			year = igoInt & 0x0000FFFF;
			month = (igoInt >>> 16) & 0x000000FF;
			day = (igoInt >>> 24) & 0x000000FF;
		}
		
		return new DateType(year, month, day);
	}
	
	//uses native ByteOrder to get proper integer for iGO
	public int toIgoInt()
	{
		// Must mirror createFromIgoInt exactly so that a packed value round-trips on the same
		// machine.
		if ( ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN)
			return mYear << 16 | mMonth << 8 | mDay;
		else
			return mYear & 0x0000FFFF | mMonth << 16 | mDay << 24; 
	}
	
	public String toString()
	{
		return String.format("Year: %d, Month: %d, Day: %d", 
				mYear, mMonth, mDay);
	}
}
