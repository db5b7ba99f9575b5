/*
 * Runs ANS socket tasks one at a time on the supplied ExecutorService. executeOne and
 * checkForPulse decide, under this object's monitor, whether a new persistent task is needed. They
 * then trim the shared queue and call scheduleNext, which picks one queued task and hands it to
 * the executor as the active task. stopAndClear and terminateConnection end the active task's
 * connection and drop it. getStatus reports either the active thread's status or the last status
 * stored through setLastSocketStatus. The synchronized methods call each other on the same thread,
 * so they re-enter the monitor that thread already holds.
 */
package com.veltatia.android.api.impl;

import android.content.Context;
import android.util.Log;

import com.veltatia.android.HomeHelper;
import com.veltatia.android.ans.ANSSocketThreadItemRunnable;
import com.veltatia.android.ans.AbstractPrioritizedANSSocketThread;
import com.veltatia.android.ans.PersistentANSSocketThread;
import com.veltatia.android.api.APIFactory;
import com.veltatia.android.api.IANSSocketSerialExecutor;

import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;

public class ANSSocketSerialExecutor implements IANSSocketSerialExecutor {
    
	private final static String LOG_KEY = ANSSocketSerialExecutor.class.getName();

    private final ExecutorService executor;
	/**
	 * Tasks waiting for scheduleNext. executeOne and stopAndClear clear or refill it only inside
	 * synchronized methods.
	 */
	private final Queue<ANSSocketThreadItemRunnable> tasks = new ConcurrentLinkedQueue<ANSSocketThreadItemRunnable>();

    /**
     * Task last handed to the executor, or null when none. It stays set after its thread finishes
     * until shouldExecuteNewSocket, stopAndClear or a recovery clears it.
     */
    private ANSSocketThreadItemRunnable active;
    private boolean sslInsecureMode;
    /**
     * Status that getStatus returns while no task is active; it starts disconnected and is changed
     * only through setLastSocketStatus.
     */
    private int lastSocketStatus = AbstractPrioritizedANSSocketThread.ANS_CONN_STATUS_DISCONNECTED;

    public ANSSocketSerialExecutor(final ExecutorService executor) {
		this.executor = executor;
	}

	///////////////////////////////////////////////////////////////////////
	// Methods

    /**
     * Schedule a single task depending on whether or not a new task is needed. This will skip a new task
     * if an existing one suits the needs. Otherwise, the queue is destroyed and a new persistent
     * task is created and scheduled.
     *
     * @param ctx The application context of the ANS thread
     */
	@Override
	public synchronized void executeOne(final Context ctx) {

        //Do nothing if not registered or not using ANS
        if(!APIFactory.isRegistered() || !APIFactory.useANS()) {
            return;
        }

        // Treat an empty registration hostname as unknown
        String host = APIFactory.getPropertyStoreApi().getItem("Regisration.Server.Address");
        // An empty address becomes null, so shouldExecuteNewSocket treats it as an unknown host
        // that matches any running connection.
        if (host == null || host.length() == 0) {
            host = null;
        }

        //The socket task is always persistent
        final boolean persistent = true;

        AbstractPrioritizedANSSocketThread nt;

        //Ensure that a persistent socket is always selected rather than someything else added
        //from other ALE activities
        if (shouldExecuteNewSocket(persistent, host) == 0) {
            ANSSocketThreadItemRunnable tmpKeepTask;
            // Keeps the first queued persistent task in queue order, so a task that is already
            // prepared is reused instead of building a new thread.
            Iterator<ANSSocketThreadItemRunnable> iter = tasks.iterator();
            for (tmpKeepTask = null; iter.hasNext(); ) {
                final ANSSocketThreadItemRunnable qitem = iter.next();
                if (persistent) {
                    if (qitem.getThread().isPersistent()) {
                        tmpKeepTask = qitem;
                        break;
                    }
                } else {
                    if (!qitem.getThread().isPersistent()) {
                        tmpKeepTask = qitem;
                        break;
                    }
                }
            }

            // Drop all other queued tasks
            tasks.clear();

            final String msg = persistent ? "persistent" : "non-persistent";

            // Reuse the previously queued task if there is one
            if (tmpKeepTask != null) {
                Log.d(LOG_KEY, String.format("Using previously queued %s task for upcoming execution", msg));
                tasks.offer(tmpKeepTask);
            } else {
                Log.d(LOG_KEY, String.format("Creating %s task for upcoming execution", msg));
                nt = new PersistentANSSocketThread(ctx);
                tasks.offer(new ANSSocketThreadItemRunnable(nt, this));
            }

            // The queue now holds exactly one persistent task, so scheduleNext starts it as the
            // new active task.
            scheduleNext();
        }
	}

