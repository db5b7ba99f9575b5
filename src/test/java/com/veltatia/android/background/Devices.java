/*
 * A device registered with the stand-in management server (stubs/standin-data): what registration
 * leaves behind (RegistrationActivity), the server address stored and given to the transport, the
 * server's UUID and the registered mark; and the policies an earlier sync stored.
 */
package com.veltatia.android.background;

import com.veltatia.android.api.APIFactory;
import com.veltatia.android.policy.IPolicy;
import com.veltatia.android.policy.impl.Policy;
import com.veltatia.android.utils.Property;

import java.util.ArrayList;
import java.util.List;

final class Devices {

    static void register() {
        APIFactory.getTransportApi().init("127.0.0.1");
        APIFactory.getPropertyStoreApi().setItem("Regisration.Server.Address", "127.0.0.1");
        APIFactory.getPropertyStoreApi().setItem("UUID", "9f1c2d3e-4b5a-4c6d-8e7f-0a1b2c3d4e5f");
        APIFactory.getPropertyStoreApi().setItem("Registered", "1");
    }

    /** Stores one policy as a sync does (PolicyResult): its kind, then pairs of property name and value. */
    static void storePolicy(String description, String... properties) {
        List<Property> list = new ArrayList<>();
        for (int i = 0; i < properties.length; i += 2) {
            list.add(new Property(properties[i], properties[i + 1]));
        }
        List<IPolicy> policies = new ArrayList<>();
        policies.add(new Policy(50, description, 1, description, list, description + "-50"));
        APIFactory.getPolicyApi().updatePolicy(policies);
    }
}
