/*
 * The capture job: LogcatService, started with the app, reads the app's log lines through the
 * logcat command into enabler.log in SaveLogHelper's folder; past the size limit the server sets
 * (Logcat.MaxFileSize, in MB) the file rolls over to enabler.log.bak, which is zipped to enabler.zip.
 */
package com.veltatia.android.logcat;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talneria.logcat.data.LogcatConstant;
import com.talneria.logcat.helper.SaveLogHelper;
import com.veltatia.android.AndroidHost;
import com.veltatia.android.customproperties.CustomPropertiesConstant;
import com.veltatia.android.customproperties.CustomPropertiesHandler;
import com.veltatia.android.utils.Logger;
import com.veltatia.android.utils.Property;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogCaptureTest {

    private static void serverSets(String key, String value) throws Exception {
        CustomPropertiesHandler.getInstance().saveCustomProperties(Collections.singletonList(new Property(key, value)));
    }

    @After
    public void dropTheLimit() throws Exception {
        serverSets(LogcatConstant.LOGCAT_ROLLOVER_MAX_FILE_SIZE, CustomPropertiesConstant.DELETE_FLAG);
    }

    @Test
    public void theAppsLinesReachEnablerLogWhichRollsOverAndIsZippedPastTheSizeLimit() throws Exception {
        serverSets(LogcatConstant.LOGCAT_ROLLOVER_MAX_FILE_SIZE, "1");
        AndroidHost host = new AndroidHost();
        host.launch();
        Logger logger = Logger.getLogger(LogCaptureTest.class);
        char[] text = new char[1000];
        Arrays.fill(text, 'x');
        for (int i = 0; i < 1500; i++) {
            logger.info("line " + i + " " + new String(text));
        }
        File log = new File(SaveLogHelper.getLogFileAbsolutePath(LogcatConstant.DEFAULT_FILE_NAME));
        File bak = new File(log.getPath() + ".bak");
        File zip = new File(SaveLogHelper.getLogFileAbsolutePath("enabler.zip"));
        for (int i = 0; i < 300 && !(zip.isFile() && !bak.exists() && read(log).contains("line 1400 ")); i++) {
            host.run(100);
        }

        assertTrue(zip.isFile());
        assertFalse(bak.exists());
        String zipped;
        try (ZipFile archive = new ZipFile(zip)) {
            zipped = new String(archive.getInputStream(archive.getEntry("enabler.log.bak")).readAllBytes());
        }
        assertTrue(zipped.contains("I/AvalancheApplication("));
        assertTrue(zipped.matches("(?s).*\\d\\d-\\d\\d [0-9:.]{12} I/LogCaptureTest\\( *\\d+\\): line 0 x.*"));
        String live = read(log);
        assertTrue(live.contains("I/LogCaptureTest") && live.contains("line 1400 "));
        assertFalse(live.contains("line 0 "));
        assertTrue(log.length() < LogcatConstant.ONE_MB);
    }

    private static String read(File file) throws Exception {
        return file.isFile() ? new String(Files.readAllBytes(file.toPath())) : "";
    }
}
