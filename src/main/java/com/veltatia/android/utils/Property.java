/*
 * A name/value pair: a policy's or the device's property. Gson fills it from the REST replies.
 */
package com.veltatia.android.utils;

public class Property {

    private String name;
    private String value;

    public Property(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Property)) {
            return false;
        }
        Property right = (Property) other;
        return java.util.Objects.equals(name, right.name) && java.util.Objects.equals(value, right.value);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(name, value);
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
