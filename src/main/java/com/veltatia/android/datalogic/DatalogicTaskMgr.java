package com.veltatia.android.datalogic;

import com.veltatia.android.api.AbstractTaskMgr;
import com.veltatia.android.api.ITask;
import com.veltatia.android.api.ITaskExecutor;
import com.veltatia.android.utils.Logger;

public class DatalogicTaskMgr extends AbstractTaskMgr {

    private Logger logger = Logger.getLogger(getClass());
    private static DatalogicTaskMgr instance;

    private DatalogicTaskMgr(){
        onExecuteThread();
    }

    public static DatalogicTaskMgr getInstance(){
        if (instance == null){
            instance = new DatalogicTaskMgr();
        }
        return instance;
    }

    @Override
    public ITaskExecutor findExecutor(ITask task) {
        return DLTaskExecutor.findExecutor(task);
    }

}
