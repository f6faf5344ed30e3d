/*
 * Small string helpers: a null-or-empty check, and a URL escaper that percent-encodes spaces, plus
 * signs and hash marks, then drops one trailing ampersand.
 */
package it.smart21.android.gootta.service_email_verification.utils;

public class StringUtils {
    public static boolean isValidString(String string) {
        return (string != null && !string.isEmpty());
    }

    public static String normalizeParameters(String url) {
        String url2 = url.replaceAll(" ", "%20");
        // replaceAll takes a regex, so the plus must be escaped; "a b+c#&" becomes "a%20b%2Bc%23".
        url2 = url2.replaceAll("\\+", "%2B");
        url2 = url2.replaceAll("#", "%23");
        url2 = removeLastChar(url2, '&');
        return url2;
    }

    private static String removeLastChar(String s, char toCompare) {
        String result = s;
        if (isValidString(s) && s.charAt(s.length() -1) == toCompare) {
            result = s.substring(0, s.length() -1);
        }
        return result;
    }
}
