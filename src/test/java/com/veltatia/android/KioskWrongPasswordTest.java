/*
 * Kiosk mode from an "Application Restrictions" policy of a sync: the Settings tab asks for the
 * administrator password to leave it; a wrong one keeps the device in kiosk mode and asks again
 * with the wrong-password message.
 */
package com.veltatia.android;

import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;

import com.veltatia.android.service.PolicyEnforcementService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.ManagementServer;

@RunWith(RobolectricTestRunner.class)
public class KioskWrongPasswordTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aWrongPasswordKeepsKioskModeAndSaysSo() throws Exception {
        ManagementServer server = PolicyServer.start(folder, PolicyServer.policy(7, "Application Restrictions",
                "policy.app.kioskmode", "true", "policy.app.kioskpackagename", "com.example.kiosk",
                "policy.app.kioskmode.whitelist.count", "1", "policy.app.kioskmode.whitelist.0.package", "com.example.kiosk",
                "client.admin.password", "4711"));
        try {
            AndroidHost host = RegistrationTest.register("demo", "demo123");
            assertTrue(host.texts().toString(), host.waitFor("message: Enter the administrator password.", 15000));

            ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.password_edit)).setText("1234");
            host.answerDialog("positive");

            assertTrue(host.texts().toString(), host.texts().contains("message: Wrong password.\nEnter the administrator password."));
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            assertTrue(PolicyEnforcementService.getInstance().isKioskMode());
        } finally {
            server.stop();
        }
    }
}
