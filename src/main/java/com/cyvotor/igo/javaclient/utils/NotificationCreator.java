/*
 * Builds an Android Notification through whichever API the running SDK level offers. From API 16
 * it uses Notification.Builder with build(). From 11 to 15 it uses the Builder with
 * getNotification(). Below 11 it uses the constructor with setLatestEventInfo. The shorter create
 * overload stamps the current time.
 */
package com.cyvotor.igo.javaclient.utils;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import com.cyvotor.igo.javaclient.DebugLogger;

/**
 * Flexible creation of Notification objects depending on SDK version
 */
public final class NotificationCreator {

	public static Notification create(Context context, String title, String message, int icon, PendingIntent intent)  {
		return NotificationCreator.create(context, title, message, icon, intent, System.currentTimeMillis());
    }
	
	/**
	 * when is the notification time. Any exception yields an empty Notification, so callers always
	 * get a non-null object.
	 */
	public static Notification create(Context context, String title, String message, int icon, PendingIntent intent, long when) {
		Notification result;
		
		try {
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				result = createFrom16(context, title, message, icon, intent, when);
				
			} 
			else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				result = createFrom11To15(context, title, message, icon, intent, when);
				
			} 
			else {			
				result = createTo10(context, title, message, icon, intent, when);				
			}
		}
		catch (Exception e) {
			// Be defensive: fall back to an empty notification if creation fails
			DebugLogger.D1("NotificationCreator", "Could not create notification", e);
			result =  new Notification();
		}

		return result;
	}

	@SuppressWarnings("deprecation")
	protected static Notification createTo10(Context context, String title, String message, int icon, PendingIntent intent, long when)  {
		Notification n;
		// The constructor sets the icon, ticker text and time; setLatestEventInfo then supplies
		// the title, text and tap intent of the expanded view.
		n = new Notification(icon, message, when);
		n.setLatestEventInfo(context, title, message, intent);
        return n;			
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected static Notification createFrom11To15(Context context, String title, String message, int icon, PendingIntent intent, long when) {
		Notification n;
		android.app.Notification.Builder builder = new Notification.Builder(context)
				.setContentTitle(title)
				.setContentText(message)
				.setSmallIcon(icon)
				.setContentIntent(intent)
				.setWhen(when);
		// getNotification() is the API 11 name for what API 16 offers as build().
		n = builder.getNotification();
		return n;
		
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	protected static Notification createFrom16(Context context, String title, String message, int icon, PendingIntent intent, long when) {
		Notification result;
		android.app.Notification.Builder builder = new Notification.Builder(context)
				.setContentTitle(title)
				.setContentText(message)
				.setSmallIcon(icon)
				.setContentIntent(intent)
				.setWhen(when);
	       // build() needs API 16, which the SDK check in create ensures before this runs.
	       result = builder.build();
		return result;
		
	}
}
