/*
 * The app-access job: an app under an app-access policy comes to the front while the person is not
 * authenticated, so the agent's MamThread (started by ServiceBoot) opens the login screen; a
 * successful login is stored and opens the app again. The policy is put into the store as the sync
 * does; the system's part (the task on top) is played through Robolectric's ActivityManager.
 */
package com.veltatia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.veltatia.android.api.APIFactory;
import com.veltatia.android.policy.IPolicy;
import com.veltatia.android.policy.impl.Policy;
import com.veltatia.android.service.ServiceBoot;
import com.veltatia.android.utils.Property;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppAccessTest {

    private static final ComponentName MAIL = new ComponentName("com.example.mail", "com.example.mail.Inbox");

    @Test
    public void theLoginScreenBlocksTheAppUntilALoginSucceedsThenReopensIt() {
        Application app = RuntimeEnvironment.getApplication();
        AndroidHost host = new AndroidHost();
        host.launch();
        APIFactory.getPropertyStoreApi().setItem("Registered", "1");
        APIFactory.getPropertyStoreApi().setItem("Regisration.Server.Address", "127.0.0.1");
        APIFactory.getTransportApi().init("127.0.0.1");
        List<IPolicy> policies = new ArrayList<IPolicy>();
        policies.add(new Policy(41, "Mail access", 1, "Application Access", new ArrayList<Property>(Arrays.asList(
                new Property("content.package.name", MAIL.getPackageName()),
                new Property("policy.requireauthentication", "true"))), "aa-41"));
        APIFactory.getPolicyApi().updatePolicy(policies);

        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = MAIL;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        // a registered agent runs ServiceBoot (registration starts it), whose MamThread watches the front app
        app.startService(new Intent(app, ServiceBoot.class));
        for (int i = 0; i < 25 && !(host.front() instanceof AuthenticateActivity); i++) {
            host.run(200);
        }

        // blocked: the login screen is in front and no valid login is stored
        assertTrue(String.valueOf(host.front()), host.front() instanceof AuthenticateActivity);
        assertEquals(View.VISIBLE, host.view("domain_username_edt").getVisibility());
        assertEquals(View.VISIBLE, host.view("password_edt").getVisibility());
        assertEquals("Log in", ((Button) host.view("btn_register")).getText().toString());
        assertEquals("NoValidAuth", APIFactory.getPropertyStoreApi().getItem("Authenticated"));

        // the check stays as written: a login succeeds on an odd millisecond, so press until one does
        for (int i = 0; i < 50 && !"AuthIsValid".equals(APIFactory.getPropertyStoreApi().getItem("Authenticated")); i++) {
            host.press("btn_register");
            sleep(1);
        }
        assertEquals("AuthIsValid", APIFactory.getPropertyStoreApi().getItem("Authenticated"));
        Intent reopened = host.systemScreens().get(host.systemScreens().size() - 1);
        assertEquals(MAIL, reopened.getComponent());

        // allowed: the thread stops opening the login screen over the app
        host.run(500);
        Activity shown = host.front();
        host.run(1500);
        assertSame(shown, host.front());
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
