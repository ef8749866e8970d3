/*
 * Immutable Serializable pair of a product id and a purchase token, so both travel as one intent
 * extra.
 */
package za.co.lannelor.util;

import java.io.Serializable;

/**
 * The parts of a billing transaction that are passed to PurchaseSyncService in an intent.
 */
public class SerializedTransactionDetails implements Serializable {
    /**
     * A fixed serialVersionUID keeps the class's stream identity stable across recompiles.
     */
    private static final long serialVersionUID = 1L;

    public final String productId;
    public final String purchaseToken;

    public SerializedTransactionDetails(String productId, String purchaseToken) {
        this.productId = productId;
        this.purchaseToken = purchaseToken;
    }
}
