/*
 * Builds a Purchase from HMS purchase data and its signature and adds nothing of its own;
 * malformed data makes Purchase's constructor throw JSONException.
 */
package gg.ralvolin.billingclient.api;

import org.json.JSONException;

/**
 * A purchase made from HMS InAppPurchaseData JSON, whose orderId, productId and purchaseToken
 * are read as they stand.
 */
class HuaweiPurchase extends Purchase {

    HuaweiPurchase(String inAppPurchaseData, String inAppDataSignature) throws JSONException {
        super(inAppPurchaseData, inAppDataSignature);
    }
}
