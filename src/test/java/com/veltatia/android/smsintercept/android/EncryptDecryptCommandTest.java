/*
 * The encrypt and decrypt commands: the files below the Client Behavior policy's secure directory
 * are encrypted with the DES key made from the device UUID, then decrypted back to the same bytes.
 */
package com.veltatia.android.smsintercept.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.veltatia.android.api.APIFactory;
import com.veltatia.android.policy.IPolicy;
import com.veltatia.android.policy.impl.Policy;
import com.veltatia.android.utils.Property;
import com.veltatia.android.utils.StringHelper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Semaphore;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EncryptDecryptCommandTest {

    @Test
    public void decryptingTheEncryptedFilesGivesBackTheSameBytes() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        APIFactory.initStore(context);
        APIFactory.setApplicationContext(context);
        APIFactory.getPolicyApi().initialize(APIFactory.getPropertyStoreApi());
        APIFactory.getPropertyStoreApi().setItem("UUID", "7c1e4b2a-90d3-4f6e-b5a8-2d9c0e1f3a47");

        // The sensitive-data policy file the threads read, in the app directory SMSReceiver sets
        SMSInterceptService.setApplicationDirectory(context.getFilesDir().getAbsolutePath());
        Files.write(new File(context.getFilesDir(), "policy.xml").toPath(),
                "<Policy />".getBytes(StandardCharsets.UTF_8));

        File secureDir = new File(context.getFilesDir(), "secure");
        secureDir.mkdirs();
        List<Property> properties = new ArrayList<Property>();
        properties.add(new Property("policy.client.secure.dir", secureDir.getAbsolutePath()));
        APIFactory.getPolicyApi().updatePolicy(new ArrayList<IPolicy>(Collections.singletonList(
                new Policy(5, "Client", 1, IPolicy.CLIENT_BEHAVIOR, properties, "cb-5"))));

        byte[] original = new byte[1001];
        new Random(7).nextBytes(original);
        File plain = new File(secureDir, "notes.txt");
        File encrypted = new File(secureDir, "notes.txt.encrypted");
        Files.write(plain.toPath(), original);

        // The command's key, made as SMSReceiver and the ANS thread make it
        byte[] keyBytes = StringHelper.byteSizeTo8(StringHelper.stringToBytes(APIFactory.getPhoneApi().getUUID()));
        SecretKey key = new SecretKeySpec(keyBytes, "DES");
        Semaphore sem = new Semaphore(1, true);

        runAndWait(new EncryptProcessorThread(key, sem));
        assertFalse(plain.exists());
        assertFalse(Arrays.equals(original, Files.readAllBytes(encrypted.toPath())));

        runAndWait(new DecryptProcessorThread(key, sem));
        assertFalse(encrypted.exists());
        assertArrayEquals(original, Files.readAllBytes(plain.toPath()));
        assertEquals(1, sem.availablePermits());
    }

    private static void runAndWait(Runnable command) throws InterruptedException {
        Thread thread = new Thread(command);
        thread.start();
        thread.join();
    }
}
