package com.veltatia.android.customproperties;

public class CustomPropertiesConstant {
    public static final String CUSTOM_PROPERTIES_FILE_NAME = "customproperties.prf";
    public static final String CUSTOM_PROPERTY_PREFIX = "CUSPROP_";
    public static final String CUSTOM_PROPERTY_ACTION_CREATE = "Create";

    public static final int GET_CUSTOM_PROPERTIES_RETURN_CODE_SUCCESS = 0;
    public static final int DEVICE_PROPERTY_KEY_FIELD_MAXSIZE = 256;
    public static final int DEVICE_PROPERTY_VALUE_FIELD_MAXSIZE = 4000;
    public static final String DELETE_FLAG = "*** <to be deleted> ***";

}
