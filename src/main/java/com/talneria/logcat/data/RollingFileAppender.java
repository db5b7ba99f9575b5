/*
 * Appends text to a log file and rolls it over when a rolling policy says so. Each commit creates
 * the file if it is missing, recording its creation time in preferences, then writes the text and
 * closes the stream. The policy is then given that stored time and the new file length. On
 * rollover the file is renamed to a .bak and a fresh log file is created at once. The .bak is
 * zipped later on a single background thread that all instances share.
 */
package com.talneria.logcat.data;

import com.talneria.logcat.helper.PreferenceHelper;
import com.talneria.logcat.helper.SaveLogHelper;
import com.veltatia.android.api.APIFactory;
import com.veltatia.android.utils.Logger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RollingFileAppender {

    /* Execution log instance. */
    private static Logger logger = Logger.getLogger(RollingFileAppender.class);

    /**
     * Absolute path from SaveLogHelper; the .bak and .zip names are both derived from it.
     */
    private String fileName;
    private boolean fileAppend;
    private int bufferSize;
    private RollingPolicy rollingPolicy;

    public RollingPolicy getRollingPolicy() {
        return rollingPolicy;
    }

    public void setRollingPolicy(RollingPolicy rollingPolicy) {
        this.rollingPolicy = rollingPolicy;
    }

    /**
     * A single worker shared by every instance, so zip jobs run one at a time in the order they
     * were queued.
     */
    private final static ExecutorService executorService = Executors.newSingleThreadExecutor();

    {
        // The instance initializer runs before any constructor, so every appender starts with
        // enabler.log, append mode and a 4096-byte buffer.
        fileName = SaveLogHelper.getLogFileAbsolutePath(LogcatConstant.DEFAULT_FILE_NAME);
        fileAppend = LogcatConstant.DEFAULT_FILE_APPEND;
        bufferSize = LogcatConstant.DEFAULT_WRITER_BUFFER;
    }

    /**
     * Zips the .bak into a file named from fileName without its extension, e.g. /logs/enabler.log
     * gives /logs/enabler.zip. An existing zip is deleted first so it is replaced, and if that
     * delete fails nothing is zipped.
     */
    private void zipLogFile() {
        boolean opertionFlag = true;

        final File zipFile = new File(String.format("%s.zip", getFileNameNoEx(fileName)));
        if (zipFile.exists()) {
            opertionFlag = zipFile.delete();
        }
        if (opertionFlag) {
            ZipLog zipLog = new ZipLog();
            zipLog.setOriginalFiles(new String[]{getTemporaryFile().getAbsolutePath()});
            zipLog.setZipFile(zipFile.getAbsolutePath());
            // Because of the short-circuit &&, the .bak is deleted only when zip() reports
            // success.
            if (zipLog.zip() && getTemporaryFile().delete()) {
                logger.debug("Zip log success.");
            } else {
                logger.debug("Zip log failed.");
            }
        } else {
            logger.debug(String.format("Delete zip file %s failed.", zipFile));
        }

    }

    private File getTemporaryFile() {
        // The full file name plus .bak, e.g. enabler.log.bak.
        return new File(String.format("%s.bak", fileName));
    }

    private void rollOver(File logFile) {
        File tmpLogFile = moveToTemporaryFile(logFile);
        if (tmpLogFile != null) {

            // Zipping runs off the calling thread, so the caller goes straight on to recreate the
            // live log file.
            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    zipLogFile();
                }
            });

            // Recreating the file stores a new creation date, which restarts the time-based
            // rollover measure.
            if (initLogFile() != null) {
                logger.debug("Rolling log success.");
                return;
            }
        }
        logger.debug("Rolling log failed.");
    }

    /**
     * Returns null if a leftover .bak cannot be deleted or the rename fails; rollOver then skips
     * both zipping and recreation.
     */
    private File moveToTemporaryFile(File logFile) {
        boolean opertionFlag = true;
        final File tmpLogFile = getTemporaryFile();
        if (tmpLogFile.exists()) {
            opertionFlag = tmpLogFile.delete();
        }
        if (opertionFlag && logFile.renameTo(tmpLogFile)) {
            logger.debug(String.format("Generate temporary file %s success.", tmpLogFile));
        } else {
            logger.debug(String.format("Generate temporary file %s failed.", tmpLogFile));
            return null;
        }
        return tmpLogFile;
    }

    private String getFileNameNoEx(String filename) {
        if (filename != null && filename.length() > 0) {
            // Cuts at the last dot only, so "b.tar.log" becomes "b.tar"; a name with no dot is
            // returned unchanged.
            int dot = filename.lastIndexOf('.');
            if ((dot > -1) && (dot < (filename.length()))) {
                return filename.substring(0, dot);
            }
        }
        return filename;
    }

    /**
     * Returns null only when createNewFile throws; an existing file is returned untouched.
     */
    private File initLogFile() {
        File logFile = new File(fileName);
        if (!logFile.exists()) {
            try {
                logFile.createNewFile();
                // This stored time is what the rolling policy later receives, and it is written
                // only when the file is newly created.
                PreferenceHelper.setLogFileCreateDate(APIFactory.getApplicationContext(), logFile.lastModified());
                logger.debug(String.format("Generate new log file %s success.", logFile));
            } catch (IOException e) {
                logFile = null;
                logger.error(String.format("Create new log file %s failed.", fileName), e);
            }
        }
        return logFile;
    }

    /**
     * Opens a new stream on every call and writes strLine as given, with no line separator added.
     */
    public void commitLogToFile(String strLine) {

        File logFile = initLogFile();

        if (logFile != null) {
            PrintStream writer = null;

            try {
                writer = new PrintStream(new BufferedOutputStream(new FileOutputStream(logFile, fileAppend), bufferSize));

                writer.print(strLine);

                // Closing flushes the buffer, so logFile.length() below includes the text just
                // written.
                writer.close();

                // rollingPolicy is dereferenced unconditionally here, so it must be set before the
                // first commit.
                if (rollingPolicy.matches(
                        PreferenceHelper.getLogFileCreateDate(APIFactory.getApplicationContext()),
                        logFile.length())) {
                    logger.debug("The rolling condition is satisfied.");
                    rollOver(logFile);
                }
            } catch (IOException e) {
                // writer is still null when opening the file stream threw.
                if (writer != null) {
                    writer.close();
                }
                logger.error(String.format("Commit log to file %s failed.", fileName), e);
            }
        }


    }


    /**
     * Get the file name that is to be used for storage.
     *
     * @return file to be used for storing results.
     */
    public String getFileName() {
        return fileName;
    }


    /**
     * If true, keep existing log contents and append new logs to the end of the existing log
     * file.  If false, the existing log contents will be overwritten by the new logs.
     *
     * @return true if the existing log contents will be saved.  False if they will be overwritten.
     */
    public boolean getAppend() {
        return fileAppend;
    }


    /**
     * Set the flag that defines whether to preserve existing contents or not.
     *
     * @param flag a value of true preserves existing contents, false discards.
     */
    public void setAppend(boolean flag) {
        fileAppend = flag;
    }

    public void setBufferSize(int bufferSize) {
        // Passed to BufferedOutputStream, which rejects sizes of zero or less.
        this.bufferSize = bufferSize;
    }


    public int getBufferSize() {
        return bufferSize;
    }

    /**
     * The <b>File</b> option takes a string value which should be the name of the file to append to.
     */
    public void setFileName(String fileName) {
        // Resolved through SaveLogHelper like the default, so the .bak and .zip names follow the
        // new path.
        this.fileName = SaveLogHelper.getLogFileAbsolutePath(fileName);
    }

}
