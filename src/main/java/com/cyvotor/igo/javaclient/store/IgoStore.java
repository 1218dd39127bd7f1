/*
 * Bridges igo-core to the Android in-app billing service. The single enum instance binds to the
 * service and answers functor calls registered under android.store.* names, reporting results back
 * through callIgo. Product-list, restore and consume requests run on new background threads.
 * purchaseProduct instead launches the buy activity, whose outcome arrives later in
 * PurchaseActivityHandler. mService is set by IgoServiceConnection when the bind completes and
 * cleared on disconnect or unbind, and mCanMakePayments turns true only after the billing-support
 * check succeeds, so registerFunctors, which calls init, must run before any request can succeed.
 * Owned purchases are cached in mRestoreMap, which the restore, reset and already-owned paths all
 * read.
 */
package com.cyvotor.igo.javaclient.store;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Pair;

import com.android.vending.billing.IInAppBillingService;
import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.Config;
import com.cyvotor.igo.javaclient.ServerRunner;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;
import com.cyvotor.igo.javaclient.functors.IFunctorCollection;
import com.cyvotor.igo.javaclient.utils.ByteArrayOutputStreamDirect;

import java.io.DataOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/*
* Helper implementation of igo store functions
* all functions are pretty much self-documented
* it exports "functors" to be called from igo-core
 */

public enum IgoStore implements IFunctorCollection
{
    /**
     * Sole instance; PurchaseActivityHandler reads and writes its package-private fields directly.
     */
    INSTANCE;

    /**
     * Binder proxy to the billing service, null until onServiceConnected runs and null again after
     * a disconnect or setBindStatus(false); only requestProductList checks it before use.
     */
    IInAppBillingService mService;
    ServiceConnection mServiceConn;

    /**
     * Set only after the buy activity was launched and cleared by pendingPurchaseTimeout or by
     * PurchaseActivityHandler; while true, purchaseProduct refuses to start another flow.
     */
    boolean mPurchaseInProgress = false;
    /**
     * Product of the last launched buy flow, read by PurchaseActivityHandler to restore it when
     * the activity reports the item as already owned.
     */
    String mLastPurchaseID = new String();
    /**
     * Stays null when Config.inAppShopEnabled is false at the moment INSTANCE is first accessed.
     */
    Context mContext;
    /**
     * Becomes true only when isBillingSupported returns 0 after binding; nothing in this class
     * sets it back to false.
     */
    boolean mCanMakePayments = false;
    /**
     * True once both inapp and subs purchases were read without error; fillRestoreMap then skips
     * the service, and fillRestoreMapForItem clears it to force a reread.
     */
    boolean mRestoreMapFilled = false;
    /**
     * A later getPurchases entry for the same product ID replaces the earlier one, and entries are
     * never removed here, so the map keeps growing across fills.
     */
    HashMap<String,Pair<String,String>> mRestoreMap = new HashMap<String,Pair<String,String>>(); //productID,data,signature

    PurchaseActivityHandler mPurchaseActivityHandler = new PurchaseActivityHandler();

    IgoStore()
    {
        if(Config.inAppShopEnabled)
            mContext = Application.anApplication;
    }

    //callbacks delivering results to igo-core
    static void onProductListResult(int result, String prices)
    {
        // prices is the semicolon-joined list built by requestProductListAsynch, or an empty
        // string when there was nothing to ask for.
        AndroidGo.getInstance().callIgo("android.store.on_product_list_result", null, result, prices);
    }

    static void onPurchaseResult(int result, String purchaseData, String dataSignature)
    {
        // Used by restoreItem and PurchaseActivityHandler alike; purchaseData and dataSignature
        // are empty strings whenever the result is a failure.
        AndroidGo.getInstance().callIgo("android.store.on_purchase_result", null, result, purchaseData, dataSignature);
    }

    public PurchaseActivityHandler getPurchaseActivityHandler()
    {
        return mPurchaseActivityHandler;
    }

