// Stand-in for the Facebook SDK: a link to share, with title, description and image.
package com.facebook.share.model;

import android.net.Uri;

/**
 * Unlike the SDK's class, this one is not Parcelable and has no getters, so its fields can be read
 * only through toString.
 */
public class ShareLinkContent {

	private final String contentTitle;
	private final String contentDescription;
	private final Uri contentUrl;
	private final Uri imageUrl;

	private ShareLinkContent(Builder builder) {
		contentTitle = builder.contentTitle;
		contentDescription = builder.contentDescription;
		contentUrl = builder.contentUrl;
		imageUrl = builder.imageUrl;
	}

	@Override
	public String toString() {
		return "link " + contentUrl + " \"" + contentTitle + "\" (" + contentDescription + ") image " + imageUrl;
	}

	public static class Builder {

		private String contentTitle;
		private String contentDescription;
		private Uri contentUrl;
		private Uri imageUrl;

		public Builder setContentTitle(String contentTitle) {
			this.contentTitle = contentTitle;
			return this;
		}

		public Builder setContentDescription(String contentDescription) {
			this.contentDescription = contentDescription;
			return this;
		}

		public Builder setContentUrl(Uri contentUrl) {
			this.contentUrl = contentUrl;
			return this;
		}

		public Builder setImageUrl(Uri imageUrl) {
			this.imageUrl = imageUrl;
			return this;
		}

		public ShareLinkContent build() {
			return new ShareLinkContent(this);
		}
	}
}
