/*
 * Tracks one file of a user's library: where its download comes from, where the file lives on the
 * device, and how far the download has got. Apart from plain getters and setters,
 * setFilePath(File) and getFile convert between the stored path string and a File, and
 * isDownloadCancellable reads status to tell whether a download is still open. The user_library
 * table created by LannelorDatabase has a column for each stored field, with status held as TEXT.
 */
package za.co.lannelor.domain;

import java.io.File;
import java.io.Serializable;
import java.util.Date;

/**
 * A product's file in a user's library and the state of its download.
 */
public class LibraryItem implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * isDownloadCancellable treats the three DOWNLOAD_PENDING to DOWNLOAD_PAUSED constants as one
     * group, so a new in-progress state must also be added there to be cancellable.
     */
    public enum STATUS {
        AVAILABLE, DOWNLOAD_PENDING, DOWNLOAD_RUNNING, DOWNLOAD_PAUSED, DOWNLOAD_SUCCESSFUL, DOWNLOAD_FAILED,
        PROCESSING, COMPLETE, REMOVED
    }

    private long id;
    private long updated;
    private int userId;
    private String label;
    private String filePath;
    private String imageUrl;
    private String downloadUrl;
    /**
     * An int, unlike downloadBytes and downloadTotalBytes, which are long.
     */
    private int downloadSize;
    private long downloadId;
    private int entitlementId;
    private int productId;
    /**
     * Null until set; isDownloadCancellable then returns false.
     */
    private STATUS status;
    /**
     * Set to the time of construction, so a new item is dated even before it is stored.
     */
    private Date dateCreated = new Date();
    private boolean encrypted;
    private String packageName;
    private int packageVersionCode;
    private String packageVersionName;
    private long downloadBytes;
    private long downloadTotalBytes;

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

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setFilePath(File file) {
        // Stores the absolute path, so a relative File is resolved against the working directory
        // at the time of this call; a null file throws NullPointerException.
        this.filePath = file.getAbsolutePath();
    }

    /**
     * @return the item's file, from its stored path
     */
    public File getFile() {
        // Builds a new File on every call and does not check that it exists; a null filePath makes
        // the File constructor throw NullPointerException.
        return new File(filePath);
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public int getDownloadSize() {
        return downloadSize;
    }

    public void setDownloadSize(int downloadSize) {
        this.downloadSize = downloadSize;
    }

    public long getDownloadId() {
        return downloadId;
    }

    public void setDownloadId(long downloadId) {
        this.downloadId = downloadId;
    }

    public int getEntitlementId() {
        return entitlementId;
    }

    public void setEntitlementId(int entitlementId) {
        this.entitlementId = entitlementId;
    }

    public int getProductId() {
        return productId;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public STATUS getStatus() {
        return status;
    }

    public void setStatus(STATUS status) {
        this.status = status;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public int getPackageVersionCode() {
        return packageVersionCode;
    }

    public void setPackageVersionCode(int packageVersionCode) {
        this.packageVersionCode = packageVersionCode;
    }

    public String getPackageVersionName() {
        return packageVersionName;
    }

    public void setPackageVersionName(String packageVersionName) {
        this.packageVersionName = packageVersionName;
    }

    public long getDownloadBytes() {
        return downloadBytes;
    }

    public void setDownloadBytes(long downloadBytes) {
        this.downloadBytes = downloadBytes;
    }

    public long getDownloadTotalBytes() {
        return downloadTotalBytes;
    }

    public void setDownloadTotalBytes(long downloadTotalBytes) {
        this.downloadTotalBytes = downloadTotalBytes;
    }

    /**
     * @return true while the item's download has not finished: pending, running or paused
     */
    public boolean isDownloadCancellable() {
        // Compares with ==, so a null status yields false. Example: DOWNLOAD_RUNNING gives true,
        // while DOWNLOAD_FAILED, DOWNLOAD_SUCCESSFUL or AVAILABLE give false.
        return status == STATUS.DOWNLOAD_PENDING || status == STATUS.DOWNLOAD_RUNNING || status == STATUS.DOWNLOAD_PAUSED;
    }
}
