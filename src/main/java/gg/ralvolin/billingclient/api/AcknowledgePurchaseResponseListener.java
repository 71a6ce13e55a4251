/*
 * Callback through which an acknowledge request's response code comes back to the app.
 */
package gg.ralvolin.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(@BillingClient.BillingResponseCode int responseCode);
}
