// Stand-in for the Facebook SDK: the callback of a login or a share (called on the main thread).
package com.facebook;

public interface FacebookCallback<RESULT> {

	void onSuccess(RESULT result);

	void onCancel();

	void onError(FacebookException error);
}