    public void init()
    {
        // When a webshop_mode file exists, binding is skipped, so mCanMakePayments stays false and
        // requestProductList returns 3.
        if (shouldBindToBillingService()) {
            // Registered before binding so that the service connection is released once the engine
            // stops.
            ServerRunner.addEngineStoppedCallback(new Runnable() {
                @Override
                public void run() {
                    setBindStatus(false);
                }
            });
            // Binding completes asynchronously; mService stays null until
            // IgoServiceConnection.onServiceConnected runs.
            setBindStatus(true);
        } else {
            Utils.myD3("IgoStore(): Bind to billing service skipped");
        }
    }

    public void consumePurchase(final String purchaseToken) {
        try {
            Utils.myD3("consuming purchase: token=" + purchaseToken);

            // The binder call blocks, so it runs on its own thread; the caller gets no result,
            // only a log line for response 0 or for an exception.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // 3 is the billing API version, passed the same way to every service call
                        // in this class.
                        int response = mService.consumePurchase(3, mContext.getPackageName(), purchaseToken);
                        if(response == 0)
                            Utils.myD3("consumePurchase was successful");
                    } catch (Exception e) {
                        Utils.myD1("consumePurchase: " + e);
                    }
                }
            }).start();
        } catch (Exception e) {
            Utils.myD1("consumePurchase: JSON parse error: " + e);
        }
    }

    public void debug_ResetWithConsumeAll() {
        // Fills mRestoreMap with all owned inapp and subs purchases, or reuses it if already
        // filled, then consumes every entry with the purchaseToken from its purchase JSON; a
        // failure is logged and the loop moves on.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Utils.myD3("GOOGLE STORE RESET started");
                fillRestoreMap();
                Utils.myD3("RestoreMap size" + mRestoreMap.size());
                for (Map.Entry<String, Pair<String, String>> purchase : mRestoreMap.entrySet()) {
                    try {
                        JSONObject json = new JSONObject(purchase.getValue().first);
                        // optString yields an empty string when purchaseToken is absent, and that
                        // empty token is still sent to consumePurchase.
                        String token = json.optString("purchaseToken");
                        int response = mService.consumePurchase(3, mContext.getPackageName(), token);
                        Utils.myD3("consumePurchase " + (response == 0?"was successful":"failed") +
                                ", id=" + purchase.getKey());
                    } catch (Exception e) {
                        Utils.myD1("consumePurchase: " + e);
                    }
                }
                Utils.myD3("GOOGLE STORE RESET finished");
            }
        }).start();
    }

    public int requestProductList(final String naviextras)
    {
        // Returns at once: 3 when billing support was never confirmed, 51 when the service is not
        // bound, otherwise 0 after starting a thread whose prices arrive through
        // onProductListResult.
        if(!mCanMakePayments) //research of store app was not successful
        {
            Utils.myD2("requestProductList: inapp billing is not supported");
            return 3;
        }

        if(mService == null)
        {
            Utils.myD2("requestProductList: Billing service is disconnected");
            return 51;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                requestProductListAsynch(naviextras);
            }
        }).start();
        return 0;
    }

    private static class SkuListsParser {
        SkuListsParser(String naviextras) {
            // An ID goes to subs when it starts with "subs.", otherwise to inapp, and naviextras
            // keeps the full input order. Example: "a;subs.b;c" gives naviextras [a, subs.b, c],
            // inapp [a, c], subs [subs.b]. String.split drops trailing empty IDs, so ";" yields no
            // IDs, while "" yields one empty ID.
            this.naviextras = new ArrayList<>(Arrays.asList(naviextras.split(";")));
            inapp = new ArrayList<>(this.naviextras);
            subs = new ArrayList<>();

            Iterator<String> it = inapp.iterator();
            while (it.hasNext()) {
                String productID = it.next();

                if (productID.startsWith("subs.")) {
                    it.remove();
                    subs.add(productID);
                }
            }
        }

        ArrayList<String> naviextras = null;
        ArrayList<String> inapp = null;
        ArrayList<String> subs = null;
    }

    void requestProductListAsynch(String skuString) {
        Utils.myD3("requestProductList started for: " + skuString);

        SkuListsParser skus = new SkuListsParser(skuString);
        // Reached for input made only of separators, such as ";"; the core still receives a
        // success callback, with an empty price list.
        if (skus.naviextras.size() == 0) {
            Utils.myD3("requestProductList: nothing to do");
            onProductListResult(0, "");
            return;
        }

        // listSkuDetails returns an empty map for an empty list, so input holding only
        // subscriptions still produces a result; subs details are merged into the inapp map.
        HashMap<String, StoreProduct> skuDetailsMap = listSkuDetails(skus.inapp, "inapp");
        if (!skus.subs.isEmpty()) {
            skuDetailsMap.putAll(listSkuDetails(skus.subs, "subs"));
        }

        String prices = new String();
        // One slot per requested ID, in input order, each followed by ";"; a missing or hidden
        // product leaves its slot empty. Example: a;b;c with b hidden and prices 1 and 3 for a and
        // c gives "1;;3;".
        for (String sku : skus.naviextras) {
            StoreProduct product = skuDetailsMap.get(sku);

            if ((product != null) && (product.mHide == false))
                prices += product.mPrice;
            prices += ";";
        }

        Utils.myD3("received prices: " + prices);
        onProductListResult(0, prices);
    }

    HashMap<String, StoreProduct> listSkuDetails(ArrayList<String> productID, String itemType) {
        HashMap<String, StoreProduct> result;
        if (productID.isEmpty()) {
            result = new HashMap<String, StoreProduct>();
        } else {
            // A batch failure of any kind returns null and triggers per-ID queries, which drop
            // only the IDs that fail.
            result = listSkuDetailsAllAtOnce(productID, itemType);
            if (result == null)
                result = listSkuDetailsOneByOne(productID, itemType);
        }
        return result;
    }

    /**
     * Returns null on every failure, including an empty DETAILS_LIST, so that listSkuDetails falls
     * back. Products are keyed by the productId inside each JSON reply, not by the requested ID.
     */
    HashMap<String, StoreProduct> listSkuDetailsAllAtOnce(ArrayList<String> productID, String itemType) {
        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", productID);
        Bundle skuDetails;
        try {
            Utils.myD3("calling getSkuDetails for all product, size=" + productID.size());
            skuDetails = mService.getSkuDetails(3, mContext.getPackageName(), itemType, querySkus);
        } catch (Exception e) {
            Utils.myD1("getSkuDetails failed", e);
            return null;
        }
        int response = Utils.pickResponseCode(skuDetails);
        if (response != 0) {
            Utils.myD2("getSkuDetails failed, error=" + response);
            return null;
        }

        if (!skuDetails.containsKey("DETAILS_LIST")) {
            Utils.myD2("getSkuDetails didn't return details list");
            Utils.myD2("dump: " + skuDetails.toString());
            return null;
        }

        HashMap<String, StoreProduct> result = new HashMap<String, StoreProduct>();
        ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
        if (responseList.isEmpty()) {
            Utils.myD2("getSkuDetails returned empty details list");
            Utils.myD2("dump: " + skuDetails.toString());
            return null;
        }

        for (String thisResponse : responseList) {
            StoreProduct product = new StoreProduct(thisResponse);
            result.put(product.getSku(), product);
        }
        return result;
    }

    /**
     * Queries each ID alone; an exception, a non-zero response, a missing list or a list without
     * exactly one entry skips that ID, so the map may hold fewer entries than requested, or none.
     */
    HashMap<String, StoreProduct> listSkuDetailsOneByOne(ArrayList<String> productID, String itemType) {
        Utils.myD3("listSkuDetails one-by-one");

        HashMap<String, StoreProduct> result = new HashMap<String, StoreProduct>();

        for (String thisProduct : productID) {
            Bundle querySkus = new Bundle();
            ArrayList<String> oneProduct = new ArrayList<String>();
            oneProduct.add(thisProduct);
            querySkus.putStringArrayList("ITEM_ID_LIST", oneProduct);
            Bundle skuDetails;
            try {
                skuDetails = mService.getSkuDetails(3, mContext.getPackageName(), itemType, querySkus);
            } catch (Exception e) {
                Utils.myD1("getSkuDetails failed", e);
                continue;
            }
            int response = Utils.pickResponseCode(skuDetails);
            if (response != 0) {
                Utils.myD2("getSkuDetails failed, product=" + thisProduct + ", error=" + response);
                continue;
            }

            if (!skuDetails.containsKey("DETAILS_LIST")) {
                Utils.myD2("getSkuDetails doesn't contain details list, product=" + thisProduct);
                continue;
            }
            ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
            if (responseList.size() != 1) {
                Utils.myD2("getSkuDetails returned incorrect details list, product=" + thisProduct + " size=" + responseList.size());
                continue;
            }

            StoreProduct product = new StoreProduct(responseList.get(0));
            Utils.myD3("getSkuDetails was successful, product=" + thisProduct + " price=" + product.mPrice);
            result.put(product.getSku(), product);
        }
        return result;
    }

    public void pendingPurchaseTimeout()
    {
        // Exposed to the core as pending_purchase_timeout; it clears the flag so a new
        // purchaseProduct is accepted, and logs when no purchase was pending.
        if(mPurchaseInProgress == false)
            Utils.myD2("ERROR: Purchase timeout occured, but there is no pending purchase ");

        mPurchaseInProgress=false;
    }

    /*
    * This function starts purchasing flow
    * at the end (immediately) it returns value showing if purchasing flow have started successfully
    * result of the purchase is delivered later, via another function(onPurchaseResult)
     */
    public int purchaseProduct(final String productID)
    {

        // Only one buy flow at a time; returns 6 without contacting the service.
        if(mPurchaseInProgress == true)
        {
            Utils.myD1("Cannot start purchase (pending purchase is in progress)");
            return 6;
        }

        // The same "subs." prefix rule as SkuListsParser picks the item type.
        String itemType = "inapp";
        if (productID.startsWith("subs.")) {
            itemType = "subs";
        }

        //get buy intent via inapp-billing service
        Bundle buyIntentBundle;
        try {
            Utils.myD3("getBuyIntent for: " + productID);
            // The final argument is an empty developer payload.
            buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(),
                    productID, itemType, "");
        }
        catch (Exception e)
        {
            Utils.myD1("getBuyIntent failed", e);
            return 6;
        }
        int response = Utils.pickResponseCode(buyIntentBundle);
        if (response != 0)
        {
            // Response 7 means the item is already owned: the stored purchase is restored on a
            // thread and reported through onPurchaseResult, while the caller sees 0 as if the flow
            // had started.
            if(response == 7)
            {
                Utils.myD3("Item already owned, starting restore for " + productID);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        restoreItem(productID);
                    }
                }).start();
                return 0;
            }
            //error: cannot start purchasing process
            Utils.myD1("getBuyIntent failed, error=" + response);
            return response;
        }
        PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
        Utils.myD3("Starting intent sender for " + productID);
        try
        {
            // The result returns to the activity under PurchaseActivityHandler.REQUEST_CODE; the
            // three zeros are flagsMask, flagsValues and extraFlags.
            Application.getIgoActivity().startIntentSenderForResult(pendingIntent.getIntentSender(),
                    PurchaseActivityHandler.REQUEST_CODE,
                    new Intent(), Integer.valueOf(0), Integer.valueOf(0),
                    Integer.valueOf(0));
        }
        catch (Exception e)
        {
            Utils.myD1("Starting intent sender failed", e);
            return 6;
        }
        // State is recorded only after a successful launch, so a failed launch leaves no pending
        // purchase behind.
        mLastPurchaseID = productID;
        mPurchaseInProgress = true;

        return 0;
    }

    @Override
    public void registerFunctors()
    {
        AndroidGo instance = AndroidGo.getInstance();
        // Each core-side name is paired with the name of a method of this class, so renaming one
        // of these methods means changing its string here.
        instance.registerFunctor("android.store.request_product_list", this, "requestProductList");
        instance.registerFunctor("android.store.purchase_product", this, "purchaseProduct");        
        instance.registerFunctor("android.store.pending_purchase_timeout", this, "pendingPurchaseTimeout");
        instance.registerFunctor("android.store.restore_purchases", this, "restorePurchases");
        instance.registerFunctor("android.store.consume_purchase", this, "consumePurchase");
        instance.registerFunctor("android.store.set_bind_status", this, "setBindStatus");
        instance.registerFunctor("android.store.debug_reset_with_consume_all", this, "debug_ResetWithConsumeAll");

        // Binding starts only after all functors are registered.
        init();
    }

    //returns the restore map serialized as: entry count, then purchaseData and signature of each entry
    private byte[] SerializeRestoreMap() {
        ByteArrayOutputStreamDirect res = new ByteArrayOutputStreamDirect();
        DataOutputStream ds = new DataOutputStream(res);
        try
        {
            // DataOutputStream writes a 4-byte big-endian count, then for each entry purchaseData
            // and signature, each as a 2-byte length plus modified UTF-8 bytes; the product ID is
            // not written. Entries follow HashMap iteration order. Example: one entry with 10-byte
            // data and 20-byte signature gives 4+12+22 = 38 bytes.
            ds.writeInt(mRestoreMap.size());
            for(Pair<String,String> v : mRestoreMap.values())
            {
                ds.writeUTF(v.first);
                ds.writeUTF(v.second);
            }
        }
        catch (Exception e)
        {
            // writeUTF throws for a string over 65535 encoded bytes, and in that case the whole
            // result is an empty array.
            Utils.myD1("Serializing restore map failed", e);
            return new byte[]{};
        }

        return res.toByteArray();
    }

    //fill mRestoreMap with all bought items (for this app)
    //mRestoreMap is a map of <ProductID, <purchaseData,dataSignature> >
    public int fillRestoreMap() {
        int response = 0;
        // Once filled, later calls return 0 without contacting the service. A failed fill leaves
        // the flag false so the next call retries, and it keeps whatever entries were already
        // added.
        if(mRestoreMapFilled) {
            Utils.myD3("mRestoreMap is already filled");
        } else {
            Utils.myD3("Starting fillRestoreMap");

            // Both types must be read for the map to count as filled.
            boolean success = true;
            // &= does not short-circuit, so the subs query still runs and adds its entries even
            // when the inapp query fails.
            success &= (getPurchasesForType("inapp") == 0);
            success &= (getPurchasesForType("subs") == 0);

            if (success)
                mRestoreMapFilled = true;
            Utils.myD3("fillRestoreMap finished with: " + (success ? "success" : "failure"));
            if (!success) {
                // The specific error code from getPurchasesForType is dropped; every failure is
                // reported as 6.
                response = 6;
            }
        }

        return response;
    }

    /**
     * Pages through owned purchases with the continuation token and adds each page to mRestoreMap
     * as it arrives; an error on a later page returns early but keeps the earlier pages' entries.
     */
    private int getPurchasesForType(String type) {
        Utils.myD3("fillRestoreMap started for type: " + type);


        String continueToken = null;
        int response;

        do {
            Utils.myD3("Calling getPurchases(" + type + ") with continue token: " + continueToken);

            Bundle ownedItems;
            try {
                ownedItems = mService.getPurchases(3, mContext.getPackageName(),
                        type, continueToken);
            } catch (Exception e) {
                Utils.myD1("getPurchases(" + type + ") failed", e);
                return 6;
            }
            response = Utils.pickResponseCode(ownedItems);

            if (response != 0) {
                Utils.myD1("getPurchases(" + type + ") failed: " + response);
                return response;
            }

            // All three lists are required, and they are read in parallel: the n-th product ID
            // pairs with the n-th purchase data and the n-th signature.
            if (!ownedItems.containsKey("INAPP_PURCHASE_ITEM_LIST")
                    || !ownedItems.containsKey("INAPP_PURCHASE_DATA_LIST")
                    || !ownedItems.containsKey("INAPP_DATA_SIGNATURE_LIST")) {
                Utils.myD1("Bundle from getPurchases(" + type + ") doesn't contain required fields");
                return 6;
            }

            ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            Iterator<String> purchaseDataIt = purchaseDataList.iterator();
            Iterator<String> signatureIt = signatureList.iterator();
            for (String sku : ownedSkus) {
                Utils.myD3(type + "ProductID is owned: " + sku);
                String purchaseData = purchaseDataIt.next();
                String signature = signatureIt.next();
                Pair<String, String> productDesc = new Pair<>(purchaseData, signature);
                mRestoreMap.put(sku, productDesc);
            }

            // The loop ends when the token is absent or empty, since TextUtils.isEmpty treats null
            // as empty.
            continueToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
        } while (!TextUtils.isEmpty(continueToken));

        response = 0;
        return response;
    }

    public int fillRestoreMapForItem(String productID)
    {
        // Only an uncached product forces a fresh query. A cached one leaves the flag alone, so no
        // service call happens when the map was already filled.
        if(mRestoreMap.containsKey(productID) == false)
        {
            Utils.myD3("RestoreMap does not contain "+productID);

            mRestoreMapFilled = false;
        }

        return fillRestoreMap();
    }

    public void restoreItem(String productID)
    {
        // Called on a worker thread from both already-owned paths. Every call ends in one
        // onPurchaseResult: the cached data and signature with the fill result, or 6 with empty
        // strings when the product is still absent.
        int response = fillRestoreMapForItem(productID);

        Utils.myD3("RestoreMap size="+mRestoreMap.size());

        Pair<String,String> restored = mRestoreMap.get(productID);

        String purchaseData = restored == null?"":restored.first;
        String dataSignature = restored == null?"":restored.second;

        if(restored == null)
            response = 6;

        Utils.myD3("Restore for "+productID+" result="+response);

        onPurchaseResult(response, purchaseData, dataSignature);
    }

    public void restorePurchases()
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The serialized map is sent even when the fill failed, holding whatever entries
                // were collected, together with the fill result.
                int response = fillRestoreMap();

                byte[] buf = SerializeRestoreMap();

                Utils.myD3("bufsize:" + buf.length);

                AndroidGo.getInstance().callIgo(
                        "android.store.on_restore_result",
                        null,
                        (Object)response, buf);
            }
        }).start();
    }

    public void setBindStatus(boolean status) {
        // Binds only while unbound and unbinds only while connected; after an unexpected
        // disconnect mService is already null, so unbindService is not called.
        if (status && (mService == null)) {
            bindToBillingService();
        } else if (!status && (mService != null)) {
            mContext.unbindService(mServiceConn);
            mServiceConn = null;
            mService = null;
        }
    }

    private boolean shouldBindToBillingService() {
        // A relative path resolves against the process working directory, not the app's files
        // directory.
        File file = new File("webshop_mode");
        boolean webshop_mode = file.exists();
        if (webshop_mode) {
            return false;
        }

        return true;
    }

    private void bindToBillingService() {
        if(mService == null) {
            mServiceConn = new IgoServiceConnection();
            Utils.myD3("Initiated bind to billing service");
            try {
                // setPackage makes the intent explicit, which bindService requires on current
                // Android; any exception is only logged, and mService stays null.
                Intent serviceIntent = new Intent(
                        "com.android.vending.billing.InAppBillingService.BIND");
                serviceIntent.setPackage("com.android.vending");
                mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
            } catch (Exception e) {
                Utils.myD1("mContext.bindService - Exception:", e);
            }
        }
    }

    //connection to the in-app billing service, checks billing support once connected
    class IgoServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Utils.myD3("Billing service connected.");
            // mService is set before the support check, so when support is denied
            // requestProductList returns 3 rather than 51.
            mService = IInAppBillingService.Stub.asInterface(service);
            String packageName = mContext.getPackageName();
            try {
                // Only the inapp type is checked, yet mCanMakePayments also gates subscription
                // price requests.
                int response = mService.isBillingSupported(3, packageName, "inapp");
                if (response != 0) {
                    Utils.myD2("Error checking for billing support, payments disabled");
                } else {
                    Utils.myD3("In-app billing version 3 is supported for package: " + packageName);
                    mCanMakePayments = true;
                }
            } catch (Exception e) {
                Utils.myD1("Error checking for billing support, payments disabled", e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Utils.myD3("Billing service disconnected.");
            // mCanMakePayments keeps its value, so requestProductList returns 51 until
            // onServiceConnected runs again.
            mService = null;
        }
    }
}
