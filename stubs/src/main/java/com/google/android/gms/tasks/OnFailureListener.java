// Stand-in for Google Play services' Tasks library: listener called with the exception of a Task
// that failed (on the main thread).
package com.google.android.gms.tasks;

import android.support.annotation.NonNull;

public interface OnFailureListener {

	void onFailure(@NonNull Exception e);
}
