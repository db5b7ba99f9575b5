/*
 * The server turns logging off and on through the custom property Logcat.Enabled, which
 * CustomPropertiesHandler saves: off stops the capture (LogcatService ends), on starts the service
 * again. A capture whose logcat ends stops itself and still takes a start command; one that is
 * stopped leaves no logcat running.
 */
package com.veltatia.android.logcat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.talneria.logcat.data.LogcatConstant;
import com.talneria.logcat.helper.SaveLogHelper;
import com.veltatia.android.AndroidHost;
import com.veltatia.android.customproperties.CustomPropertiesConstant;
import com.veltatia.android.customproperties.CustomPropertiesHandler;
import com.veltatia.android.service.LogcatService;
import com.veltatia.android.utils.Logger;
import com.veltatia.android.utils.Property;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class LoggingPropertyTest {

    private final Logger logger = Logger.getLogger(LoggingPropertyTest.class);

    private static void serverSets(String value) throws Exception {
        CustomPropertiesHandler.getInstance().saveCustomProperties(
                Collections.singletonList(new Property(LogcatConstant.LOGCAT_ENABLED, value)));
    }

    @After
    public void dropTheProperty() throws Exception {
        serverSets(CustomPropertiesConstant.DELETE_FLAG);
    }

    @Test
    public void loggingTurnedOffStopsTheCaptureAndTurnedOnStartsItAgain() throws Exception {
        AndroidHost host = new AndroidHost();
        host.launch();

        serverSets("false");
        // the service reads the property with each block of 50 lines it writes
        logLines("while on", 100);
        for (int i = 0; i < 100 && host.service(LogcatService.class) != null; i++) {
            host.run(100);
        }
        assertNull(host.service(LogcatService.class));
        logLines("while off", 100);
        host.run(1000);
        assertFalse(read().contains("while off"));

        serverSets("true");
        host.pump();
        assertNotNull(host.service(LogcatService.class));
        logLines("after on", 100);
        for (int i = 0; i < 100 && !read().contains("after on 49"); i++) {
            host.run(100);
        }
        assertTrue(read().contains("after on 49"));
    }

    @Test
    public void theCaptureEndsWithItsLogcatOrItsServiceAndAStartAfterThatIsTaken() throws Exception {
        new AndroidHost().startDevice();
        Set<ProcessHandle> running = logcats(); // of a capture that an earlier test in this JVM left running
        // its logcat ends: the capture stops itself, and a start command after that is taken
        ServiceController<LogcatService> capture = Robolectric.buildService(LogcatService.class).create().startCommand(0, 1);
        Thread.sleep(1000);
        for (ProcessHandle logcat : logcats()) {
            if (!running.contains(logcat)) {
                logcat.destroy();
            }
        }
        Thread.sleep(1000);
        assertTrue(shadowOf(capture.get()).isStoppedBySelf());
        capture.startCommand(0, 2).destroy();

        // the system stops the capture while it reads: no logcat is left running
        capture = Robolectric.buildService(LogcatService.class).create().startCommand(0, 1);
        Thread.sleep(1000);
        capture.destroy();
        Thread.sleep(1000);
        assertEquals(running, logcats());
    }

    private static Set<ProcessHandle> logcats() {
        Set<ProcessHandle> logcats = new HashSet<ProcessHandle>();
        for (ProcessHandle child : ProcessHandle.current().children().toArray(ProcessHandle[]::new)) {
            if (child.info().commandLine().orElse("").contains("logcat")) {
                logcats.add(child);
            }
        }
        return logcats;
    }

    private void logLines(String text, int count) {
        for (int i = 0; i < count; i++) {
            logger.info(text + " " + i);
        }
    }

    private String read() throws Exception {
        File log = new File(SaveLogHelper.getLogFileAbsolutePath(LogcatConstant.DEFAULT_FILE_NAME));
        return log.isFile() ? new String(Files.readAllBytes(log.toPath())) : "";
    }
}
