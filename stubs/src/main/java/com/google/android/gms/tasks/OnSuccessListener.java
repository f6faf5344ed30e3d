// Stand-in for Google Play services' Tasks library: listener called with the result of a Task
// that completed successfully (on the main thread).
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {

	void onSuccess(TResult result);
}