    /**
     * Determine whether or not a new socket thread needs to be executed. This function uses
     * serveral checks to ensure that no socket task will be invoked if it is unwarranted.
     * <p/>
     * This method should be invoked while the current thread holds a lock on the executor.
     *
     * @param persistent True if the upcoming scheduled task will be persistent or false otherwise
     * @param host Hostname we currently intend to connect with
     * @return 0 if a new thread should be executed or 3 if a persistent task is already in progress
     */
    private int shouldExecuteNewSocket(boolean persistent, final String host) {

        //If there's no task, then we should definitely do it
        if (this.active == null) {
            Log.d(LOG_KEY, "No active task");
            return 0;
        }

        // A finished task needs no stopping; clearing active lets the caller start a fresh one.
        final boolean needsAction = this.active.isFinished();

        //If last processed task task is done, then we should definitely do it, but flush the active task
        if (needsAction) {
            Log.d(LOG_KEY, "Last active task is finished");
            active = null;
            return 0;
        }

        //Ensure that persistent sockets match the hostname
        if (persistent && active.getThread().isPersistent()) {
            // The same host, or either host unknown, counts as a match: the running connection is
            // kept, its thread status is set to 5 and the caller gets 3. Example: a task running
            // on hostA asked for hostA returns 3; asked for hostB, it stops the old connection and
            // returns 0.
            final String chost = active.getThread().getCurrentHost();
            if (host == null || chost == null || host.equals(chost)) {
                Log.d(LOG_KEY, "Cannot execute new persistent task because one is in progress");
                active.getThread().setStatus(AbstractPrioritizedANSSocketThread.ANS_CONN_STATUS_CONNECTED);
                return 3;
            } else {
            	Log.d(LOG_KEY, String.format("Host has changed from %s to %s. Stopping existing persistent task and starting a new one", chost, host));

                // The active thread is persistent here, so terminateConnection(true) returns true
                // and active is cleared before the new task is queued.
                if (terminateConnection(true)) {
                    //Remove reference to the last active task
                    active = null;
                }
            }
        }

        // Also reached when the active task is unfinished but not persistent; that task keeps
        // running, and 0 still lets a new persistent task be queued.
        return 0;
    }

    /**
     *
     * Header guard to synchronize checks. This allows for the caller to sync on the executor
     * and not have the operation disrupted by another ANS socket thread.
     *
     * @param ctx Owner application context
     */
    @Override
    public synchronized void checkForPulse(final Context ctx) {
    	// Renames whichever thread calls the heartbeat check, and the name stays after this method
    	// returns.
    	Thread.currentThread().setName("Avalanche ANS Heartbeat");
    	
    	//Do nothing if not registered or not using ANS
        if(!APIFactory.isRegistered() || !APIFactory.useANS()) {
        	Log.d(LOG_KEY, String.format("checkForPulse: Not ANS"));
            return;
        }
        	
    	if(this.active == null) {
			Log.d(LOG_KEY, String.format("checkForPulse: Not active"));
    		performSessionRecovery(ctx);    			
    	} else if(! this.active.getThread().isPersistent()) {
			Log.i(LOG_KEY, String.format("checkForPulse: Not persistent session"));    			
    	} else {
    		final int CONN_STATUS = this.getStatus();
    		// Only the connected and started statuses are probed; any other status of the persistent
    		// thread is treated as a broken session and recovered directly.
    		if (CONN_STATUS == AbstractPrioritizedANSSocketThread.ANS_CONN_STATUS_CONNECTED || CONN_STATUS == AbstractPrioritizedANSSocketThread.ANS_CONN_STATUS_STARTED) {
    			final int PULSE_STATUS = this.active.getThread().probeANSConnection();
    			// An unknown heartbeat support is only logged, PULSE_OK means the connection answered,
    			// and any other value triggers recovery.
    			if(PULSE_STATUS == AbstractPrioritizedANSSocketThread.PULSE_HEARTBEAT_SUPPORT_UNKNOWN) {
        			Log.d(LOG_KEY, String.format("checkForPulse: Pulse status %d, unsure about heartbeat support", PULSE_STATUS));    				
            	} else if(PULSE_STATUS != AbstractPrioritizedANSSocketThread.PULSE_OK) {
        			Log.d(LOG_KEY, String.format("checkForPulse: Pulse status %d, need session recovery", PULSE_STATUS));    				
    				performSessionRecovery(ctx);
    			}
    		} else {
    			Log.d(LOG_KEY, String.format("checkForPulse: Not ANS_CONN_STATUS_CONNECTED/ANS_CONN_STATUS_STARTED"));
    			performSessionRecovery(ctx);
    		}
    	}
    }
    
    /**
     * Destroy and restart the ANS connection
     * @param ctx
     */
	private void performSessionRecovery(final Context ctx) {
		Log.d(LOG_KEY, String.format("checkForPulse: Establishing new ANS connection (Recovery)"));    				
		// Recovery runs only when active is null or persistent, so stopAndClear(true) always
		// clears active here. executeOne then finds no active task and queues a fresh persistent
		// one.
		stopAndClear(true);
		executeOne(ctx);    				
	}

