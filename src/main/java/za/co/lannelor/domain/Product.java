/*
 * Carries one catalogue product between the API, the products table and the screens, as a
 * serializable bean. Every field is set and read through a plain getter and setter, with no
 * validation or derived values. documentType is the only field with a non-null default; every
 * other object field starts as null and every primitive as zero or false.
 */
package za.co.lannelor.domain;

import java.io.Serializable;
import java.util.Date;

/**
 * A product of the catalogue, as the API lists it and the products table stores it.
 */
public class Product implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The kind of document a product's file holds. UNKNOWN stands for a file whose extension
     * names none of the others.
     */
    public enum DOCUMENT_TYPE {
        /**
         * UNKNOWN is also documentType's initial value, so a product whose type was never set
         * reads as UNKNOWN rather than null.
         */
        EPUB, SNAP, PDF, APP, VIDEO, AUDIO, UNKNOWN
    }

    private long updated;
    /**
     * The products table is unique on product id without a conflict clause, so a plain insert of
     * an id already present fails instead of replacing the row.
     */
    private int productId;
    private String name;
    private String label;
    private String referenceCode;
    private String productDescription;
    /**
     * A bare int with no enum or constants tied to it here; its values come from whatever sets it.
     */
    private int productDownloadStatus;
    private String productHash;
    /**
     * A boxed Integer, unlike the other numbers here, so it can be null when no size is known;
     * unboxing a null into an int throws NullPointerException.
     */
    private Integer productDownloadSize;
    private String productImageURL;
    private String productDownloadURL;
    private String magazineType;
    private DOCUMENT_TYPE documentType = DOCUMENT_TYPE.UNKNOWN;
    private boolean doublePageModeOnFirstPage;
    private boolean paidProduct;
    /**
     * A double, stored in the REAL price column of the products table.
     */
    private double price;
    private String authors;
    private String publisher;
    private String language;
    private String edition;
    private String printLength;
    private String category;
    /**
     * The products table keeps this date and lastModified as TEXT, unlike the INTEGER date columns
     * of the other tables.
     */
    private Date publicationDate;
    private Date lastModified;
    /**
     * The google_products table also has an in-app product id column, alongside a price and a
     * currency.
     */
    private String iapId;
    private String copyright;

    public long getUpdated() {
        return updated;
    }

    public void setUpdated(long updated) {
        this.updated = updated;
    }

    public int getProductId() {
        return productId;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getReferenceCode() {
        return referenceCode;
    }

    public void setReferenceCode(String referenceCode) {
        this.referenceCode = referenceCode;
    }

    public String getProductDescription() {
        return productDescription;
    }

    public void setProductDescription(String productDescription) {
        this.productDescription = productDescription;
    }

    public int getProductDownloadStatus() {
        return productDownloadStatus;
    }

    public void setProductDownloadStatus(int productDownloadStatus) {
        this.productDownloadStatus = productDownloadStatus;
    }

    public String getProductHash() {
        return productHash;
    }

    public void setProductHash(String productHash) {
        this.productHash = productHash;
    }

    public Integer getProductDownloadSize() {
        return productDownloadSize;
    }

    /**
     * Accepts null, which clears a known size.
     */
    public void setProductDownloadSize(Integer productDownloadSize) {
        this.productDownloadSize = productDownloadSize;
    }

    public String getProductImageURL() {
        return productImageURL;
    }

    public void setProductImageURL(String productImageURL) {
        this.productImageURL = productImageURL;
    }

    public String getProductDownloadURL() {
        return productDownloadURL;
    }

    public void setProductDownloadURL(String productDownloadURL) {
        this.productDownloadURL = productDownloadURL;
    }

    public String getMagazineType() {
        return magazineType;
    }

    public void setMagazineType(String magazineType) {
        this.magazineType = magazineType;
    }

    public DOCUMENT_TYPE getDocumentType() {
        return documentType;
    }

    /**
     * Accepts null, which replaces the UNKNOWN default, so readers cannot assume a non-null type.
     */
    public void setDocumentType(DOCUMENT_TYPE documentType) {
        this.documentType = documentType;
    }

    public boolean isDoublePageModeOnFirstPage() {
        return doublePageModeOnFirstPage;
    }

    public void setDoublePageModeOnFirstPage(boolean doublePageModeOnFirstPage) {
        this.doublePageModeOnFirstPage = doublePageModeOnFirstPage;
    }

    public boolean isPaidProduct() {
        return paidProduct;
    }

    public void setPaidProduct(boolean paidProduct) {
        this.paidProduct = paidProduct;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public String getAuthors() {
        return authors;
    }

    public void setAuthors(String authors) {
        this.authors = authors;
    }

    public String getPublisher() {
        return publisher;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getEdition() {
        return edition;
    }

    public void setEdition(String edition) {
        this.edition = edition;
    }

    public String getPrintLength() {
        return printLength;
    }

    public void setPrintLength(String printLength) {
        this.printLength = printLength;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public Date getPublicationDate() {
        return publicationDate;
    }

    public void setPublicationDate(Date publicationDate) {
        this.publicationDate = publicationDate;
    }

    public Date getLastModified() {
        return lastModified;
    }

    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
    }

    public String getIapId() {
        return iapId;
    }

    public void setIapId(String iapId) {
        this.iapId = iapId;
    }

    public String getCopyright() {
        return copyright;
    }

    public void setCopyright(String copyright) {
        this.copyright = copyright;
    }
}
