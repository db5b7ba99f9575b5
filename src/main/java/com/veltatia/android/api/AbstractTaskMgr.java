/*
 * Runs queued tasks one at a time on a single worker thread. addTask pushes tasks onto a queue,
 * and the worker polls that queue, asks the subclass's findExecutor for a matching executor and
 * runs it. An empty queue makes the worker wait up to a second before polling again. The loop
 * stops once continueExecute is cleared.
 */
package com.veltatia.android.api;

import com.veltatia.android.utils.Logger;

import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public abstract class AbstractTaskMgr implements ITaskMgr {
    private volatile boolean continueExecute = true;
    /**
     * LinkedBlockingQueue is thread-safe, so addTask can be called from any thread while the
     * worker polls.
     */
    private Queue<ITask> tasks = new LinkedBlockingQueue<ITask>();
    private ExecuteThread executeThread = null;
    private Logger logger = Logger.getLogger(getClass());

    public void setContinueExecute(boolean b) {
        this.continueExecute = b;
    }

    /**
     * Replaces the queue that both addTask and the worker use. Tasks still sitting in the old
     * queue are not polled afterwards.
     */
    protected void setTasks(Queue<ITask> tasks) {
        this.tasks = tasks;
    }

    @Override
    public void addTask(ITask task) {
        tasks.add(task);
    }

    protected void onExecuteThread() {
        // Starts at most one worker per manager. The field stays set after closeExecuteThread, so
        // calling this again does not restart a worker that has stopped.
        if (executeThread == null) {
            executeThread = new ExecuteThread();
            new Thread(executeThread).start();
            logger.debug("executor thread is starting");
        }
    }

    /**
     * Requires onExecuteThread to have run first, because synchronizing on a null executeThread
     * throws NullPointerException. The notify wakes a waiting worker so it sees the cleared flag
     * at once instead of after its one-second timeout.
     */
    protected void closeExecuteThread() {
        setContinueExecute(false);
        synchronized (executeThread) {
            executeThread.notify();
        }
    }

    public abstract ITaskExecutor findExecutor(ITask task);

    public class ExecuteThread implements Runnable {
        @Override
        public void run() {
            while (continueExecute) {
                ITask task = tasks.poll();
                // addTask never calls notify, so a new task added while the worker waits is picked
                // up on the next poll, within about one second.
                if (task == null) {
                    synchronized (this) {
                        try {
                            this.wait(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    continue;
                }
                // Any exception from lookup or execution is logged, and the loop goes on to the
                // next task, so one failing task does not stop the worker.
                try {
                    ITaskExecutor executor = findExecutor(task);
                    if (executor == null) {
                        logger.debug("can't find executor for task:" + task.toString());
                    } else {
                        executor.executeTask(task);
                        logger.debug("execute task:" + task.toString() + " completed");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.error(
                            "can't execute  task:" + task.toString() + " for "
                                    + e);
                }
            }
            logger.debug(" execute thread is quit");
        }
    }
}