    /**
     * Stop the active task and remove it from the queue.
     */
    @Override
    public synchronized void stopAndClear(final boolean onlyStopPersistent) {
        //Do nothing if not using ANS
        if(!APIFactory.useANS()) {
            Log.d(LOG_KEY, String.format("Unable to stop task because not using ANS"));
            return;
        }
    	
        //Remove queued tasks even if no active thread exists
        tasks.clear();

        // With nothing active, clearing the queue is the only effect.
        if (active == null) {
            return;
        }

        // A refused termination (a non-persistent task with onlyStopPersistent set) keeps active,
        // so that task stays tracked and running.
        if (terminateConnection(onlyStopPersistent)) {
            //Remove the active connection if it was terminated
            active = null;
        }
    }

    /**
     * Stops the active thread if its permitted to do so
     * @return True if the stop succeeded and the active task should be removed or false otherwise
     */
    private boolean terminateConnection(final boolean onlyStopPersistent) {
        // Requires active to be non-null; both callers check this first. It returns true when the
        // connection was told to terminate and also when the task had already finished, so the
        // caller drops it either way.
        Log.d(LOG_KEY, "Terminating thread and its connection");

        if (this.active.isFinished())  {
            Log.w(LOG_KEY, "Thread has already died, Nothing to stop.");
        } else {
            final AbstractPrioritizedANSSocketThread nt = active.getThread();
            if (nt != null) {
                // If we've been instructed to NOT stop a non-persistent task,
                // we should skip over this task instead of stopping and
                // removing.
                if (onlyStopPersistent && !nt.isPersistent()) {
                    Log.w(LOG_KEY, "Unable to terminate connection because it isn't persistent");
                    return false;
                }

                nt.terminateConnection();
            }
        }

        return true;
    }

    /**
     * Determine whether or not the socket has connected and started the ANS session
     *
     * @return True if the ANS communication has started
     */
    @Override
    public synchronized boolean isStartedConnection() {
        // A finished task counts as not started, whatever its thread last reported.
        if (this.active == null || this.active.isFinished()) {
            return false;
        } else {
            final AbstractPrioritizedANSSocketThread nt = active.getThread();
            return nt != null && nt.isStartedConnection();
        }
    }

    @Override
    public synchronized void scheduleNext() {
    	// Drains the whole queue: the first persistent task wins and the rest are discarded; with
    	// no persistent task, the last polled task is used. Example: queue [n1, n2, p1, n3] polls
    	// n1, n2 and p1, then drains n3, so p1 runs and skipped ends at 4, logged as 3 discarded.
    	if(tasks.size() > 0) {
            Log.d(LOG_KEY, "Attempting to run next socket task");

            ANSSocketThreadItemRunnable r;
            ANSSocketThreadItemRunnable last = null;
            int skipped = 0;

            //Extract the last task. First one to find the last task, then throw away any thats after
            while ((r = tasks.poll()) != null) {
                skipped++;

                if (!(r.getThread() instanceof PersistentANSSocketThread)) {
                    //Capture last task regardless, so if this is it, we can start it later
                    last = r;

                    continue;
                }

                //Queue up the latest thread and stop the loop right away
                last = r;

                //Ignore whatever extra tasks there are and stop the processing immediatey
                //since this is the thread that will be used
                while(tasks.poll() != null) {
                    skipped++;
                }

                break;
            }

            active = last;

            if (active != null) {
                Log.d(LOG_KEY, "Obtained task from queue, added to executor");
                // skipped also counts the chosen task, hence the decrement before logging.
                if (--skipped > 0) {
                    Log.w(LOG_KEY, String.format("Discarded %d queued socket tasks\n", skipped));
                }

                //Schedule the executor
                executor.execute(active);
            } else {
                Log.w(LOG_KEY, "Unable to find a task in the queue!");
            }
        } else {
    		Log.d(LOG_KEY, "Can't schedule task to run, no items in queue. Waiting for next socket task to be added");
    	}
    }

    @Override
    public void setSSLInsecureMode(final boolean insecureMode) {
        this.sslInsecureMode = insecureMode;
    }
    
    @Override
    public boolean getSSLInsecureMode() {
    	return(this.sslInsecureMode);
    }
    
    @Override
    public void setLastSocketStatus(final int status) {
        // getStatus reads this only while active is null; a tracked task's own status takes
        // precedence.
        this.lastSocketStatus = status;

        Log.d(LOG_KEY, String.format("Set last socket status: %s", HomeHelper.getStatusText(this.lastSocketStatus)));
    }

    @Override
	public int getStatus() {
        final int status;
        
        // The active task's thread status is returned even after that task has finished; the
        // stored last status is used only when active is null.
        // active is read once, since stopAndClear or scheduleNext may change it on another thread
        final ANSSocketThreadItemRunnable current = active;
        if (current != null) {
            current.getThread().getId();
            status = current.getThread().getStatus();
            
            Log.d(LOG_KEY, String.format("Returning thread status: %s", HomeHelper.getStatusText(status)));
        } else {
            //Return the global status of the socket
        	Log.d(LOG_KEY, String.format("Returning last socket status: %s", HomeHelper.getStatusText(this.lastSocketStatus)));

            status = this.lastSocketStatus;
        }
        
        return(status);
	}
}
