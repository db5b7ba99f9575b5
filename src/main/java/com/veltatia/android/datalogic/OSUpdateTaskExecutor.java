package com.veltatia.android.datalogic;

import java.security.InvalidParameterException;
import java.util.Map;

public class OSUpdateTaskExecutor extends DLTaskExecutor {

    public static final String OSUPDATE_FILE_PATH = "osupdate_file_path";

    @Override
    protected void execute(Map<String, Object> params) throws Exception {
        String filePath = (String)params.get(OSUPDATE_FILE_PATH);
        if (filePath == null){
            throw new InvalidParameterException("Osupdate file path can't be empty");
        }
        new DatalogicHelper().upgradeFirmware(filePath);
    }
}
