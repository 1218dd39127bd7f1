/*
 * Handles http and https links whose host is maps.google.com. A coordinate is first sought in the
 * q, near or ll query parameter, with parenthesized labels removed. Failing that, the address text
 * from daddr, saddr, mrad or q is turned into a position or handed to the address search.
 */
package com.cyvotor.igo.javaclient.intentprocessers;

import android.content.Intent;
import android.net.Uri;

import com.cyvotor.igo.javaclient.address.AddressResolver;
import com.cyvotor.igo.javaclient.androidgo.types.GCoor;
import com.cyvotor.igo.javaclient.utils.GPSUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GoogleMapsAddressProcesser implements IIntentProcesser {
	
	private GCoor getPositionFromGoogleQuery(String query) {
		if ( query != null ) {
			// strip parenthesized parts, including nested ones
			Pattern p=Pattern.compile("[(][^()]*[)]");
			Matcher m=p.matcher(query);
			// Each pass removes the innermost groups, so nesting is peeled one level at a time:
			// "a(b(c)d)" becomes "a(bd)" and then "a".
			while (m.find()) {
				query=m.replaceAll("");
				m=p.matcher(query);
			}
		}
		GCoor coor=null;
		if ( query != null ) {
			coor=GPSUtils.parseGoogleCoordsFromString(query);
		}
		return coor;
	}

	@Override
	public boolean matchesIntent(Intent intent) {
		return (("http".equals(intent.getScheme()) || "https".equals(intent.getScheme())) 
            && (intent.getData() != null && "maps.google.com".equals(intent.getData().getHost())));
	}

	@Override
	public boolean processIntent(Intent intent) {
		if ( !matchesIntent(intent) )
			return false;
		
        Uri data=intent.getData();
        
        String q=data.getQueryParameter("q");
        // The first parameter present wins even if it holds no coordinates, so a q with address
        // text keeps near and ll from being tried.
        if ( q == null )
        	q=data.getQueryParameter("near");
        if ( q == null ) {
        	q=data.getQueryParameter("ll");
        }        
        GCoor coor=getPositionFromGoogleQuery(q);
        if ( coor != null ) {
        	AddressResolver.getResolver().jumpToPosition(coor);
        	return true;
        }
        
        q=data.getQueryParameter("daddr");
        if ( q == null ) {
        	q=data.getQueryParameter("saddr");
        }
        if ( q == null ) {
        	q=data.getQueryParameter("mrad");
        }
        if ( q == null ) {
        	// q is used again here as an address source, because the first block only accepted it
        	// as coordinates.
        	q=data.getQueryParameter("q");
        }
        if ( q != null ) {
        	q=q.replace('+', ' ');
        	coor=GPSUtils.getPositionFromAddress(q);
        	if ( coor == null ) {
        		AddressResolver.getResolver().jumpToAddressSelective(null, q);
        	} else {
        		AddressResolver.getResolver().jumpToPosition(coor);
        	}        	
        	// Reported as handled whatever the address lookup finds.
        	return true;
        }
        
		return false;
	}

}
