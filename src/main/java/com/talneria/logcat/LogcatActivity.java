/*
 * The Log tab's screen: shows the end of the captured log, the file that LogcatService writes
 * through RollingFileAppender, newest lines at the bottom. The log is read again each time the
 * screen comes back and when the person picks Refresh in the options menu, which TabManager
 * builds and forwards to this activity while the Log tab is showing.
 */
package com.talneria.logcat;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talneria.logcat.data.LogcatConstant;
import com.talneria.logcat.helper.SaveLogHelper;
import com.veltatia.android.R;
import com.veltatia.android.utils.Logger;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class LogcatActivity extends Activity {

    private static Logger logger = Logger.getLogger(LogcatActivity.class);

    private static final int MENU_REFRESH = Menu.FIRST;

    /**
     * Only the last 64 KiB of the file are shown, since the file may grow to the rollover size.
     */
    private static final int TAIL_BYTES = 64 * 1024;

    private ArrayAdapter<String> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FrameLayout frame = new FrameLayout(this);
        ListView list = new ListView(this);
        list.setStackFromBottom(true);
        TextView empty = new TextView(this);
        empty.setText(R.string.logcat_empty);
        frame.addView(list);
        frame.addView(empty);
        list.setEmptyView(empty);

        mAdapter = new ArrayAdapter<String>(this, R.layout.logcat_list_item);
        list.setAdapter(mAdapter);
        setContentView(frame);
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadLog();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_REFRESH, Menu.NONE, R.string.logcat_refresh);
        return true;
    }

    /**
     * Does not call super: inside the tab host, Activity's version asks the parent, and
     * TabManager's own onPrepareOptionsMenu calls back here.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Does not call super for the same reason: the parent forwards the item back here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_REFRESH) {
            loadLog();
            return true;
        }
        return false;
    }

    private void loadLog() {
        mAdapter.clear();
        mAdapter.addAll(readLogTail());
    }

    /**
     * The lines of the end of the log file; the first, cut line is dropped when the file is longer
     * than what is read. A missing or empty file (as after a rollover) gives no lines.
     */
    private List<String> readLogTail() {
        List<String> lines = new ArrayList<String>();
        File logFile = new File(SaveLogHelper.getLogFileAbsolutePath(LogcatConstant.DEFAULT_FILE_NAME));
        if (!logFile.isFile() || logFile.length() == 0) {
            return lines;
        }
        RandomAccessFile file = null;
        try {
            file = new RandomAccessFile(logFile, "r");
            long start = Math.max(0, file.length() - TAIL_BYTES);
            byte[] tail = new byte[(int) (file.length() - start)];
            file.seek(start);
            file.readFully(tail);
            String[] split = new String(tail, StandardCharsets.UTF_8).split("\n");
            for (int i = start > 0 ? 1 : 0; i < split.length; i++) {
                lines.add(split[i]);
            }
        } catch (IOException e) {
            logger.error(String.format("Read log file %s failed.", logFile), e);
        } finally {
            if (file != null) {
                try {
                    file.close();
                } catch (IOException e) {
                }
            }
        }
        return lines;
    }
}
