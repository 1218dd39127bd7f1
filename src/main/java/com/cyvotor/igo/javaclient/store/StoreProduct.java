/*
 * Parses one SKU-details JSON string from the billing service into product fields. When the
 * description is itself a JSON object whose hide field is "1" or "true", the product is marked
 * hidden, and requestProductListAsynch leaves its price slot empty.
 */
package com.cyvotor.igo.javaclient.store;

import org.json.JSONObject;

/**
 * A class representing an inventory item (in-app purchase, subscription, etc)
 * All information about an in-app purchase, subscription or other Google Play product is encapsulated in this class.
 */
public class StoreProduct
{
    /**
     * Stays false unless the description JSON parses and hide matches exactly; "TRUE" or "yes" do
     * not hide.
     */
    public boolean mHide = false;
    String mSku;
    String mType;
    String mPrice;
    String mTitle;
    String mDescription;

    public StoreProduct(String jsonSkuDetails) {
        try {
            JSONObject o = new JSONObject(jsonSkuDetails);
            // When the JSON parses, optString gives an empty string for absent keys, so missing
            // fields become "" rather than null.
            mSku = o.optString("productId");
            mType = o.optString("type");
            mPrice = o.optString("price");
            mTitle = o.optString("title");
            mDescription = o.optString("description");
        } catch (Exception e) {
            Utils.myD1("Could not parse JSON", e);
        }

        // Only a description whose first character is "{" is parsed, so {"hide":"1"} hides the
        // product, while plain text is left as it is.
        if (!mDescription.isEmpty() && mDescription.charAt(0) == '{') {
            try {
                JSONObject o = new JSONObject(mDescription);
                String hide = o.optString("hide");
                mHide = hide.equals("1") || hide.equals("true");
            } catch (Exception e) {
                Utils.myD1("Could not parse description as JSON, value=" + mDescription, e);
            }
        }

        if (mHide) {
            Utils.myD3(mSku + " is hidden");
        }
    }

    public String getDescription() {
        return mDescription;
    }

    public String getPrice() {
        return mPrice;
    }

    public String getSku() {
        return mSku;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getType() {
        return mType;
    }

    @Override
    public String toString() {
        return "StoreProduct:" + mSku;
    }
}
