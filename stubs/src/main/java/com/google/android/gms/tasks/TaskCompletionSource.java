// Stand-in for Google Play services' Tasks library: the producer side of a Task. The other
// stand-ins (location client, Firebase auth) make a source, hand out getTask(), and complete it
// with setResult or setException.
package com.google.android.gms.tasks;

public class TaskCompletionSource<TResult> {

	private final Task<TResult> task = new Task<TResult>();

	public Task<TResult> getTask() {
		return task;
	}

	public void setResult(TResult result) {
		task.complete(result, null);
	}

	public void setException(Exception e) {
		task.complete(null, e);
	}
}
