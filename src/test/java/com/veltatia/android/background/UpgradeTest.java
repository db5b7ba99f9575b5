/*
 * The upgrade job: when this package is replaced on a registered device, the broadcast the system
 * sends this app (my-package-replaced) restarts the services, stores UpgradeComplete and opens the
 * start screen, which leads to the tabs. The new version's store rebuilds a store of the first
 * version, and fills the restriction tables that it adds from the stored restriction policy.
 */
package com.veltatia.android.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.veltatia.android.AndroidHost;
import com.veltatia.android.TabManager;
import com.veltatia.android.api.APIFactory;
import com.veltatia.android.api.impl.PropertyStoreAPI;
import com.veltatia.android.service.PolicyEnforcementService;
import com.veltatia.android.service.ServerUrlUpdateService;
import com.veltatia.android.service.ServiceBoot;
import com.veltatia.android.smsintercept.android.SMSInterceptService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {

    @Test
    public void replacingThePackageRestartsTheServicesAndOpensTheStartScreen() {
        AndroidHost host = new AndroidHost();
        host.startDevice();
        Devices.register();

        host.broadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        host.run(500);

        assertEquals("true", APIFactory.getPropertyStoreApi().getItem("UpgradeComplete"));
        assertNotNull(host.service(PolicyEnforcementService.class));
        assertNotNull(host.service(ServiceBoot.class));
        assertNotNull(host.service(SMSInterceptService.class));
        assertNotNull(host.service(ServerUrlUpdateService.class));
        assertTrue(String.valueOf(host.front()), host.front() instanceof TabManager);
    }

    @Test
    public void aStoreOfTheFirstVersionIsRebuiltOnOpening() {
        Application app = RuntimeEnvironment.getApplication();
        app.deleteDatabase("itemsDb");
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("itemsDb"), null);
        old.execSQL("create table items (_id integer primary key autoincrement, name text not null, value text, timestamp text not null)");
        old.setVersion(1);
        old.close();

        PropertyStoreAPI store = new PropertyStoreAPI(app);
        store.setItem("UUID", "9f1c2d3e");
        assertEquals("[UUID=9f1c2d3e]", store.getAll("UU%").toString());
        store.closeDataSource();
    }

    @Test
    public void theRestrictionTablesFilledAfterAnUpgradeBlockTheSettingsOfLgDevices() {
        ShadowBuild.setManufacturer("LGE");
        Devices.storePolicy("Application Restrictions", "policy.app.settings", "false");
        APIFactory.getPropertyStoreApi().initEnforcedRestrictionNewTables(RuntimeEnvironment.getApplication());
        assertTrue(APIFactory.getPropertyStoreApi().getEnforcedRestrictionProperties("policy.app.blacklist.package.name")
                .contains("com.lge.settings"));
    }
}
