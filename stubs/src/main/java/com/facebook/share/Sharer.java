// Stand-in for the Facebook SDK: the kind of object that shares; holds the result of a share.
package com.facebook.share;

public interface Sharer {

	class Result {

		private final String postId;

		Result(String postId) {
			this.postId = postId;
		}

		public String getPostId() {
			return postId;
		}
	}
}
