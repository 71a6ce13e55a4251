/*
 * Parses the purchase JSON once, in the constructor; each getter then reads its field from that
 * object on demand.
 */
package gg.ralvolin.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase, read from the store's purchase JSON; its signature is checked before it is made.
 */
public class Purchase {

    private final JSONObject mParsedJson;

    /**
     * Throws JSONException for malformed JSON, which BillingHelper.extractPurchases turns into a
     * null result.
     */
    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        mParsedJson = new JSONObject(jsonPurchaseInfo);
    }

    /**
     * optString gives an empty string, not null, when a key is absent, so a missing field reads as
     * "".
     */
    public String getOrderId() {
        return mParsedJson.optString("orderId");
    }

    /** What an app passes to consumeAsync. */
    public String getPurchaseToken() {
        return mParsedJson.optString("purchaseToken");
    }

    public String getSku() {
        return mParsedJson.optString("productId");
    }
}
