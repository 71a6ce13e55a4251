/*
 * Receives each payment result: a response code and the purchases it produced, if any.
 */
package gg.ralvolin.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(@BillingClient.BillingResponseCode int responseCode, List<Purchase> purchases);
}
