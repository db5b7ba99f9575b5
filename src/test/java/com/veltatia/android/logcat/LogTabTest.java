/*
 * The Log tab: with diagnostics on, it shows the lines the app logged, as LogcatService captured
 * them through the logcat command, and its Refresh item (forwarded by TabManager) reads them again.
 */
package com.veltatia.android.logcat;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talneria.logcat.data.LogcatConstant;
import com.talneria.logcat.helper.SaveLogHelper;
import com.veltatia.android.AndroidHost;
import com.veltatia.android.utils.Logger;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogTabTest {

    @Test
    public void theLogTabShowsTheLinesTheAppLoggedOnRefresh() throws Exception {
        AndroidHost host = new AndroidHost();
        host.launch();
        host.press("btn_diagnostics");
        host.tab("Log");
        // LogcatService writes in blocks of 50 lines: line 50 is written once 49 more come
        Logger logger = Logger.getLogger(LogTabTest.class);
        for (int i = 0; i < 100; i++) {
            logger.info("line " + i);
        }
        File log = new File(SaveLogHelper.getLogFileAbsolutePath(LogcatConstant.DEFAULT_FILE_NAME));
        for (int i = 0; i < 100 && !read(log).contains("line 50\n"); i++) {
            host.run(100);
        }
        assertFalse(host.texts().toString().contains("I/LogTabTest"));

        host.menu("Refresh");

        String[] captured = read(log).split("\n");
        String texts = host.texts().toString();
        assertTrue(texts, texts.contains("TextView: " + captured[captured.length - 1] + ","));
        assertTrue(texts, texts.matches(".*TextView: \\d\\d-\\d\\d [0-9:.]{12} I/LogTabTest\\( *\\d+\\): line \\d+,.*"));
    }

    private static String read(File file) throws Exception {
        return file.isFile() ? new String(Files.readAllBytes(file.toPath())) : "";
    }
}
