/*
 * The server actions, as the sync hands the action list it got to ActionResult: each is kept in the
 * store with its status (0, queued to run) and ActionAPI queues it on the Datalogic task manager,
 * whose executors reboot the device (the Datalogic device stand-in), open an app through the
 * package manager, or sync again after the given minutes (up to SyncAPI.sync(); the sync itself is
 * the sync issue's).
 */
package com.veltatia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.veltatia.android.api.APIFactory;
import com.veltatia.android.resultprocessor.ActionResult;
import com.veltatia.android.webservices2.model.Action;
import com.veltatia.android.webservices2.model.ActionProperty;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ServerActionsTest {

    @Test
    public void aRebootActionRestartsTheDevice() throws Exception {
        run(action("reboot-1", 1, null, null));

        assertTrue(waitFor(() -> ShadowLog.getLogsForTag("DatalogicStandIn").stream()
                .anyMatch(log -> log.msg.startsWith("reboot requested: RESET")), 5000));
    }

    @Test
    public void anInvokeActionOpensTheApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName scanner = new ComponentName("com.example.scanner", "com.example.scanner.Main");
        AndroidHost.installActivity(scanner, Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER);

        run(action("invoke-1", 2, "sd.profile.action.app.package.name", scanner.getPackageName()));

        Intent[] opened = new Intent[1];
        assertTrue(waitFor(() -> (opened[0] = shadowOf(app).getNextStartedActivity()) != null, 5000));
        assertEquals(scanner, opened[0].getComponent());
    }

    @Test
    public void aResyncActionSyncsAfterItsDelay() throws Exception {
        run(action("resync-1", 3, "sd.profile.action.resync.delay.time", "1"));

        // the sync's start, not its flag: here it has no context, fails and clears the flag at once
        BooleanSupplier syncStarted = () -> ShadowLog.getLogsForTag("SyncAPI").stream()
                .anyMatch(log -> log.msg.equals("sync executed here"));
        Thread.sleep(2000);
        assertFalse(syncStarted.getAsBoolean());
        assertTrue(waitFor(syncStarted, 65000));
    }

    private static Action action(String catalog, int type, String property, String value) {
        Action action = new Action();
        action.setCatalogId(catalog);
        action.setType(type);
        Map<String, ActionProperty> properties = new HashMap<String, ActionProperty>();
        if (property != null) {
            ActionProperty prop = new ActionProperty();
            prop.setName(property);
            prop.setValue(value);
            properties.put(property, prop);
        }
        action.setProperties(properties);
        return action;
    }

    /** Hands the action to ActionResult as the sync does and checks that the store keeps it queued. */
    private static void run(Action action) throws Exception {
        new ActionResult().processResult(Collections.singletonList(action), null);
        List<Action> stored = APIFactory.getPropertyStoreApi().getActions();
        assertEquals(1, stored.size());
        assertEquals(action.getCatalogId(), stored.get(0).getCatalogId());
        assertEquals(0, stored.get(0).getStatus());
    }

    private static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(100);
        }
        return true;
    }
}
