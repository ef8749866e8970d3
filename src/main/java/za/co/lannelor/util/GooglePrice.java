/*
 * Holds an immutable Google Play price whose validity is judged by the display text alone.
 */
package za.co.lannelor.util;

import android.text.TextUtils;

/**
 * A product's price as Google Play lists it: its value, its display text and its currency.
 */
public class GooglePrice {
    private final double priceValue;
    private final String priceText;
    private final String currency;

    public GooglePrice(double priceValue, String priceText, String currency) {
        this.priceValue = priceValue;
        this.priceText = priceText;
        this.currency = currency;
    }

    /**
     * @return true when Google Play listed a price, that is when there is a price text to show
     */
    public boolean isValid() {
        // A zero or unset priceValue does not make the price invalid; only a null or empty text
        // does.
        return !TextUtils.isEmpty(priceText);
    }

    public double getPriceValue() {
        return priceValue;
    }

    public String getPriceText() {
        return priceText;
    }
}
