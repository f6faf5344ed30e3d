/*
 * String helpers: a null-or-empty check and a partial percent-encoder for parameter strings.
 */
package it.smart21.android.gootta.service_user_properties.utils;

public class StringUtils {

    public static boolean isValidString(String string) {
        return ((string != null) && (!string.isEmpty()));
    }

    /**
     * Escapes space, '+', '#', '/' and ':' and drops one trailing '&'. For example "a b+c&"
     * becomes "a%20b%2Bc". The argument must not be null.
     */
    public static String normalizeParameters(String string) {
        String stringValue = string;

        stringValue = stringValue.replaceAll(" ", "%20");
        stringValue = stringValue.replaceAll("\\+", "%2B");
        stringValue = stringValue.replaceAll("#", "%23");
        stringValue = stringValue.replaceAll("/", "%2F");
        stringValue = stringValue.replaceAll(":", "%3A");

        stringValue = removeLastChar(stringValue, '&');

        return stringValue;
    }

    /**
     * Removes at most one character, and only when it is the last one; a null or empty input is
     * returned unchanged.
     */
    private static String removeLastChar(String str, char toCompare) {
        if(isValidString(str)) {
            if (str.charAt(str.length() - 1) == toCompare) str = str.substring(0, str.length() - 1);
        }
        return str;
    }
}
