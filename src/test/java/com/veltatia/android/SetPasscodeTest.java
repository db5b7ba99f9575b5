/*
 * The set-passcode screen: opened from the intent its manifest entry gives it (the action the
 * restriction thread sends), it shows its message and opens the system's set-passcode screen.
 * The system's part, a Settings app that answers SET_NEW_PASSWORD, is played through Robolectric's
 * package manager.
 */
package com.veltatia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SetPasscodeTest {

    @Test
    public void theScreenShowsItsMessageAndOpensTheSystemsSetPasscodeScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName settings = new ComponentName("com.android.settings", "com.android.settings.ChooseLockGeneric");
        AndroidHost.installActivity(settings, DevicePolicyManager.ACTION_SET_NEW_PASSWORD, Intent.CATEGORY_DEFAULT);
        AndroidHost host = new AndroidHost();
        host.launch();

        app.startActivity(new Intent("android.intent.action.SETPASSCODE").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.pump();

        assertEquals("Your administrator requires a passcode. Please set one.", ShadowToast.getTextOfLatestToast());
        Intent opened = host.systemScreens().get(host.systemScreens().size() - 1);
        assertEquals(DevicePolicyManager.ACTION_SET_NEW_PASSWORD, opened.getAction());
        assertFalse(host.front() instanceof PolicyEnforcementSetPasscode);
    }
}
