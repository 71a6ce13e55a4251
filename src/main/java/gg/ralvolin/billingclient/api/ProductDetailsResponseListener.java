/*
 * Delivers a product query's response code and the products found, or a null list when the query
 * fails.
 */
package gg.ralvolin.billingclient.api;

import java.util.List;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(@BillingClient.BillingResponseCode int responseCode, List<ProductDetails> productDetailsList);
}
