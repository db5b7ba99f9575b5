/*
 * The usage tracker on a registered device with a carrier-plan policy: started at boot, it counts the
 * mobile data, the call minutes and the sent text messages of each query period against the plan
 * and stores them; the plan, with its reset day, is stored for the next start.
 */
package com.veltatia.android.background;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.CallLog;

import com.veltatia.android.AndroidHost;
import com.veltatia.android.api.APIFactory;
import com.veltatia.android.beans.ResourceUsageBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTrafficStats;

@RunWith(RobolectricTestRunner.class)
public class UsageTrackerTest {

    @Test
    public void theTrackerCountsDataCallsAndSentTextsOfAPeriodAgainstThePlan() {
        AndroidHost host = new AndroidHost();
        host.startDevice();
        PhoneRecords.install();
        ShadowTrafficStats.setMobileTxBytes(1000);
        ShadowTrafficStats.setMobileRxBytes(5000);
        Devices.register();
        Devices.storePolicy("Wireless Carrier Plan", "policy.carrier.plan.data.max", "5000000000",
                "policy.carrier.plan.query.period", "1", "policy.carrier.plan.reset.day", "15");

        host.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        host.run(1000);
        ShadowTrafficStats.setMobileTxBytes(1800);
        ShadowTrafficStats.setMobileRxBytes(9000);
        ContentValues call = new ContentValues();
        call.put(CallLog.Calls.NUMBER, "+4930123456");
        call.put(CallLog.Calls.TYPE, CallLog.Calls.OUTGOING_TYPE);
        call.put(CallLog.Calls.DURATION, 150);
        call.put(CallLog.Calls.DATE, System.currentTimeMillis());
        RuntimeEnvironment.getApplication().getContentResolver().insert(CallLog.Calls.CONTENT_URI, call);
        ContentValues text = new ContentValues();
        text.put("address", "+4930123456");
        text.put("body", "See you at noon");
        text.put("type", 2);
        text.put("date", System.currentTimeMillis());
        RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse("content://sms/sent"), text);
        host.run(61000);

        ResourceUsageBean usage = APIFactory.getResourceUsageTrackerStoreAPI().getResourceUsage();
        assertEquals(800, usage.getDataBytesSent());
        assertEquals(4000, usage.getDataBytesReceived());
        assertEquals(2, usage.getVoiceMinutesOutgoing());
        assertEquals(15, usage.getTextCharactersSent());
    }
}
