/*
 * Checks strings for content and percent-encodes spaces, plus signs and hash signs in a parameter
 * string, then drops one trailing ampersand.
 */
package it.smart21.android.sdk.reviews.utils;

public class StringUtils {

	public static boolean isValidString(String string) {
		return string != null && !string.isEmpty();
	}

    public static String normalizeParameters(String string) {
        // Example: "q=a b+c#&" becomes "q=a%20b%2Bc%23". Only a single trailing "&" is removed. A
        // null argument throws NullPointerException at replaceAll, before removeLastChar's check
        // is reached.
        return removeLastChar(string.replaceAll(" ", "%20").replaceAll("\\+", "%2B").replaceAll("#", "%23"),'&');
    }
	
	private static String removeLastChar(String str, char toCompare) {
    	if (isValidString(str)) {
	        if( (int)str.charAt(str.length()-1) == (int)toCompare ) {
	            return str.substring(0, str.length()-1);
	        }
    	}
        return str;
	}
}
