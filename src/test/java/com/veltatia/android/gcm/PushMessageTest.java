/*
 * A command by push message: the push service's RECEIVE intent with the payload LOCK reaches the
 * app's listener service, which runs the lock processor.
 */
package com.veltatia.android.gcm;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.veltatia.android.AndroidHost;
import com.veltatia.android.DeviceAdmin;
import com.veltatia.android.api.APIFactory;
import com.veltatia.android.smsintercept.android.SMSInterceptService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

    @Test
    public void aLockPayloadLocksTheDevice() {
        Context app = RuntimeEnvironment.getApplication();
        AndroidHost host = new AndroidHost();
        host.startDevice();
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setActiveAdmin(new ComponentName(app, DeviceAdmin.class));
        APIFactory.getPropertyStoreApi().setItem("UUID", "9f1c2d3e-4b5a-4c6d-8e7f-0a1b2c3d4e5f");
        APIFactory.getPropertyStoreApi().setItem("Registered", "1");
        app.startService(new Intent(app, SMSInterceptService.class));
        host.run(500);

        // as the push service delivers a message to the app
        app.startService(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("from", "4242").putExtra("payload", "LOCK"));
        host.run(1500);

        assertTrue(((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked());
    }
}
