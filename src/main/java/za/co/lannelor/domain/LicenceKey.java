/*
 * Holds one licence key row: the user and product it belongs to, the key string and its expiry,
 * with plain getters and setters and no checks.
 */
package za.co.lannelor.domain;

import java.io.Serializable;
import java.util.Date;

/**
 * A licence key for one user's encrypted product, valid until it expires.
 */
public class LicenceKey implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * An int, while the ids of Entitlement and LibraryItem are long.
     */
    private int id;
    private int userId;
    private int productId;
    private String licenceKey;
    /**
     * Null until set; nothing here compares it with the current time, so any expiry check belongs
     * to the caller.
     */
    private Date expires;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getProductId() {
        return productId;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public String getLicenceKey() {
        return licenceKey;
    }

    public void setLicenceKey(String licenceKey) {
        this.licenceKey = licenceKey;
    }

    public Date getExpires() {
        return expires;
    }

    public void setExpires(Date expires) {
        this.expires = expires;
    }
}
