/*
 * One named value of a server action (for example sd.profile.action.app.package.name), as the REST
 * action calls return it (Gson) and as the property store keeps it, with its store row id and the
 * row id of its action.
 */
package com.veltatia.android.webservices2.model;

public class ActionProperty {

    private long id;
    private String name;
    private String value;
    private long actionId;

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setActionId(long actionId) {
        this.actionId = actionId;
    }
}
