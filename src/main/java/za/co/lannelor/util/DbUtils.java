/*
 * Builds lists of ? placeholders for SQL IN clauses.
 */
package za.co.lannelor.util;

/**
 * Helpers for building SQL.
 */
public class DbUtils {

    /**
     * Makes the placeholder list for an IN clause, for example "?,?,?" for 3.
     *
     * @param count the number of placeholders, at least 1
     * @return the placeholders separated by commas
     */
    public static String makePlaceHolders(int count) {
        StringBuilder sb = new StringBuilder("?");
        // The builder starts with one ? and the loop adds count minus one more, so a count of 0 or
        // less still gives a single ?.
        for (int i = 1; i < count; i++) {
            sb.append(",?");
        }
        return sb.toString();
    }
}
