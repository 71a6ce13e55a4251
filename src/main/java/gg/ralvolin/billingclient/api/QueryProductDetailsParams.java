/*
 * Lists the product ids to look up, each wrapped in a Product built by its own builder.
 */
package gg.ralvolin.billingclient.api;

import java.util.List;

public class QueryProductDetailsParams {

    /**
     * Stored by reference and not copied, so changes an app makes to the list after build() are
     * seen by the query.
     */
    private List<Product> mProductList;

    public static Builder newBuilder() {
        return new Builder();
    }

    public List<Product> getProductList() {
        return mProductList;
    }

    public static class Builder {
        private final QueryProductDetailsParams mParams = new QueryProductDetailsParams();

        public Builder setProductList(List<Product> productList) {
            mParams.mProductList = productList;
            return this;
        }

        public QueryProductDetailsParams build() {
            return mParams;
        }
    }

    /**
     * A Product carries only its id; the test shows the query answering products in the order of
     * this list.
     */
    public static class Product {

        private String mProductId;

        public static Builder newBuilder() {
            return new Builder();
        }

        public String getProductId() {
            return mProductId;
        }

        public static class Builder {
            private final Product mProduct = new Product();

            public Builder setProductId(String productId) {
                mProduct.mProductId = productId;
                return this;
            }

            public Product build() {
                return mProduct;
            }
        }
    }
}
