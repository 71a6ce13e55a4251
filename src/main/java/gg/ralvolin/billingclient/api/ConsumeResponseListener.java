/*
 * Answers a consume with its response code and the purchase token that was asked for, even when
 * the consume fails.
 */
package gg.ralvolin.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(@BillingClient.BillingResponseCode int responseCode, String purchaseToken);
}
