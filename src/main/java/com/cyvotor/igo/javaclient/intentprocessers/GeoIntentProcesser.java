/*
 * Turns a geo: URI into a route or an address search. The scheme-specific part is first read as a
 * latitude,longitude pair. If that does not yield a valid coordinate, the URI path is parsed as
 * coordinates, or else passed on as free text.
 */
package com.cyvotor.igo.javaclient.intentprocessers;

import android.content.Intent;
import android.net.Uri;

import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.address.AddressResolver;
import com.cyvotor.igo.javaclient.androidgo.types.GCoor;
import com.cyvotor.igo.javaclient.utils.GPSUtils;

public class GeoIntentProcesser implements IIntentProcesser {
	
	private static final String logname="GeoIntentProcesser";

	@Override
	public boolean matchesIntent(Intent intent) {
		return "geo".equals(intent.getScheme());
	}

	@Override
	public boolean processIntent(Intent intent) {
		if ( !matchesIntent(intent) )
			return false;
		
		Uri data=intent.getData();
		if ( data == null ) {
			return false;
		}
		
		String spurl=data.getSchemeSpecificPart();
		DebugLogger.D2(logname,"Geo intent Specific part:"+spurl);
		
        String[] geoParts=spurl.split(",");
        // Only exactly two comma-separated parts are tried here: "geo:48.1,11.5" splits into
        // "48.1" and "11.5", while a third value sends the URI on to the path check below.
        if ( geoParts.length == 2 ) {
			GCoor coor=GCoor.createFromString(geoParts[0], geoParts[1]);
			
			if (coor.isValid()) {
				AddressResolver.getResolver().calculateRouteToPosition(coor, true);
				return true;
			}
        }
        
        String q=data.getPath();
        DebugLogger.D2(logname, "path: "+q);
        
        // Any non-null path counts as handled, whatever the route or address search then finds.
        if ( q != null ) {
        	GCoor coor=GPSUtils.parseGCoorFromString(q);
        	if ( coor != null ) {
        		AddressResolver.getResolver().calculateRouteToPosition(coor, true);
        	} else {
        		AddressResolver.getResolver().jumpToAddressSelective(null, q);
        	}
        	return true;
        }
        
		return false;
	}

}
