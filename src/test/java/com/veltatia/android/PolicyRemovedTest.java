/*
 * A web shortcut ("Content Link") from a sync asks the launcher to install a shortcut with the
 * policy's label and URL; when the server no longer sends the policy, it is removed from the store
 * and un-enforced: the launcher is asked to uninstall the shortcut, also one whose policy has no
 * label. A stored policy without an immutable id is removed too when an enterprise app's policy
 * takes its place.
 */
package com.veltatia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.veltatia.android.api.APIFactory;
import com.veltatia.android.policy.IPolicy;
import com.veltatia.android.policy.impl.Policy;
import com.veltatia.android.policyenforcement.api.impl.SoftwarePolicyEnforcement;
import com.veltatia.android.utils.Property;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ManagementServer;

@RunWith(RobolectricTestRunner.class)
public class PolicyRemovedTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aPolicyDroppedByTheServerIsRemovedAndUnenforced() throws Exception {
        Path data = folder.getRoot().toPath();
        for (String name : new String[] {"enrollments.properties", "server.properties", "eula.txt", "server.p12"}) {
            Files.copy(Paths.get("stubs/standin-data", name), data.resolve(name));
        }
        Files.write(data.resolve("policies.json"), ("[" + PolicyServer.policy(5, "Content Link", "policy.webclip.url", "wiki.example")
                + ",{\"id\":7,\"name\":\"Intranet\",\"description\":\"Content Link\","
                + "\"revision\":1,\"immutableId\":\"link-7\",\"properties\":["
                + "{\"name\":\"policy.webclip.url\",\"value\":\"intranet.example\"},"
                + "{\"name\":\"policy.webclip.label\",\"value\":\"Intranet\"}]}]").getBytes(StandardCharsets.UTF_8));
        ManagementServer server = new ManagementServer(data).start();
        try {
            AndroidHost host = RegistrationTest.register("demo", "demo123");
            assertTrue(host.waitFor("sync_status: Sync complete", 15000));
            assertEquals(2, APIFactory.getPolicyApi().getAllPolicies().size());
            Intent installed = lastLauncherBroadcast();
            assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", installed.getAction());
            assertEquals("Intranet", installed.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
            assertEquals("http://intranet.example",
                    ((Intent) installed.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).getDataString());

            Files.write(data.resolve("policies.json"), "[]".getBytes(StandardCharsets.UTF_8));
            host.press("btn_sync");
            host.run(500);
            assertTrue(host.waitFor("sync_status: Sync complete", 15000));

            assertEquals(0, APIFactory.getPolicyApi().getAllPolicies().size());
            Intent last = lastLauncherBroadcast();
            assertEquals("com.android.launcher.action.UNINSTALL_SHORTCUT", last.getAction());
            assertEquals("Intranet", last.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
            boolean wikiRemoved = false;
            for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
                wikiRemoved |= "com.android.launcher.action.UNINSTALL_SHORTCUT".equals(intent.getAction())
                        && "http://wiki.example".equals(((Intent) intent.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).getDataString());
            }
            assertTrue(wikiRemoved);

            // a link stored without an immutable id goes too when an enterprise app's policy comes instead
            APIFactory.getPolicyApi().updatePolicy(new ArrayList<>(Arrays.asList(
                    new Policy(8, "Old link", 1, "Content Link", new ArrayList<>(), null))));
            APIFactory.getPolicyApi().updatePolicy(new ArrayList<>(Arrays.asList(new Policy(9, "Scanner", 1, "Software",
                    new ArrayList<>(Arrays.asList(new Property(SoftwarePolicyEnforcement.PAYLOAD_APP_TYPE, "manifestUrl"),
                            new Property(SoftwarePolicyEnforcement.PACKAGE_ID, "com.example.scanner"),
                            new Property(SoftwarePolicyEnforcement.PACKAGE_VERSION, "1.0"),
                            new Property(SoftwarePolicyEnforcement.URL, "http://127.0.0.1:8888/files/scanner.apk"))), "sw-9"))));
            List<IPolicy> policies = APIFactory.getPolicyApi().getAllPolicies();
            assertEquals(1, policies.size());
            assertEquals("sw-9", policies.get(0).getImmutableId());
        } finally {
            server.stop();
        }
    }

    private static Intent lastLauncherBroadcast() {
        Intent last = null;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (intent.getAction().startsWith("com.android.launcher.action.")) {
                last = intent;
            }
        }
        return last;
    }
}
