package com.veltatia.android.datalogic;

import java.security.InvalidParameterException;
import java.util.Map;

public class InvokeAppTaskExecutor extends DLTaskExecutor {

    public static final String PACKAGE_NAME = "packagename";

    @Override
    protected void execute(Map<String, Object> params) throws Exception {
        String packageName = (String)params.get(PACKAGE_NAME);
        if (packageName == null){
            throw new InvalidParameterException("packageName can't be empty");
        }
        new DatalogicHelper().invokeApp(packageName);
    }
}
