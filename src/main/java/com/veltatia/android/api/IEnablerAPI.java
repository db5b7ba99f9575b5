/*
 * Enabler contract: run a query, read the status string, and update the server with a boolean
 * result.
 */
package com.veltatia.android.api;

public interface IEnablerAPI {
    public String getStatus();

    public void query();

    boolean updateServer();
}
