/*
 * Reports whether a list is non-null and holds at least one element.
 */
package it.smart21.android.sdk.reviews.utils;

import java.util.List;

public class ListUtils {
	public static final boolean isValidList(List<?> toCheck) {
		return toCheck != null && toCheck.size() > 0;
	}
}
