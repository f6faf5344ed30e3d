// Stand-in for Google Play services (base): the result codes of the availability checks. Only
// SUCCESS is used, and it is all the stand-in ever answers.
package com.google.android.gms.common;

public class ConnectionResult {

	public static final int SUCCESS = 0;
}
