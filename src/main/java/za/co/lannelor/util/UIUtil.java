/*
 * Returns a product's authors unchanged as its list sub-line, with no formatting or fallback.
 */
package za.co.lannelor.util;

import za.co.lannelor.domain.Product;

/**
 * Helpers for showing products.
 */
public class UIUtil {

    /**
     * @return the line shown under a product's title in a list: its authors
     */
    public static String showProductSubLine(Product product) {
        return product.getAuthors();
    }
}
