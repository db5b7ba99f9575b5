/*
 * Commands by text message: the SMS-received broadcast with a real PDU reaches SMSReceiver, and a
 * message with the device's own UUID runs its processor; one with another UUID changes nothing.
 * The first message leaves the sensitive-data policy file (policy.xml) in the app's directory.
 */
package com.veltatia.android.smsintercept.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmsCommandTest {

    private static final String UUID = "9f1c2d3e-4b5a-4c6d-8e7f-0a1b2c3d4e5f";

    @Test
    public void aLockMessageLocksTheDeviceOnlyWithItsOwnUuid() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AndroidHost host = new AndroidHost();
        host.startDevice();
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setActiveAdmin(new ComponentName(app, DeviceAdmin.class));
        // what registration leaves behind
        APIFactory.getPropertyStoreApi().setItem("UUID", UUID);
        APIFactory.getPropertyStoreApi().setItem("Registered", "1");
        app.startService(new Intent(app, SMSInterceptService.class));
        host.run(500);
        KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);

        host.broadcast(smsReceived("WAVELINKSMS:0a1b2c3d-0000-4000-8000-000000000000:WAM:LOCK"));
        host.run(500);
        assertFalse(keyguard.isKeyguardLocked());
        // the first message leaves the sensitive-data policy file that the encrypt and decrypt commands read
        assertEquals("Policy", DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File(app.getFilesDir(), "policy.xml")).getDocumentElement().getNodeName());

        host.broadcast(smsReceived("WAVELINKSMS:" + UUID + ":WAM:LOCK"));
        host.run(500);
        assertTrue(keyguard.isKeyguardLocked());
    }

    /** The broadcast of one received text, as the radio delivers it: a GSM SMS-DELIVER PDU in UCS-2. */
    private static Intent smsReceived(String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        byte[] sender = {0x07, (byte) 0x81, 0x55, 0x15, 0x32, (byte) 0xF4}; // 5551234
        byte[] timestamp = {0x62, 0x21, (byte) 0x91, 0x01, 0x00, 0x00, 0x00};
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(0x00); // no service centre address
        pdu.write(0x04); // SMS-DELIVER
        pdu.write(sender, 0, sender.length);
        pdu.write(0x00); // protocol identifier
        pdu.write(0x08); // UCS-2
        pdu.write(timestamp, 0, timestamp.length);
        pdu.write(body.length);
        pdu.write(body, 0, body.length);
        return new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[] {pdu.toByteArray()});
    }
}
