/*
 * The start job: the app started as the launcher starts it, through device-admin activation and the
 * permission requests, to the Settings tab; and the diagnostics toggle that shows the Log tab.
 */
package com.veltatia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TabHost;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void theLauncherOpensTheSettingsTabWithItsFieldsAndVersion() {
        AndroidHost host = new AndroidHost();
        host.launch();
        host.run(300);

        assertTrue(host.front() instanceof TabManager);
        List<String> texts = host.texts();
        assertTrue(texts.toString(), texts.contains("server_name_edt: "));
        assertTrue(texts.toString(), texts.contains("enrollment_id_edt: "));
        assertTrue(texts.toString(), texts.contains("password_edt: "));
        assertTrue(texts.toString(), texts.contains("version: Agent version 1.0 © Veltatia. All rights reserved."));
    }

    @Test
    public void theDiagnosticsToggleShowsAndHidesTheLogTab() {
        AndroidHost host = new AndroidHost();
        host.launch();
        host.run(300);
        View logTab = ((TabHost) host.view("tabhost")).getTabWidget().getChildTabViewAt(TabManager.LOG_TAB);
        assertEquals(View.GONE, logTab.getVisibility());

        host.press("btn_diagnostics");
        assertEquals(View.VISIBLE, logTab.getVisibility());

        host.press("btn_diagnostics");
        assertEquals(View.GONE, logTab.getVisibility());
    }
}
