/*
 * The blocked-app screen: opened as the restriction thread opens it for a blocked web browser, it
 * tells which restriction blocked the app and sends the person home; the home screen of the
 * manifest (MockHome) ends at once, as written.
 */
package com.veltatia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppBlockedTest {

    @Test
    public void theScreenNamesTheRestrictionAndGoesHome() {
        Application app = RuntimeEnvironment.getApplication();
        AndroidHost host = new AndroidHost();
        host.launch();

        Intent blocked = new Intent(app, PolicyEnforcementAppBlocked.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        blocked.putExtra("WEB", app.getString(R.string.restrict_application_web_toast));
        app.startActivity(blocked);
        host.pump();

        assertEquals("The web browser is blocked on this device.", ShadowToast.getTextOfLatestToast());
        // the home intent went to the manifest's MockHome, which ended at once, as did this screen
        assertTrue(String.valueOf(host.front()), host.front() instanceof TabManager);
        for (Intent screen : host.systemScreens()) {
            assertFalse(screen.toString(), screen.hasCategory(Intent.CATEGORY_HOME));
        }
    }
}
