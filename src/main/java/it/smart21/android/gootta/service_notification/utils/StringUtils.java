package it.smart21.android.gootta.service_notification.utils;

/**
 * Custom string utils
 */
public class StringUtils {

    /**
     * Check if a string is valid and not null
     * @param string string
     * @return boolean
     */
    public static boolean isValidString(String string)
    {
        return (string !=null && !string.isEmpty());
    }

    /**
     * Normalize parameters
     * @param string parameters
     * @return string
     */
    public static String normalizeParameters(String string) {
        // Only space, +, #, / and : are escaped, while & = ? and % pass through. For example, "a
        // b:c&" becomes "a%20b%3Ac". The input must not be null.
        string = string.replaceAll(" ", "%20");
        string = string.replaceAll("\\+", "%2B");
        string = string.replaceAll("#", "%23");
        string = string.replaceAll("/", "%2F");
        string = string.replaceAll(":", "%3A");
        // Drops one trailing '&' only, so "a=1&b=2&&" becomes "a=1&b=2&".
        string = StringUtils.removeLastChar(string, '&');
        return string;
    }

    /**
     * Remove last char from string
     * @param str string
     * @param toCompare char to compare
     * @return string
     */
    public static String removeLastChar(String str, char toCompare) {
        String removed = str;
        // Null or empty input is returned as is.
        if (isValidString(str)) {
            if (removed.charAt(removed.length()-1) == toCompare) {
               removed = removed.substring(0, removed.length() - 1);
            }
        }
        return removed;
    }

    /**
     * Remove first char from string
     * @param str string
     * @param toCompare string to compare
     * @return string
     */
    public static String removeFirstChar(String str, String toCompare) {
        String removed = str;
        if (isValidString(str)) {
            // One character is removed whenever str starts with toCompare, whatever its length, so
            // "abc" with "ab" gives "bc".
            if (removed.startsWith(toCompare)) {
                removed = removed.substring(1);
            }
        }
        return removed;
    }

}
