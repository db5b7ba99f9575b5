/*
 * Starts the device's logcat command on one log buffer, printing each line with its time, and
 * hands back the process whose output the caller reads line by line.
 */
package com.talneria.logcat.helper;

import java.io.IOException;

public class LogcatHelper {

    public static Process getLogcatProcess(String buffer) throws IOException {
        return Runtime.getRuntime().exec(new String[]{"logcat", "-v", "time", "-b", buffer});
    }
}
