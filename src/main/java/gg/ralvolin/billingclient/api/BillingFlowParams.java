/*
 * Names the product and product type of one purchase; BillingHelper uses getSku() as the key when
 * it looks up cached product details.
 */
package gg.ralvolin.billingclient.api;

public class BillingFlowParams {

    private String mSku;
    private String mSkuType;

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getSku() {
        return mSku;
    }

    public @BillingClient.SkuType String getSkuType() {
        return mSkuType;
    }

    /**
     * build() returns the same instance the setters wrote to, so setting a field after build
     * changes params already handed out; an unset sku or type stays null.
     */
    public static class Builder {
        private final BillingFlowParams mParams = new BillingFlowParams();

        public Builder setSku(String sku) {
            mParams.mSku = sku;
            return this;
        }

        public Builder setSkuType(@BillingClient.SkuType String skuType) {
            mParams.mSkuType = skuType;
            return this;
        }

        public BillingFlowParams build() {
            return mParams;
        }
    }
}
