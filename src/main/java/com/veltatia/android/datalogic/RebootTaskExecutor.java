package com.veltatia.android.datalogic;

import java.util.Map;

public class RebootTaskExecutor extends DLTaskExecutor {

    @Override
    protected void execute(Map<String, Object> params) throws Exception {
        new DatalogicHelper().reboot();
    }
}
