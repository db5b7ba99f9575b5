/*
 * Wraps an AbstractPrioritizedANSSocketThread as a task for an IANSSocketSerialExecutor, copying
 * the executor's SSL insecure mode into the thread when constructed. After the thread's run
 * returns or throws, it reports a status to the executor, marks itself finished and asks the
 * executor to schedule the next item.
 */
package com.veltatia.android.ans;

import android.util.Log;

import com.veltatia.android.api.IANSSocketSerialExecutor;

public class ANSSocketThreadItemRunnable implements Runnable {
	
	private final AbstractPrioritizedANSSocketThread thread;
	private final IANSSocketSerialExecutor executor;
	private boolean finished = false;
	
	@SuppressWarnings("hiding")
  private static final String LOG_KEY = ANSSocketThreadItemRunnable.class.getName();
	
	/**
	 * 
	 * @param thread cannot be null
	 * @param executor cannot be null
	 */
	public ANSSocketThreadItemRunnable(final AbstractPrioritizedANSSocketThread thread, final IANSSocketSerialExecutor executor) {
		this.thread = thread;
		this.thread.setSSLInsecureMode(executor.getSSLInsecureMode());
		this.executor = executor;
	}
	
	public AbstractPrioritizedANSSocketThread getThread() {
		return thread;
	}
	
	public boolean isFinished() {
		return finished;
	}

	@Override
	public void run() {
		try {
	  	thread.run();
	  	executor.setLastSocketStatus(thread.getStatus());
    }
    catch (Exception e) {
	    Log.e(LOG_KEY, "Unexpected exception in socket thread:", e);
	    // Any exception is recorded as status 4 in place of the thread's own status.
	    executor.setLastSocketStatus(AbstractPrioritizedANSSocketThread.ANS_CONN_STATUS_CONNECTION_FAILURE);
    }
    finally {
    	finished = true;
      executor.scheduleNext();
    }
	}

}
