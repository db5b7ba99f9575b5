/*
 * Holds one pending edit to a config file, either setting a key to a value or deleting a key;
 * ConfigFileHandler.updateConfigs applies a list of them in order.
 */
package com.veltatia.android.enterprisefiles;

import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class ConfigChange {
    String name;
    String value;

    public static final int UPDATE_CONFIG = 0;
    public static final int DELETE_CONFIG = 1;

    /**
     * IntDef with source retention, so lint limits action to the two constants.
     */
    @IntDef({ UPDATE_CONFIG, DELETE_CONFIG }) @Retention(RetentionPolicy.SOURCE) public @interface Config_Action {}

    @Config_Action int action;

    private ConfigChange(String name, String value, @Config_Action int action) {
        this.name = name;
        this.value = value;
        this.action = action;
    }

    /**
     * A delete change carries a null value, so only the key is checked.
     */
    public static ConfigChange buildRemoveChange(String key) {
        if (key == null) {
            throw new RuntimeException("name is required for remove a config");
        }
        return new ConfigChange(key, null, DELETE_CONFIG);
    }

    public static ConfigChange buildUpdateChange(String key, String value) {
        if (key == null || value == null) {
            throw new RuntimeException("name and value are required for update a config");
        }
        return new ConfigChange(key, value, UPDATE_CONFIG);
    }
}
