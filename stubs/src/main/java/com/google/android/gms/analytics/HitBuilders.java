// Stand-in for Google Analytics (Google Play services): builders of the parameter maps that a
// Tracker sends. Only the screen view builder is used.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

	public static class ScreenViewBuilder {

		private final Map<String, String> params = new HashMap<String, String>();

		public ScreenViewBuilder() {
			params.put("&t", "screenview");
		}

		public ScreenViewBuilder set(String paramName, String paramValue) {
			params.put(paramName, paramValue);
			return this;
		}

		public ScreenViewBuilder setCustomDimension(int index, String dimension) {
			params.put("&cd" + index, dimension);
			return this;
		}

		public Map<String, String> build() {
			return new HashMap<String, String>(params);
		}
	}
}
