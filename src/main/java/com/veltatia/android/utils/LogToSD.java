/*
 * Trace lines for the diagnostic log, tagged with the calling class and method.
 */
package com.veltatia.android.utils;

import android.util.Log;

public class LogToSD {

    public static void write(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    /**
     * The name of the method depth frames above this one: 2 is the caller of the method that
     * asks.
     */
    public static String getMethodName(int depth) {
        StackTraceElement[] stack = new Throwable().getStackTrace();
        return depth < stack.length ? stack[depth].getMethodName() : "";
    }
}
