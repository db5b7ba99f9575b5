/*
 * The policy provider: another app reads the policies the agent stored (as the sync stores them)
 * through the PropertyStoreAPI provider of the manifest, on /policy and /policy_property.
 */
package com.veltatia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.veltatia.android.api.APIFactory;
import com.veltatia.android.policy.IPolicy;
import com.veltatia.android.policy.impl.Policy;
import com.veltatia.android.utils.Property;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PolicyProviderTest {

    private static final String AUTHORITY = "content://com.veltatia.android.providers.propertystore/";

    @Test
    public void theProviderAnswersQueriesOnPoliciesAndTheirProperties() {
        List<IPolicy> policies = new ArrayList<IPolicy>();
        policies.add(new Policy(7, "Office Wi-Fi", 3, "WPA/WPA2 Enterprise", new ArrayList<Property>(Arrays.asList(
                new Property("policy.wifi.ssid", "office"))), "wifi-7"));
        APIFactory.getPolicyApi().updatePolicy(policies);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

        Cursor policy = resolver.query(Uri.parse(AUTHORITY + "policy"), new String[] { "name", "description", "revision" },
                "policy_id=?", new String[] { "7" }, null);
        assertTrue(policy.moveToFirst());
        assertEquals("Office Wi-Fi", policy.getString(0));
        assertEquals("WPA/WPA2 Enterprise", policy.getString(1));
        assertEquals(3, policy.getInt(2));
        policy.close();

        Cursor properties = resolver.query(Uri.parse(AUTHORITY + "policy_property"), new String[] { "value" },
                "policy_id=? AND name=?", new String[] { "7", "policy.wifi.ssid" }, null);
        assertTrue(properties.moveToFirst());
        assertEquals("office", properties.getString(0));
        properties.close();
    }
}
