package com.veltatia.android.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.veltatia.android.policy.impl.Policy;
import com.veltatia.android.utils.Property;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class PolicyEqualsTest {

    private static Policy policy(String passcodeLength) {
        List<Property> properties = new ArrayList<Property>();
        properties.add(new Property("policy.passcode.length", passcodeLength));
        return new Policy(7, "Passcode", 2, IPolicy.PASSCODE, properties, "p-7");
    }

    @Test
    public void aChangedPropertyMakesThePolicyDiffer() {
        assertEquals(policy("4"), policy("4"));
        assertNotEquals(policy("4"), policy("6"));
    }

    @Test
    public void aPolicyWithoutPropertiesComparesToOthers() {
        assertNotEquals(new Policy(), policy("4"));
        assertEquals(new Policy(), new Policy());
    }
}
