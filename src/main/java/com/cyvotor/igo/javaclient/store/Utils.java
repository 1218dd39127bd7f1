/*
 * Logging helpers and billing constants for the store package. The myD1/myD2/myD3 wrappers tag
 * each message with the "shop" subsystem and send it both to the application log and, through
 * DebugLoggerMsg, to the IGO logger at the matching level. pickResponseCode turns the
 * RESPONSE_CODE extra of a Bundle or Intent into an int that can be compared with the
 * BILLING_RESPONSE_* and BRR_* constants.
 */
package com.cyvotor.igo.javaclient.store;

import android.content.Intent;
import android.os.Bundle;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/* package */ class Utils {

    /**
     * Subsystem tag passed to both the application log and the IGO logger by every myD* wrapper.
     */
    private static final String subSystem = "shop";

    /* package */ static void myD1(String text)
    {
        // Level-1 messages go to the application log and to the IGO logger at level 1.
        Application.D1(subSystem, text, null);
        DebugLoggerMsg(1, subSystem, text);
    }

    /* package */ static void myD1(String text, Exception ex)
    {
        Application.D1(subSystem, text, ex);
        // The IGO logger gets only the exception class name, e.g. "query failed
        // (java.io.IOException)", while the application log receives the exception object itself.
        DebugLoggerMsg(1, subSystem, text + " (" + ex.getClass().getName() + ")");
    }

    /* package */ static void myD2(String text)
    {
        Application.D2(subSystem, text);
        DebugLoggerMsg(2, subSystem, text);
    }

    /* package */ static void myD3(String text)
    {
        Application.D3(subSystem, text);
        DebugLoggerMsg(3, subSystem, text);
    }

    /**
     * For debugging - send a debug string to the IGO log
     */
    public static void DebugLoggerMsg(int level, String subsystem, String msg) {
        // A new formatter is built on each call, so no formatter instance is shared between
        // threads.
        SimpleDateFormat sdf = new SimpleDateFormat("{HH:mm:ss SSS} ", Locale.US);
        String ts = sdf.format(new Date()); // Timestamp
        // The timestamp is prefixed to the message, e.g. "{14:05:09 042} text".
        AndroidGo.getInstance().callIgo("other.android_utils.debug_logger_msg", null, level, subsystem, ts+msg);
    }

    // Response from IAB API
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    // Our own BRR codes.
    static final int BRR_PURCHASEFLOW_TIMEOUT = 50; // Time out during purchase flow.
    /**
     * Local codes start at 50, so they cannot clash with the billing codes above.
     */
    static final int BRR_BILLING_SERVICE_DISCONNECTED = 51;
    
    static final String RESPONSE_CODE = "RESPONSE_CODE";

    static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    static final String CONSUMABLE_PREFIX = "cns.";
	static final String SUBS_PREFIX = "subs.";
	
    public static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";
    public static final String GET_SKU_DETAILS_ITEM_TYPE_LIST = "ITEM_TYPE_LIST";
	
    static final int API_VERSION = 3;
    static final String ITEM_TYPE_INAPP = "inapp";
	static final String ITEM_TYPE_SUBS = "subs";

    /*
     * Helper method to extract response code from Bundle; also enforces type safety.
     */
    public static int pickResponseCode(Intent data)
    {
        return pickResponseCode(data.getExtras());
    }
    
    public static int pickResponseCode(Bundle bundle)
    {
        int result;
        
        Object code = bundle.get(RESPONSE_CODE);
        
        // A missing code counts as success, so a Bundle without RESPONSE_CODE yields 0.
        if (code == null) {
            result = BILLING_RESPONSE_RESULT_OK; // assume OK
        }
        else if (code instanceof Integer) {
            result = (Integer) code;
        }
        else if (code instanceof Long) {
            // Some responses carry the code as a Long, which is cast down to int, e.g. 7L gives 7
            // (ITEM_ALREADY_OWNED).
            result = (int) ((Long) code).longValue();
        } else {
            myD1("Unexpected type for bundle response code"
                    + code.getClass().getName());
            // Any other type is logged and reported as the generic error code 6.
            result = BILLING_RESPONSE_RESULT_ERROR;
        }

        return result;

    }

}
