/*
 * Records that a user holds a product, naming the product by productName rather than by its
 * numeric id; the class is a plain serializable value with getters and setters.
 */
package za.co.lannelor.domain;

import java.io.Serializable;
import java.util.Date;

/**
 * A user's right to a product, held by the product's name.
 */
public class Entitlement implements Serializable {
    private static final long serialVersionUID = 1L;

    private long id;
    private long updated;
    private int userId;
    /**
     * The entitlements table is unique on user id plus product name with ON CONFLICT IGNORE, so
     * inserting a second entitlement with the same pair keeps the first row and drops the new one.
     */
    private String productName;
    /**
     * Null until set, unlike the construction-time default in AuthCredentials and LibraryItem.
     */
    private Date dateCreated;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getUpdated() {
        return updated;
    }

    public void setUpdated(long updated) {
        this.updated = updated;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }
}
