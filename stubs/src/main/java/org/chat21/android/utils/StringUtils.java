// Stand-in for the chat SDK's string helpers.
package org.chat21.android.utils;

public class StringUtils {

	/** Non-null and non-empty. */
	public static boolean isValid(String string) {
		return string != null && !string.isEmpty();
	}
}
