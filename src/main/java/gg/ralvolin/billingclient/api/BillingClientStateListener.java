/*
 * Connection callbacks: the setup response code first, then, if the connection fails or drops, a
 * disconnect notice.
 */
package gg.ralvolin.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(@BillingClient.BillingResponseCode int responseCode);

    void onBillingServiceDisconnected();
}
