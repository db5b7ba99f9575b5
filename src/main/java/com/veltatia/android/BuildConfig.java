package com.veltatia.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "com.veltatia.android";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "datalogic";
    public static final int VERSION_CODE = 20620271;
    public static final String VERSION_NAME = "6.2.0.271_datalogic";
}
