/*
 * Checked exception that pairs a LICENCE_REQUEST_STATUS with its message, so callers can catch it
 * and turn getStatus into user-facing text with LicenceKeyUtil.getErrorLiteralByStatus.
 */
package za.co.lannelor.util;

/**
 * Thrown when the licence server does not grant a licence key. The status tells why.
 */
public class LicenceKeyRequestException extends Exception {

    private final LicenceKeyUtil.LICENCE_REQUEST_STATUS status;

    public LicenceKeyRequestException(LicenceKeyUtil.LICENCE_REQUEST_STATUS status, String message) {
        super(message);
        this.status = status;
    }

    /**
     * @return the reason the request failed
     */
    public LicenceKeyUtil.LICENCE_REQUEST_STATUS getStatus() {
        return status;
    }
}
