/* Stand-in for the HMS SDK, not the real SDK (which no public registry serves): only what this library calls. */
package com.huawei.hms.iap.entity;

import org.json.JSONException;
import org.json.JSONObject;

/** A purchase's data JSON. */
public class InAppPurchaseData {

    /**
     * Parses only purchaseState, while the SDK's class parses many fields.
     */
    private final int purchaseState;

    public InAppPurchaseData(String inAppPurchaseData) throws JSONException {
        purchaseState = new JSONObject(inAppPurchaseData).getInt("purchaseState");
    }

    public int getPurchaseState() {
        return purchaseState;
    }
}
