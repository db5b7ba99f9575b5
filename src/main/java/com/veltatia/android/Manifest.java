/*
 * Holds the app's custom permission names as string constants so code can refer to them instead of
 * repeating the literals.
 */
package com.veltatia.android;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.veltatia.android.permission.C2D_MESSAGE";
        public static final String RECEIVERS = "com.veltatia.android.permission.RECEIVERS";
        public static final String PROVIDER = "com.veltatia.android.permission.PROVIDER";
    }
}
