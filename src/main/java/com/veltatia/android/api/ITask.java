/*
 * A unit of work for the task manager: an int action code plus a string-keyed parameter map.
 */
package com.veltatia.android.api;

import java.util.Map;

public interface ITask {
    /**
     * Action codes 0 to 6. getAction returns one of these, and findExecutor can use it to choose
     * an executor.
     */
    public static final int ACTION_INSTALL = 0;
    public static final int ACTION_UNINSTALL = 1;
    public static final int ACTION_OSUPDATE = 2;
    public static final int ACTION_SYSTEM_EXIT = 3;
    public static final int ACTION_REBOOT = 4;
    public static final int ACTION_INVOKE = 5;
    public static final int ACTION_SYNC_AGAIN = 6;

    public int getAction();

    public Map<String, Object> getParams();

    public void setAction(int action);

    public void setParameter(String key, Object value);
}
