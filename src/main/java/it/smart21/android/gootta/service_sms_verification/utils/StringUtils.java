/*
 * Helpers that check strings and escape the reserved characters of a query string.
 */
package it.smart21.android.gootta.service_sms_verification.utils;

public class StringUtils {
    public static boolean isValidString(String string) {
        return (string != null && !string.isEmpty());
    }


    /**
     * Escapes space, plus, hash, slash and colon, then drops one trailing "&". "%" is left as it
     * is, and a null argument throws. Example: "a b+c&" becomes "a%20b%2Bc".
     */
    public static String normalizeParameters(String string) {
        string = string.replaceAll(" ", "%20");
        // The plus is escaped in the pattern because replaceAll reads it as a regex quantifier.
        string = string.replaceAll("\\+", "%2B");
        string = string.replaceAll("#", "%23");
        string = string.replaceAll("/", "%2F");
        string = string.replaceAll(":", "%3A");
        // drop the trailing parameter separator
        string = removeLastChar(string, '&');
        return string;
    }

    private static String removeLastChar(String str, char toCompare) {
        if (isValidString(str)) {
            if (str.charAt(str.length() - 1) == toCompare) {
                str = str.substring(0, str.length() - 1);
            }
        }
        return str;
    }
}
