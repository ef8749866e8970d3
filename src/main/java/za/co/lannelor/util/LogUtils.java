/*
 * Derives log tags from class simple names, cut to 23 characters: LicenceKeyRequestException,
 * which is 26 characters long, becomes LicenceKeyRequestExcept.
 */
package za.co.lannelor.util;

/**
 * Logging helpers.
 */
public class LogUtils {
    private static final int MAX_LOG_TAG_LENGTH = 23;

    /**
     * Makes a log tag from a class's simple name, cut to the 23 characters a tag may have.
     */
    public static String makeLogTag(Class<?> cls) {
        String tag = cls.getSimpleName();
        return tag.length() > MAX_LOG_TAG_LENGTH ? tag.substring(0, MAX_LOG_TAG_LENGTH) : tag;
    }
}
