/*
 * Handles VIEW intents for a postal-address row of the contacts provider. The row is read into a
 * StructuredAddress and a one-line formatted address. The data rows of the owning raw contact are
 * then searched for a row with the motonav_gcoor mimetype, whose data1 and data2 columns hold
 * latitude and longitude. Stored coordinates go straight to the map position; otherwise both
 * address forms go to the address search. The return value tells whether the address row was
 * found.
 */
package com.cyvotor.igo.javaclient.intentprocessers;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.cyvotor.igo.contactshelper.ContactsHelper;
import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.address.AddressResolver;
import com.cyvotor.igo.javaclient.address.StructuredAddress;
import com.cyvotor.igo.javaclient.androidgo.types.GCoor;

public class ViewContactAddressProcesser implements IIntentProcesser {

    private static final String logname="ViewContactAddressProcesser";
    private Context mContext;
    
    public ViewContactAddressProcesser (Context context) {
        mContext = context;
    }

    @Override
    public boolean matchesIntent(Intent intent) {
        Uri data = intent.getData();
        
        // The intent's own type is preferred; otherwise the content resolver is asked. Any
        // exception during that lookup leaves type null, so the intent does not match.
        String type=null;
        try {
            if (intent.getType() != null)
                type = intent.getType();
            else
                type = mContext.getContentResolver().getType(data);
        } catch (Exception ex) { 
            // type stays unknown
        }
        
        // All of these must hold: VIEW action, content scheme, the contacts authority as host, and
        // the postal-address item type.
        return  ( Intent.ACTION_VIEW.equals(intent.getAction()))
                && ("content".equals(intent.getScheme()))
                && (data != null
                    && ContactsContract.AUTHORITY.equals(data.getHost())
                    && type != null
                    && ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE.equals(type) );
    }
    
    @Override
    public boolean processIntent(Intent intent) {
        if ( !matchesIntent(intent) ) {
            return false;
        }
        
        ContentResolver cr = mContext.getContentResolver();
        Cursor cur = cr.query(intent.getData(),  null,
                null, null, null);
        
        // With a null projection the cursor returns all columns, so each index is looked up by
        // name rather than assumed.
        int COL_STREET = cur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET);
        int COL_CITY = cur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY);
        int COL_ZIP = cur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE);
        int COL_REGION = cur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.REGION);
        int COL_COUNTRY = cur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY);
        int COL_FORMATTEDADDRESS = cur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS);
        int COL_RAWCONTACTID = cur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.RAW_CONTACT_ID);
        
        // found is both the branch condition and the result, so an empty cursor means the intent
        // was not handled.
        boolean found = cur.moveToFirst();
        if (found) {
            // Each null column is mapped to an empty string, so none of the address fields passed
            // here is null.
            StructuredAddress addr = new StructuredAddress(
                    cur.isNull(COL_COUNTRY) ? "" : cur.getString(COL_COUNTRY),
                    cur.isNull(COL_REGION) ? "" : cur.getString(COL_REGION),
                    cur.isNull(COL_CITY) ? "" : cur.getString(COL_CITY),
                    cur.isNull(COL_STREET) ? "" : cur.getString(COL_STREET),
                    cur.isNull(COL_ZIP) ? "" : cur.getString(COL_ZIP)
                );
            String formattedAddr = cur.isNull(COL_FORMATTEDADDRESS) ? "" : cur.getString(COL_FORMATTEDADDRESS);
            // Line breaks are flattened, so "Main St 5\nSpringfield" becomes "Main St 5
            // Springfield".
            formattedAddr = formattedAddr.replaceAll("\n", " ");
            
            DebugLogger.D3(logname,String.format("Country = '%s', state = '%s', city = '%s', street = '%s', zip = '%s'. Full addr.: '%s'",
                    addr.country, addr.state, addr.city, addr.street, addr.zip, formattedAddr));
            
            int rawContactId = cur.getInt(COL_RAWCONTACTID);
            
            // Appending the raw contact id and then "data" gives the URI of that contact's data
            // rows, which the coordinate query below filters by mimetype.
            Uri pickUri = ContentUris.withAppendedId(ContactsHelper.RawContacts.CONTENT_URI, rawContactId);
            Uri searchUri = Uri.withAppendedPath(pickUri, "data");
            DebugLogger.D3(logname, "GCOOR search Uri: "+searchUri);

            // look for stored coordinates of the contact
            Cursor gcoor_cur = cr.query(searchUri,
                    null, 
                    String.format("%s = '%s'", "mimetype", "vnd.android.cursor.item/motonav_gcoor")
                    , 
                    null, null);
            
            // Only the first coordinate row is used. Its data1 and data2 strings are parsed as
            // latitude and longitude doubles.
            if ( gcoor_cur.moveToFirst() ) {
                int COL_LATITUDE=gcoor_cur.getColumnIndex("data1");
                int COL_LONGITUDE=gcoor_cur.getColumnIndex("data2");
                
                String latitude=gcoor_cur.getString(COL_LATITUDE);
                String longitude=gcoor_cur.getString(COL_LONGITUDE);
                
                DebugLogger.D3(logname, "GCOOR found: "+latitude+" "+longitude+" !!!");
                
                double dlatitude=Double.parseDouble(latitude);
                double dlongitude=Double.parseDouble(longitude);
                AddressResolver.getResolver().jumpToPosition(new GCoor(dlatitude, dlongitude));
            } else {
                DebugLogger.D3(logname, "GCOOR NOT found");
                AddressResolver.getResolver().jumpToAddressSelective(addr, formattedAddr);
            }
            // The inner cursor is closed inside the found branch, and the outer one after it.
            gcoor_cur.close();
        }
        
        cur.close();
        
        return found;
    }

}
