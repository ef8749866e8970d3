/*
 * Stand-in for com.anjlab.android.iab.v3.TransactionDetails (anjlab Android In-App Billing v3
 * library), written from the app's calls: the purchase a billing handler is told of.
 */
package com.anjlab.android.iab.v3;

public class TransactionDetails {
    public final String productId;
    public final String purchaseToken;

    /**
     * The library builds these from its purchase info, while this stub takes just two values.
     */
    public TransactionDetails(String productId, String purchaseToken) {
        this.productId = productId;
        this.purchaseToken = purchaseToken;
    }
}
