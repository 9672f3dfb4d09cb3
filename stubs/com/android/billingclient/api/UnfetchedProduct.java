// Stand-in for Google Play Billing.
package com.android.billingclient.api;

public final class UnfetchedProduct {
    public static final int PRODUCT_NOT_FOUND = 3;

    private final String productId;
    private final int statusCode;

    public UnfetchedProduct(String productId, int statusCode) {
        this.productId = productId;
        this.statusCode = statusCode;
    }

    public String getProductId() {
        return productId;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
