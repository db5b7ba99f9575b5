package com.veltatia.android.datalogic;

import com.veltatia.android.api.APIFactory;

import java.util.Map;

public class SyncTask extends DLTaskExecutor{

    public static final String SYNC_AGAIN_TIME = "sync.again.time";
    private static final long ONE_MINUTE_IN_MILLIS=60000;//millisecs
    @Override
    protected void execute(Map<String, Object> params) throws Exception {
        logger.debug("execute sync task");
        Long time = (Long)params.get(SYNC_AGAIN_TIME);

        synchronized(this) {
            try {
                wait(time * ONE_MINUTE_IN_MILLIS);
            } catch(InterruptedException e) {
                e.printStackTrace();
            }
        }
        APIFactory.getSyncAPI().sync();
    }
}
