/*
 * Schedules and runs an OS update attempt inside a daily time window. The first schedule call
 * builds an UpdateWorker and a DailyTimerTask. Later calls only reschedule the existing task when
 * the window changes. When the timer runs the worker, it checks docking through the handler and
 * the Datalogic battery level, then either calls runNow, which hands the package to the device's
 * firmware upgrade, or reports a condition mismatch and sleeps. The handler sits in a static
 * field, so every controller and worker uses the one most recently passed to a constructor.
 */
package com.veltatia.android.policyenforcement.api.impl.osupdate;

import com.veltatia.android.api.APIFactory;
import com.veltatia.android.api.ITask;
import com.veltatia.android.api.impl.ActionTask;
import com.veltatia.android.datalogic.DatalogicHelper;
import com.veltatia.android.datalogic.OSUpdateTaskExecutor;
import com.veltatia.android.utils.Logger;
import com.veltatia.android.utils.Utils;

public class OSUpdateController {
    private static Logger logger = Logger.getLogger(OSUpdateController.class);

    private static OSUpdatePolicyHandler policyHandler;
    private DailyTimerTask updateTask;
    private UpdateWorker worker;

    public OSUpdateController(OSUpdatePolicyHandler policyHandler) {
        OSUpdateController.policyHandler = policyHandler;
    }
    
    private boolean isDocked() {
        return policyHandler.canUpgradeNow();
    }

    public void reset() {
        // Nulling the task after reset lets the next schedule call build a fresh worker and task,
        // which picks up a new file name.
        if (updateTask != null) {
            updateTask.reset();
            updateTask = null;
        }
    }

    static class UpdateWorker implements TimerWorker {
        private boolean running = false;
        private String updateFileName;
        private OSUpdateController controller;
        private OSUpdatePolicyHandler policyHandler;

        public UpdateWorker(OSUpdateController controller, String updateFileName, OSUpdatePolicyHandler policyHandler) {
            this.updateFileName = updateFileName;
            this.controller = controller;
            this.policyHandler = policyHandler;
        }

        @Override
        public void pause() {
        }

        @Override
        public void clear() {
        }

        @Override
        public boolean isRunning() {
            // Always reports running, whatever the running field holds.
            return true;
        }

        @Override
        public boolean run() {
            boolean result = true;
            running = true;
            boolean deviceDocked = controller.isDocked();
            // Only Datalogic devices are checked: a level of 39 counts as too low and 40 or more
            // passes, while other devices always pass.
            boolean batteryLevelUnMatched = DatalogicHelper.isDatalogicDevice() 
                    && DatalogicHelper.getCurrentLevel()
                    < 40 ? true : false;
            if (deviceDocked && batteryLevelUnMatched != true) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                result = controller.runNow(updateFileName);
            } else {
                policyHandler.reportErrorCode(OSUpdateErrorCode.OSUPDATE_UPGRADE_CONDITION_MISMATCH);
                running = false;
                // Retry delay before returning to the timer is 5 seconds when only docking failed
                // and 60 seconds when the battery was too low.
                int sleepInterval = 5000;
                if (batteryLevelUnMatched) {
                    sleepInterval = 60000;
                    logger.debug(String.format("Device battery level is now less than %d, please wait", 
                            40));
                }
                try {
                    Thread.sleep(sleepInterval);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            return result;
        }

    }

    /**
     * Waits for storage, records the start of the install (status 4), hands the package to the
     * device through the Datalogic firmware-upgrade task, and returns false, which the worker
     * passes back as its run result, so the timer ends.
     */
    public boolean runNow(String updateFileName) {
        Utils.waitStoreageReady();
        policyHandler.OnStartApplyUpdate();
        ITask task = new ActionTask(ITask.ACTION_OSUPDATE);
        task.setParameter(OSUpdateTaskExecutor.OSUPDATE_FILE_PATH, updateFileName);
        APIFactory.getTaskMgr().addTask(task);
        return false;
    }

    public void schedule(String startTimeStr, String endTimeStr, String updateFileName)
            throws Exception {
        if (updateTask == null) {
            worker = new UpdateWorker(this, updateFileName, policyHandler);
            updateTask = new DailyTimerTask(startTimeStr, endTimeStr, worker);
            updateTask.start();
        } else {
            // Check if there are some different for the time range.
            if (!((startTimeStr != null && startTimeStr.equals(updateTask.getStartTimeStr()) &&
                    endTimeStr != null && endTimeStr.equals(updateTask.getEndTimeStr())) ||
                    (startTimeStr == null && updateTask.getStartTimeStr() == null &&
                    endTimeStr == null && updateTask.getEndTimeStr() == null)
                    )) {
                // We need to setup a new timer.
                updateTask.reSchedule(startTimeStr, endTimeStr);
            }
        }
    }
}
