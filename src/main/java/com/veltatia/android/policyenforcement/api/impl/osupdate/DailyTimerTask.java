/*
 * Runs a TimerWorker on its own thread inside a daily window given as two "HH:mm" strings, or
 * straight away when either string is null. populateFirstTime turns the strings into start and end
 * instants plus a delay. run then waits that delay and calls the worker until it returns. After
 * that it either waits while paused or, once the window has passed, shifts the window a day ahead
 * with nextDay; after a reSchedule it waits for the new window instead. Other threads steer the
 * loop through synchronized methods that change flags and call notifyAll to wake the waiting
 * thread.
 */
package com.veltatia.android.policyenforcement.api.impl.osupdate;

import com.veltatia.android.utils.Logger;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DailyTimerTask extends Thread{
	
	/**
	 * Milliseconds in one day: 24 × 3600 × 1000 = 86,400,000.
	 */
	private static final int daily = 24*3600*1000;
	private static SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
	private static Logger logger = Logger.getLogger(DailyTimerTask.class);
	private TimerWorker worker;
	private boolean stopTimer = false;
	private String startTimeStr;
	private String endTimeStr;
	private boolean stopped = false;
	long endTimeInMS = 0;
	long startTimeInMS = 0;
	long delay = 0;
	private boolean pause = false;
	/**
	 * False when either time string is null; isEndTime is then always false, and run never waits
	 * for a window.
	 */
	private boolean needUseTimer = true;
	private boolean rescheduled = false;
	
	public DailyTimerTask(String startTimeStr, String endTimeStr, TimerWorker worker) throws Exception{
		this.worker = worker;
		this.startTimeStr = startTimeStr;
		this.endTimeStr = endTimeStr;
		populateFirstTime(this.startTimeStr, this.endTimeStr);
	}

	public synchronized void stopTimer(){
		stopTimer =true;
		this.notifyAll();
	}

	public void setPause(boolean pause) {
		this.pause = pause;
	}

	public String getStartTimeStr() {
		return startTimeStr;
	}

	public String getEndTimeStr() {
		return endTimeStr;
	}

	public synchronized void resumeWorker() {
		if(pause){
			logger.info("Resume download.");
			pause = false;	
			this.notifyAll();
		}
	}
	
	/**
	 * Acts only while the worker is running. Setting pause before worker.pause makes run wait once
	 * worker.run returns, until resumeWorker or reSchedule notifies.
	 */
	public synchronized void pauseWorker() {
		if(!pause && worker.isRunning()){
			logger.info("Pause download.");
			pause = true;
			worker.pause();
		}
	}
	
	/**
	 * Clears the worker, then stops the loop. The notify wakes run from either wait, so it sees
	 * stopTimer and returns.
	 */
	public synchronized void reset(){
		worker.clear();
		this.stopTimer = true;
		pause = false;
		this.notifyAll();
	}

	/**
	 * Recomputes the window on the caller's thread and wakes run, whose rescheduled check makes it
	 * wait out the new delay. A malformed time throws before pause or rescheduled change.
	 */
	public synchronized void reSchedule(String startTimeStr, String endTimeStr) throws Exception {
		logger.debug("DailyTimerTask reschedule,startTimeStr="+startTimeStr+",endTimeStr="+endTimeStr);
		populateFirstTime(startTimeStr, endTimeStr);
		pause = false;
		rescheduled = true;
		this.notifyAll();
	}
	
	private void nextDay() {
		// After a pause or a run of more than a day the next window may have passed as well: it
		// moves on to the first window not yet over, and a window already begun starts at once.
		long current = System.currentTimeMillis();
		do {
			startTimeInMS = startTimeInMS+daily;
			endTimeInMS = endTimeInMS + daily;
		} while (endTimeInMS < current);
		delay = Math.max(startTimeInMS - current, 0);
	}
	
	private Date parseTimeStr(String timeStr) throws Exception{
		// today's date at the given hour and minute
		Calendar calendar = Calendar.getInstance();
		Calendar timeCal =  Calendar.getInstance();
		Date t = sdf.parse(timeStr);
		timeCal.setTime(t);
		calendar.set(Calendar.HOUR_OF_DAY, timeCal.get(Calendar.HOUR_OF_DAY));
		calendar.set(Calendar.MINUTE, timeCal.get(Calendar.MINUTE));
		calendar.set(Calendar.SECOND, 0);
		return calendar.getTime();
	}

	
	private void populateFirstTime(String startTimeStr, String endTimeStr) throws Exception {
		// a malformed time string throws
		needUseTimer = true;
		if(startTimeStr == null || endTimeStr==null){
			needUseTimer = false;
			endTimeInMS = 0;
			startTimeInMS = 0;
		}else {
			delay=0;
			long current = System.currentTimeMillis();
			Date startTime = parseTimeStr(startTimeStr);
			boolean crossDay = false;
			// Zero-padded "HH:mm" strings compare in time order, so an end earlier than the start,
			// such as "22:00" to "06:00", marks a window that runs past midnight.
			if(endTimeStr.compareTo(startTimeStr) < 0){
				crossDay = true;
			}
			
			Date endTime = parseTimeStr(endTimeStr);
			this.endTimeInMS = endTime.getTime();
			this.startTimeInMS = startTime.getTime();
			// Example with window 22:00 to 06:00: at 12:00 the first branch waits until 22:00 and
			// moves the end to tomorrow; at 23:00 the second branch starts now and moves the end
			// to tomorrow; at 03:00 it starts now and moves the start to yesterday. With 01:00 to
			// 05:00 at 12:00, the last branch shifts both to tomorrow.
			if((!crossDay && current < startTimeInMS) ||(crossDay && current <startTimeInMS 
					&& current > endTimeInMS)){
				delay = startTime.getTime() - current;
				if(crossDay && current > endTimeInMS){
					// the end time is on the next day
					this.endTimeInMS = this.endTimeInMS + daily;
				}
			} else if((!crossDay && current >startTimeInMS && current <endTimeInMS) || (crossDay && 
					(current > startTimeInMS || current < endTimeInMS))){
				// the first starting time is now, match the start and end time
				delay = 0;
				if(crossDay && current < endTimeInMS){
					// the start time was yesterday
					this.startTimeInMS = this.startTimeInMS - daily;
				}else if(crossDay && current > startTimeInMS){
					// the end time is on the next day
					this.endTimeInMS = this.endTimeInMS + daily;
				}
			}else {
				// the first starting time is tomorrow, match the start and end time
				startTimeInMS = startTimeInMS + daily;
				endTimeInMS = endTimeInMS + daily;
				delay = (startTimeInMS) - current;
			}
		}
	}

	
	/**
	 * True when now falls before the start or after the end of the current window; run uses this
	 * to decide when to move the window to the next day.
	 */
	public boolean isEndTime(){
		if(needUseTimer){
			if(System.currentTimeMillis() > endTimeInMS || startTimeInMS > System.currentTimeMillis()){
				return true;
			}
		}
		return false;
	}
	
	public void run(){
		try{
			while(!stopTimer){
				// wait(0) would block until notified, so a zero delay means run the worker at
				// once.
				if(needUseTimer && delay != 0){
					synchronized(this){
						logger.debug("Timer is going to wait in "+delay+" ms");
						this.wait(delay);
						// reSchedule has recomputed delay, so loop again to wait for the new start
						// instead of running the worker.
						if(rescheduled){
							logger.debug("wake up for just rescheduled");
							rescheduled = false;
							continue;
						}
					}
				}
				if(stopTimer){
					// the wait may just be notified by stop operation 
					// need to quit
					return ;
				}
				delay = 0;
				// go working now
				logger.debug("worker is working now");
				// Blocks until the worker stops on its own or is paused; a false return ends the
				// thread.
				boolean continued = worker.run();
				logger.debug("worker is quit ,and pause is "+pause+" and worker continued="+continued);
				if(!continued){
					logger.debug("quit from timer task");
					return ;
				}
				synchronized(this){
					if(pause){
						logger.debug("pause now");
						// this is suspend by the end_time Or configuration requirements Not met.
						this.wait();
						pause = false;
						logger.debug("wake up now");
					}
					// A reSchedule while the worker ran or while paused has set the new window and
					// delay, so loop again to wait for its start instead of moving it a day ahead.
					if(rescheduled){
						logger.debug("wake up for rescheduled");
						rescheduled = false;
						continue;
					}
				}
				if(isEndTime()){
					// move the task to next day
					nextDay();
					logger.debug("reach the end time, next start time is "+new Date(startTimeInMS)+" and next end time is " +new Date(endTimeInMS));
				}
			}
			stopped = true;
			logger.debug("Timer is quit clearly now");
			return;
		}catch(Exception ex){
			ex.printStackTrace();
			stopped = true;
		}
	}
}
