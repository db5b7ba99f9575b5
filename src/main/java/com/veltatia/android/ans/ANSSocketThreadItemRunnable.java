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
	
	private final AbstractPrioritizedANSSocketThread r;
	private final IANSSocketSerialExecutor se;
	private boolean finished = false;
	
	@SuppressWarnings("hiding")
  private static final String LOG_KEY = ANSSocketThreadItemRunnable.class.getName();
	
	/**
	 * 
	 * @param r cannot be null
	 * @param se cannot be null
	 */
	public ANSSocketThreadItemRunnable(final AbstractPrioritizedANSSocketThread r, final IANSSocketSerialExecutor se) {
		this.r = r;
		this.r.setSSLInsecureMode(se.getSSLInsecureMode());
		this.se = se;
	}
	
	public AbstractPrioritizedANSSocketThread getThread() {
		return r;
	}
	
	public boolean isFinished() {
		return finished;
	}

	@Override
	public void run() {
		try {
	  	r.run();
	  	se.setLastSocketStatus(r.getStatus());
    }
    catch (Exception e) {
	    Log.e(LOG_KEY, "Unexpected exception in socket thread:", e);
	    // Any exception is recorded as status 4 in place of the thread's own status.
	    se.setLastSocketStatus(4);
    }
    finally {
    	finished = true;
      se.scheduleNext();
    }
	}

}
