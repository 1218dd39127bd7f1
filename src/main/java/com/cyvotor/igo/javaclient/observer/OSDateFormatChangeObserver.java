/*
 * Turns the device's date-format setting into one integer code and stores it in the
 * "regional.dateformat" model entry. It recomputes the code on each change to the system
 * date_format setting, and once at construction through the base class. The code combines a
 * delimiter taken from the locale's short date pattern with a field order taken from the OS
 * setting.
 */
package com.cyvotor.igo.javaclient.observer;

import android.content.Context;
import android.net.Uri;
import android.provider.Settings;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.androidgo.IgoModel;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class OSDateFormatChangeObserver extends ObserverBase {
	public static final Uri CONTENT_URI = Uri.parse("content://settings/system/date_format");
	
	public Uri getContentUri() {    	
    	return CONTENT_URI;
    }
    
    /**
     * The code is order times 3 plus delimiter. The delimiter is "-" 0, "." 1 or "/" 2, and "-" is
     * checked before "/" and ".". The order is year-month-day 0, year-day-month 1, day first 2 and
     * month first 3. Example: the pattern "dd.MM.yy" with no OS setting gives "dd.mm.yy", which is
     * day first, so 2*3+1 = 7. A missing delimiter, an unmatched order or any exception leaves 0.
     */
    public int getCurrentDateFormatAsIGOCode() {
        int format = 0;
        
        try {
            Context context = Application.anApplication.getApplicationContext();
            // Only SimpleDateFormat has toPattern; a failing cast lands in the catch and yields 0.
            SimpleDateFormat sdf = (SimpleDateFormat)DateFormat.getDateInstance(DateFormat.SHORT, context.getResources().getConfiguration().locale);
            String javaDateFormat = sdf.toPattern();
            
            // getString returns null when the setting is unset: the locale's own pattern then
            // gives the order too.
            String osDateFormat = Settings.System.getString(context.getContentResolver(), Settings.System.DATE_FORMAT);
            // Lowercasing lets the pattern's "MM" and "YY" match the lowercase letter tests below.
            osDateFormat = (osDateFormat != null ? osDateFormat : javaDateFormat).toLowerCase();
            
            // The delimiter comes from the locale pattern, the field order from the OS setting
            if (javaDateFormat.indexOf("-") >= 0)	   {   //Delimiter is "-"
            	if ((osDateFormat.startsWith("y")) && (osDateFormat.indexOf("m") < (osDateFormat.indexOf("d"))))    
            			  format = 0;
            	else  if ((osDateFormat.startsWith("y")) && (osDateFormat.indexOf("m") > (osDateFormat.indexOf("d"))))    
      			  	format = 3;
            	else if (osDateFormat.startsWith("d"))
            		format = 6;
            	else if (osDateFormat.startsWith("m"))
            		format = 9;
            } else	 if (javaDateFormat.indexOf("/") >= 0)	{		//Delimiter is "/"
            	if ((osDateFormat.startsWith("y")) && (osDateFormat.indexOf("m") < (osDateFormat.indexOf("d"))))    
      			  format = 2;
            	else  if ((osDateFormat.startsWith("y")) && (osDateFormat.indexOf("m") > (osDateFormat.indexOf("d"))))    
      			  format = 5;
            	else if (osDateFormat.startsWith("d"))
            		format = 8;
            	else if (osDateFormat.startsWith("m"))
            		format = 11;
            } else	 if (javaDateFormat.indexOf(".") >= 0)	{   //Delimiter is "."
            	if ((osDateFormat.startsWith("y")) && (osDateFormat.indexOf("m") < (osDateFormat.indexOf("d"))))    
      			  format = 1;
            	else  if ((osDateFormat.startsWith("y")) && (osDateFormat.indexOf("m") > (osDateFormat.indexOf("d"))))    
      			  format = 4;
            	else if (osDateFormat.startsWith("d"))
            		format = 7;
            	else if (osDateFormat.startsWith("m"))
            		format = 10;
            }
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        return format;
    }	
	
	/**
	 * Both arguments are ignored; the whole code is recomputed from the current settings.
	 */
	@Override
	public void onChange(boolean selfChange, Uri changedContentUri) {
		IgoModel.ROOT_MODEL.getIntModel("regional.dateformat").set(getCurrentDateFormatAsIGOCode());
	}
}
