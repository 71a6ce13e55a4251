/*
 * Carries a response code to listeners such as PurchasesResponseListener.
 */
package gg.ralvolin.billingclient.api;

public class BillingResult {

    /**
     * Stays 0, which is OK, when the builder never sets it; build() returns the instance the
     * builder keeps changing.
     */
    private int mResponseCode;

    public static Builder newBuilder() {
        return new Builder();
    }

    public @BillingClient.BillingResponseCode int getResponseCode() {
        return mResponseCode;
    }

    public static class Builder {
        private final BillingResult mResult = new BillingResult();

        public Builder setResponseCode(@BillingClient.BillingResponseCode int responseCode) {
            mResult.mResponseCode = responseCode;
            return this;
        }

        public BillingResult build() {
            return mResult;
        }
    }
}
