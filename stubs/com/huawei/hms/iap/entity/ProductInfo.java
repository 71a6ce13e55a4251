/* Stand-in for the HMS SDK, not the real SDK (which no public registry serves): only what this library calls. */
package com.huawei.hms.iap.entity;

/** A product of the store's catalogue. */
public class ProductInfo {

    private final String productId;
    private final String productName;
    private final String productDesc;
    private final String price;
    private final long microsPrice;
    private final String currency;
    private final int priceType;
    private final String subPeriod;
    private final int subSpecialPeriodCycles;

    /**
     * Built with every field at once so tests can fill the catalogue, whereas the SDK's
     * ProductInfo comes from the store and has more fields, such as a subscription's trial and
     * special prices.
     */
    public ProductInfo(String productId, String productName, String productDesc, String price, long microsPrice,
                       String currency, int priceType, String subPeriod, int subSpecialPeriodCycles) {
        this.productId = productId;
        this.productName = productName;
        this.productDesc = productDesc;
        this.price = price;
        this.microsPrice = microsPrice;
        this.currency = currency;
        this.priceType = priceType;
        this.subPeriod = subPeriod;
        this.subSpecialPeriodCycles = subSpecialPeriodCycles;
    }

    public String getProductId() {
        return productId;
    }

    public String getProductName() {
        return productName;
    }

    public String getProductDesc() {
        return productDesc;
    }

    public String getPrice() {
        return price;
    }

    public long getMicrosPrice() {
        return microsPrice;
    }

    public String getCurrency() {
        return currency;
    }

    public int getPriceType() {
        return priceType;
    }

    public String getSubPeriod() {
        return subPeriod;
    }

    public int getSubSpecialPeriodCycles() {
        return subSpecialPeriodCycles;
    }
}
