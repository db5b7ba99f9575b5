// Declares the Java Parcelable RegisterRequest (src/main/java) for use in this package's AIDL
// interfaces.
package com.garravel.android.aidl;

parcelable RegisterRequest;
