/*
 * Copies the device's "main" logcat buffer into rolling log files while logging is enabled.
 * onCreate starts a logcat process, wraps its output in mReader and builds a RollingFileAppender
 * from the SaveLogHelper settings. onStartCommand then starts the LogcatWorker thread. The worker
 * collects lines into batches of 50 and commits each batch through the appender. When a read fails
 * it replaces the logcat process. When logging is switched off or the stream ends, it stops the
 * service. onDestroy interrupts the worker and destroys the process, and both the worker and the
 * service share mReader and mLogcatProcess.
 */
package com.veltatia.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.talneria.logcat.data.RollingFileAppender;
import com.talneria.logcat.data.RollingPolicy;
import com.talneria.logcat.helper.LogcatHelper;
import com.talneria.logcat.helper.RuntimeHelper;
import com.talneria.logcat.helper.SaveLogHelper;
import com.talneria.logcat.helper.VersionHelper;
import com.veltatia.android.utils.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class LogcatService extends Service {

    private static Logger mLogger = Logger.getLogger(LogcatService.class);

    private Process mLogcatProcess;
    private BufferedReader mReader;

    private RollingFileAppender mRollingFileAppender;
    private LogcatWorker mLogcatWorker;
    /**
     * Read once when the service object is built, then reread by the worker after every 50-line
     * batch. When it is false the read loop ends and the service stops itself.
     */
    private boolean mLogging = SaveLogHelper.isLogcatEnabled();

    @Override
    public void onCreate() {
        super.onCreate();

        mLogcatWorker = new LogcatWorker();
        prepareReader();
        prepareWriter();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // isAlive is false both for a worker that was never started and for one that has ended.
        // Only the ended one needs replacing.
        if (!mLogcatWorker.isAlive()) {
            // a thread runs once: a worker that has ended is replaced by a new one
            if (mLogcatWorker.getState() == Thread.State.TERMINATED) {
                mLogcatWorker = new LogcatWorker();
            }
            mLogcatWorker.start();
            mLogger.debug("Logcat service worker thread started");
        }

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // An interrupt alone does not wake a thread blocked in BufferedReader.readLine. Destroying
        // the logcat process ends the stream that the worker is reading.
        mLogcatWorker.interrupt();
        killQuietly();
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return null;
    }

    private class LogcatWorker extends Thread {

        LogcatWorker() {
            super("Logcat Worker Thread");
        }

        @Override
        public void run() {
            mLogger.debug(String.format("Starting up %s now ", LogcatService.class.getSimpleName()));
            final int bufferSize = 50;

            if (mReader!=null){
                int logCount = 0;
                StringBuilder sb = new StringBuilder();
                String line;

                // mLogging is rechecked only here and after a full batch, so disabling logging
                // takes effect at the next batch boundary.
                while (mLogging && !isInterrupted()) {
                    try {
                        if ((line = mReader.readLine())!= null){
                            if (isInterrupted()) {
                                mLogger.debug("Logcat worker is interrupted");
                                return;
                            }
                            sb.append(line).append("\n");
                            logCount ++;

                            // Example: on the 50th line the enable flag, maximum file size and
                            // time interval are reread. The 50 newline-joined lines are committed
                            // as one write, and the buffer and count restart at 0.
                            if(logCount == bufferSize){
                                mLogging = SaveLogHelper.isLogcatEnabled();
                                mRollingFileAppender.getRollingPolicy().setMaxFileSize(SaveLogHelper.getLogcatRollingMaxFileSize());
                                mRollingFileAppender.getRollingPolicy().setTimeInterval(SaveLogHelper.getLogcatRollingTimeInterval());
                                mRollingFileAppender.commitLogToFile(sb.toString());
                                sb.delete(0, sb.length());
                                logCount = 0;
                            }
                        } else {
                            // the logcat process has ended: no more lines will come
                            break;
                        }
                    } catch (Exception e) {
                        mLogger.error(e);
                        // The failed process is destroyed and a new one is opened. The loop then
                        // reads from the new mReader, because the field is read again on every
                        // pass.
                        killQuietly();
                        // onDestroy interrupted the worker and killed logcat: start no new one
                        if (!isInterrupted()) {
                            prepareReader();
                        }
                    }
                    
                }

                mLogger.debug("The Logcat worker is ended.");
                // Reached when logging is disabled or logcat's output ends. The service stops, and
                // its onDestroy interrupts this worker and kills the process.
                stopSelf();
            }else{
                // Happens when prepareReader failed in onCreate. The worker returns without
                // stopping the service.
                mLogger.debug("couldn't get the log reader.");
            }


        }

    }

    private void prepareReader(){
        mLogger.debug("Prepare reader.");
        try{
            //read the "main" log buffer
            mLogcatProcess = LogcatHelper.getLogcatProcess("main");
            // Reads the process's standard output through an 8 KiB (8192-character) buffer. On
            // failure the exception is logged and mReader keeps its previous value.
            mReader = new BufferedReader(new InputStreamReader(mLogcatProcess.getInputStream()), 1024 * 8);
        }catch (Exception ex){
            mLogger.error(ex);
        }
    }

    private void prepareWriter(){
        mLogger.debug("Prepare writer.");
        // The policy starts with the same size and interval settings that the worker refreshes
        // before each commit.
        mRollingFileAppender = new RollingFileAppender();
        RollingPolicy rollingPolicy = new RollingPolicy();
        rollingPolicy.setMaxFileSize(SaveLogHelper.getLogcatRollingMaxFileSize());
        rollingPolicy.setTimeInterval(SaveLogHelper.getLogcatRollingTimeInterval());
        mRollingFileAppender.setRollingPolicy(rollingPolicy);
    }

    private void killQuietly() {
        if (mLogcatProcess != null) {
            RuntimeHelper.destroy(mLogcatProcess);
            mLogger.debug("killed 1 logcat process");
        }

        // Below Jelly Bean the reader is also closed explicitly after the process is destroyed.
        if (VersionHelper.getVersionSdkIntCompat() < Build.VERSION_CODES.JELLY_BEAN) {

            if (mReader != null) {
                try {
                    mReader.close();
                } catch (IOException e) {
                    mLogger.error("unexpected exception", e);
                    mReader = null;
                }
            }

            //no need to clean out the logcat command because it's destroyed already
        }


    }

}
