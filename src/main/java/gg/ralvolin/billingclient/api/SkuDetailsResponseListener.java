/*
 * Delivers a sku query's response code with the details found, or a null list when the store
 * fails.
 */
package gg.ralvolin.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(@BillingClient.BillingResponseCode int responseCode, List<SkuDetails> skuDetailsList);
}
