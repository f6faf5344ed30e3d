/*
 * Holds one constant: the app's C2D_MESSAGE permission name string.
 */
package it.smart21.android.gootta;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="it.smart21.android.gootta.permission.C2D_MESSAGE";
    }
}
