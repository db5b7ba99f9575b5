/*
 * The mail agent (TouchDown) is another app: its side is played here by a binder. The agent binds
 * to this app's client service as the manifest offers it and registers; the service registers back
 * with the agent's service. With the Exchange form open, the agent's answer to that registration
 * makes the form send the configure command; the agent then reports the configuration complete,
 * which marks the Exchange policy enforced in the store, and a later request for its configuration
 * brings the same command again. The system's part (the agent installed
 * with its signature under its own uid, the calling uid of each call, its service bound) is played
 * through Robolectric; another app that names the agent in its registration is refused.
 */
package com.garravel.android.aidl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.veltatia.AndroidNitrodeskInterface.ExchangeConfigActivity;
import com.veltatia.android.AndroidHost;
import com.veltatia.android.api.APIFactory;
import com.veltatia.android.policy.IPolicy;
import com.veltatia.android.policy.impl.Policy;
import com.veltatia.android.utils.Property;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

@RunWith(RobolectricTestRunner.class)
public class MailAgentTest {

    private static final String AGENT = VeltaTiaNitroDeskClientService.PACKAGE_NITRODESK_TOUCHDOWN_2x;
    private static final String AGENT_SERVICE = "com.garravel.android.aidl.MDMAgentService";

    /** The agent's service: it records what this app sends it and answers done. */
    private final List<RegisterRequest> registrations = new ArrayList<RegisterRequest>();
    private final List<String> commands = new ArrayList<String>();
    private final IMDMAgentService.Stub agent = new IMDMAgentService.Stub() {
        @Override
        public ServiceResponse doCommand(String commandXML) {
            commands.add(commandXML);
            return new ServiceResponse(0, "done");
        }

        @Override
        public ServiceResponse doRegister(RegisterRequest request) {
            registrations.add(request);
            return new ServiceResponse(0, "done");
        }
    };

    @Test
    public void theAgentRegistersGetsTheConfigureCommandAndReportsItComplete() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo installed = new PackageInfo();
        installed.packageName = AGENT;
        installed.applicationInfo = new ApplicationInfo();
        installed.applicationInfo.packageName = AGENT;
        installed.signatures = new Signature[] { new Signature(VeltaTiaNitroDeskClientService.SIGNATURE_NITRODESK_TOUCHDOWN_2x) };
        shadowOf(app.getPackageManager()).installPackage(installed);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(AGENT, AGENT_SERVICE), remote(agent));
        AndroidHost host = new AndroidHost();
        host.launch();
        List<IPolicy> policies = new ArrayList<IPolicy>();
        policies.add(new Policy(12, "Ann's mail", 1, "Exchange Account", new ArrayList<Property>(), "ex-12"));
        APIFactory.getPolicyApi().updatePolicy(policies);

        // the agent binds to the client service that the manifest offers and registers
        Intent bind = new Intent("com.garravel.android.aidl.IMDMClientService").setPackage(app.getPackageName());
        ResolveInfo offered = app.getPackageManager().resolveService(bind, 0);
        bind.setClassName(offered.serviceInfo.packageName, offered.serviceInfo.name);
        IMDMClientService client = IMDMClientService.Stub.asInterface(
                remote(Robolectric.buildService(VeltaTiaNitroDeskClientService.class, bind).create().get().onBind(bind)));
        // another app naming the agent is refused; the agent itself (its uid) is taken
        shadowOf(app.getPackageManager()).setPackagesForUid(10077, "com.example.other");
        ShadowBinder.setCallingUid(10077);
        assertEquals(1, client.doRegister(request((byte) 0)).getResponseCode());
        shadowOf(app.getPackageManager()).setPackagesForUid(10078, AGENT);
        ShadowBinder.setCallingUid(10078);
        assertEquals(0, client.doRegister(request((byte) 0)).getResponseCode());
        host.pump();
        assertEquals(1, registrations.size());
        assertEquals(1, registrations.get(0).getIsResponse());
        assertEquals("MDMTDClient", registrations.get(0).getClientName());

        // with the form open, the agent's registration answer brings the configure command
        Intent form = new Intent(app, ExchangeConfigActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        form.putExtra("id", 12);
        form.putExtra("server", "mail.example.com");
        form.putExtra("email", "ann@example.com");
        form.putExtra("domain", "EXAMPLE");
        form.putExtra("username", "ann");
        form.putExtra("usedomain", true);
        form.putExtra("password", "secret");
        app.startActivity(form);
        host.pump();
        assertEquals(0, client.doRegister(request((byte) 1)).getResponseCode());
        host.pump();
        assertEquals(1, commands.size());
        assertTrue(commands.get(0), commands.get(0).contains("<Command type='configure'><Configure correlationid='12' userid='ann' "));
        assertTrue(commands.get(0), commands.get(0).contains(" email='ann@example.com' password='secret' "));
        assertTrue(commands.get(0), commands.get(0).contains(" server='mail.example.com' "));

        assertEquals("false", APIFactory.getPropertyStoreApi().getProperty("prop.enforced", 12).getValue());
        assertEquals(0, client.configComplete("12").getResponseCode());
        assertEquals("true", APIFactory.getPropertyStoreApi().getProperty("prop.enforced", 12).getValue());

        // the agent asks for its configuration again: the same configure command comes back
        assertEquals(0, client.requestConfig().getResponseCode());
        host.run(2000);
        assertEquals(2, commands.size());
        assertEquals(commands.get(0), commands.get(1));
    }

    /** A binder as the other side of a process boundary holds it: each call crosses in parcels. */
    private static IBinder remote(final IBinder binder) {
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return binder.transact(code, data, reply, flags);
            }
        };
    }

    private static RegisterRequest request(byte isResponse) {
        RegisterRequest request = new RegisterRequest();
        request.setIsResponse(isResponse);
        request.setClientName("TouchDown");
        request.setAgentPackageName(AGENT);
        request.setAgentServiceClassName(AGENT_SERVICE);
        return request;
    }
}
