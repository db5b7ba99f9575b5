/*
 * XML escaping for the values put into SOAP request bodies.
 */
package com.veltatia.android.utils;

public class EscapeChars {

    /** Escapes XML special characters, as Utils does for its requests; null stays null. */
    public static String forXML(String value) {
        return Utils.escapeXml(value);
    }
}
