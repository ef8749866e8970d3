/*
 * Stand-in for com.anjlab.android.iab.v3.SkuDetails (anjlab Android In-App Billing v3 library),
 * written from the app's calls: a Google Play product listing with its price. Only tests make
 * them, through BillingProcessor.setTestData.
 */
package com.anjlab.android.iab.v3;

public class SkuDetails {
    public final String productId;
    public final Double priceValue;
    public final String priceText;
    public final String currency;

    /**
     * The library builds these from a JSON listing, while this stub takes the four fields as
     * given.
     */
    public SkuDetails(String productId, Double priceValue, String priceText, String currency) {
        this.productId = productId;
        this.priceValue = priceValue;
        this.priceText = priceText;
        this.currency = currency;
    }
}
