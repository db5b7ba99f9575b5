/*
 * A server action for the device, as the REST action calls return it (Gson) and as the property
 * store keeps it: its type (1 reboot, 2 invoke an app, 3 sync again), the catalog id of the profile
 * it belongs to, its status (0 queued to run, 1 unchanged), its store row id and its properties by
 * name.
 */
package com.veltatia.android.webservices2.model;

import java.util.Map;

public class Action {

    private int type;
    private String catalogId;
    private int status;
    private long actionId;
    private Map<String, ActionProperty> properties;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getCatalogId() {
        return catalogId;
    }

    public void setCatalogId(String catalogId) {
        this.catalogId = catalogId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getActionId() {
        return actionId;
    }

    public void setActionId(long actionId) {
        this.actionId = actionId;
    }

    public Map<String, ActionProperty> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, ActionProperty> properties) {
        this.properties = properties;
    }
}
