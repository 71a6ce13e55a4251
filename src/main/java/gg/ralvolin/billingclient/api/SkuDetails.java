/*
 * Wraps product JSON and reads each field by key on demand, so the product's data lives in that
 * JSON and nowhere else.
 */
package gg.ralvolin.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A store's product, read from the JSON that the client writes for it.
 */
public class SkuDetails {

    private final JSONObject mParsedJson;

    /**
     * Throws JSONException if json is not a JSON object.
     */
    public SkuDetails(String json, String storeType) throws JSONException {
        mParsedJson = new JSONObject(json);
    }

    public String getSku() {
        return mParsedJson.optString("productId");
    }

    public @BillingClient.SkuType String getType() {
        return mParsedJson.optString("type");
    }

    public String getPrice() {
        return mParsedJson.optString("price");
    }

    /**
     * optLong gives 0 when the key is absent or not a number, so a missing price reads as 0
     * micros; the string getters give "" instead.
     */
    public long getPriceAmountMicros() {
        return mParsedJson.optLong("price_amount_micros");
    }

    public String getPriceCurrencyCode() {
        return mParsedJson.optString("price_currency_code");
    }

    public String getTitle() {
        return mParsedJson.optString("title");
    }

    public String getDescription() {
        return mParsedJson.optString("description");
    }
}
