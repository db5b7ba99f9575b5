package com.veltatia.android.datalogic;

import com.veltatia.android.api.ITask;
import com.veltatia.android.api.ITaskExecutor;
import com.veltatia.android.utils.Logger;

import java.util.HashMap;
import java.util.Map;

public abstract class DLTaskExecutor implements ITaskExecutor{

    protected Logger logger = Logger.getLogger(getClass());
    private static Map<Integer, ITaskExecutor> preExecutors = new HashMap<Integer, ITaskExecutor>();

    // Keyed by task action
    static {
       preExecutors.put(2, new OSUpdateTaskExecutor());
       preExecutors.put(4, new RebootTaskExecutor());
       preExecutors.put(5, new InvokeAppTaskExecutor());
       preExecutors.put(6, new SyncTask());
    }

    @Override
    public void executeTask(ITask task) throws Exception {
        execute(task.getParams());
    }

    public static ITaskExecutor findExecutor(ITask task){
         return preExecutors.get(task.getAction());
    }

    protected abstract void execute(Map<String,Object> params) throws Exception;

}
