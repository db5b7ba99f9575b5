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
       preExecutors.put(ITask.ACTION_OSUPDATE, new OSUpdateTaskExecutor());
       preExecutors.put(ITask.ACTION_REBOOT, new RebootTaskExecutor());
       preExecutors.put(ITask.ACTION_INVOKE, new InvokeAppTaskExecutor());
       preExecutors.put(ITask.ACTION_SYNC_AGAIN, new SyncTask());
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
