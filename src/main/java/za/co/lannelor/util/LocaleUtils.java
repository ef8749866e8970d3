package za.co.lannelor.util;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Date and number formats shared by the API client, the database and the screens.
 */
public class LocaleUtils {
    /**
     * ISO 8601 date and time, e.g. 2015-06-30T14:05:00: the API's last-modified dates and the
     * products table's date columns, which SQLite's datetime() reads.
     */
    public static final SimpleDateFormat DATETIME_FORMAT_ISO8601 =
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);

    /**
     * Day, month and year, e.g. 30/06/2015: the API's publication dates.
     */
    public static final SimpleDateFormat DATETIME_FORMAT_DMY =
            new SimpleDateFormat("dd/MM/yyyy", Locale.US);

    /**
     * A price with two decimals, e.g. 1,250.00.
     */
    public static final NumberFormat DEFAULT_PRICE_FORMAT = new DecimalFormat("#,##0.00");
}
