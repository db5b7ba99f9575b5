/*
 * Ends a process started from the runtime, such as the logcat reader.
 */
package com.talneria.logcat.helper;

public class RuntimeHelper {

    public static void destroy(Process process) {
        if (process != null) {
            process.destroy();
        }
    }
}
