/*
 * "File" policies from a sync: a file from the stand-in is stored in the policy's path and
 * recorded as File.<prefix><name> in the device report, a delete-type policy deletes its path, and
 * once the server drops the policies the record is removed.
 */
package com.veltatia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.veltatia.android.api.APIFactory;
import com.veltatia.android.utils.StringUtility;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ManagementServer;
import standin.SoapCall;

@RunWith(RobolectricTestRunner.class)
public class FilePolicyTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void theFileIsStoredAndReportedAndTheDeletePolicyDeletes() throws Exception {
        String path = folder.getRoot() + "/device/config";
        File old = folder.newFile("old.txt");
        PolicyServer.file(folder, "dock.cfg", "dock=4\n");
        ManagementServer server = PolicyServer.start(folder,
                PolicyServer.policy(7, "File", "policy.file.name", "dock.cfg", "policy.file.path", path,
                        "policy.file.upload.time", "2024-05-02 10:00:00", "policy.file.download.link", "http://127.0.0.1:8888/files/dock.cfg"),
                PolicyServer.policy(8, "File", "policy.file.type", "delete", "policy.file.delete.path", old.getPath()));
        try {
            AndroidHost host = RegistrationTest.register("demo", "demo123");
            assertTrue(host.waitFor("sync_status: Sync complete", 15000));
            assertEquals("dock=4\n", new String(Files.readAllBytes(new File(path, "dock.cfg").toPath()), StandardCharsets.UTF_8));
            // a download link keeps its query when its path is encoded
            assertEquals("http://127.0.0.1:8888/files/dock%20a.cfg?rev=2", StringUtility.encodeUrl("http://127.0.0.1:8888/files/dock a.cfg?rev=2"));
            assertFalse(old.exists());
            host.press("btn_sync");
            host.run(500);
            assertTrue(host.waitFor("sync_status: Sync complete", 15000));
            String key = "File.CUSTOM_" + path.replace('/', '_') + "_dock.cfg";
            List<SoapCall> reports = server.getCalls("setInformation");
            assertTrue(reports.get(reports.size() - 1).getArg("args1").contains(key + "=2024-05-02 10:00:00;"));

            Files.write(folder.getRoot().toPath().resolve("policies.json"), "[]".getBytes(StandardCharsets.UTF_8));
            host.press("btn_sync");
            host.run(500);
            assertTrue(host.waitFor("sync_status: Sync complete", 15000));
            assertNull(APIFactory.getPropertyStoreApi().getItem(key));
        } finally {
            server.stop();
        }
    }
}
