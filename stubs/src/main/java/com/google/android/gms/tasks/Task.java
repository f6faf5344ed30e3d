// Stand-in for Google Play services' Tasks library: the result of a piece of work that ends
// later. Listeners run on the main thread (posted to a Handler on the main looper) once the task
// has completed, success or failure; a listener added after completion is posted at once.
// Tasks are completed through TaskCompletionSource.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Task<TResult> {

	private boolean complete;
	private TResult result;
	private Exception exception;
	// listeners waiting for completion
	private final List<Runnable> waiting = new ArrayList<Runnable>();

	Task() {
	}

	void complete(TResult result, Exception exception) {
		List<Runnable> toRun;
		synchronized (this) {
			if (complete)
				throw new IllegalStateException("Task is already complete");
			this.complete = true;
			this.result = result;
			this.exception = exception;
			toRun = new ArrayList<Runnable>(waiting);
			waiting.clear();
		}
		for (Runnable r : toRun)
			post(r);
	}

	public synchronized boolean isComplete() {
		return complete;
	}

	public synchronized boolean isSuccessful() {
		return complete && exception == null;
	}

	public synchronized Exception getException() {
		return exception;
	}

	public synchronized TResult getResult() {
		if (!complete)
			throw new IllegalStateException("Task is not yet complete");
		if (exception != null)
			throw new RuntimeException(exception);
		return result;
	}

	public Task<TResult> addOnSuccessListener(final OnSuccessListener<? super TResult> listener) {
		whenComplete(new Runnable() {
			@Override
			public void run() {
				if (isSuccessful())
					listener.onSuccess(result);
			}
		});
		return this;
	}

	public Task<TResult> addOnFailureListener(final OnFailureListener listener) {
		whenComplete(new Runnable() {
			@Override
			public void run() {
				if (!isSuccessful())
					listener.onFailure(exception);
			}
		});
		return this;
	}

	public Task<TResult> addOnCompleteListener(final OnCompleteListener<TResult> listener) {
		whenComplete(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(Task.this);
			}
		});
		return this;
	}

	public Task<TResult> addOnCompleteListener(Activity activity, OnCompleteListener<TResult> listener) {
		return addOnCompleteListener(listener);
	}

	private void whenComplete(Runnable r) {
		synchronized (this) {
			if (!complete) {
				waiting.add(r);
				return;
			}
		}
		post(r);
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}
}
