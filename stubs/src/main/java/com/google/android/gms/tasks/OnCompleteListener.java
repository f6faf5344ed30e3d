// Stand-in for Google Play services' Tasks library: listener called with the Task itself once it
// completes, whether it succeeded or failed (on the main thread).
package com.google.android.gms.tasks;

import android.support.annotation.NonNull;

public interface OnCompleteListener<TResult> {

	void onComplete(@NonNull Task<TResult> task);
}
