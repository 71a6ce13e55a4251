/*
 * Plain mutable holder for one product as a query answer fills it: top-level text fields plus a
 * PricingPhase and a OneTimePurchaseOfferDetails, each null until it is set. Nothing is checked,
 * so each getter returns exactly what the last setter stored. BillingHelper reads the one-time
 * offer's currency and micros when it reports an order for a product found only here.
 */
package gg.ralvolin.billingclient.api;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * A store's product with its pricing phase and one-time offer, as the client fills them.
 */
public class ProductDetails {

    private String mProductId;
    private String mDescription;
    private String mTitle;
    /**
     * As the HMS client fills it, this is the same string as the title; the test reads "Gems" from
     * both.
     */
    private String mName;
    /**
     * Meant to hold a BillingClient.ProductType string, but the setter's annotation is checked
     * only at compile time, so any string can be stored.
     */
    private String mProductType;
    /**
     * For a one-time product the client fills this with the offer's price, no billing period, a
     * cycle count of 0 and NON_RECURRING, as the test shows.
     */
    private PricingPhase mPricingPhase;
    /**
     * The only price BillingHelper reads from ProductDetails, and only when no SkuDetails is
     * cached under the same sku.
     */
    private OneTimePurchaseOfferDetails mOneTimePurchaseOfferDetails;

    public String getProductId() {
        return mProductId;
    }

    public void setProductId(String productId) {
        mProductId = productId;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public @BillingClient.ProductType String getProductType() {
        return mProductType;
    }

    public void setProductType(@BillingClient.ProductType String productType) {
        mProductType = productType;
    }

    public PricingPhase getPricingPhase() {
        return mPricingPhase;
    }

    public void setPricingPhase(PricingPhase pricingPhase) {
        mPricingPhase = pricingPhase;
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return mOneTimePurchaseOfferDetails;
    }

    public void setOneTimePurchaseOfferDetails(OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails) {
        mOneTimePurchaseOfferDetails = oneTimePurchaseOfferDetails;
    }

    public static class PricingPhase {

        /**
         * The check on recurringMode happens only at compile time; setRecurringMode stores any int
         * it is given.
         */
        @IntDef({RecurringMode.INFINITE_RECURRING, RecurringMode.NON_RECURRING})
        @Retention(RetentionPolicy.SOURCE)
        public @interface RecurringMode {
            int INFINITE_RECURRING = 1;
            int NON_RECURRING = 3;
        }

        /**
         * Left null by the client for the in-app products the test queries.
         */
        private String mBillingPeriod;
        private String mFormattedPrice;
        /**
         * Price in millionths of the currency unit: 1990000 is 1.99, as
         * BillingHelper.getOrderAmount formats it.
         */
        private long mPriceAmountMicros;
        private String mPriceCurrencyCode;
        private int mBillingCycleCount;
        private int mRecurringMode;

        public String getBillingPeriod() {
            return mBillingPeriod;
        }

        public void setBillingPeriod(String billingPeriod) {
            mBillingPeriod = billingPeriod;
        }

        public String getFormattedPrice() {
            return mFormattedPrice;
        }

        public void setFormattedPrice(String formattedPrice) {
            mFormattedPrice = formattedPrice;
        }

        public long getPriceAmountMicros() {
            return mPriceAmountMicros;
        }

        public void setPriceAmountMicros(long priceAmountMicros) {
            mPriceAmountMicros = priceAmountMicros;
        }

        public String getPriceCurrencyCode() {
            return mPriceCurrencyCode;
        }

        public void setPriceCurrencyCode(String priceCurrencyCode) {
            mPriceCurrencyCode = priceCurrencyCode;
        }

        public int getBillingCycleCount() {
            return mBillingCycleCount;
        }

        public void setBillingCycleCount(int billingCycleCount) {
            mBillingCycleCount = billingCycleCount;
        }

        public @RecurringMode int getRecurringMode() {
            return mRecurringMode;
        }

        public void setRecurringMode(@RecurringMode int recurringMode) {
            mRecurringMode = recurringMode;
        }
    }

    /**
     * The price of buying the product once; getCurrencyCode and getOrderAmount in BillingHelper
     * read its currency and micros.
     */
    public static class OneTimePurchaseOfferDetails {

        private String mFormattedPrice;
        private long mPriceAmountMicros;
        private String mPriceCurrencyCode;

        public String getFormattedPrice() {
            return mFormattedPrice;
        }

        public void setFormattedPrice(String formattedPrice) {
            mFormattedPrice = formattedPrice;
        }

        public long getPriceAmountMicros() {
            return mPriceAmountMicros;
        }

        public void setPriceAmountMicros(long priceAmountMicros) {
            mPriceAmountMicros = priceAmountMicros;
        }

        public String getPriceCurrencyCode() {
            return mPriceCurrencyCode;
        }

        public void setPriceCurrencyCode(String priceCurrencyCode) {
            mPriceCurrencyCode = priceCurrencyCode;
        }
    }
}
