/*
 * Acts as a static service locator for the client's API objects. Most getters create their object
 * on first call and then keep returning that same instance. A group of executors and services
 * lives in a nested holder class and is built all at once, the first time any of them is needed.
 * Several getters depend on other state. The application context must be set before the
 * resource-usage APIs can be built. initStore must run before getPropertyStoreApi, isRegistered or
 * useANS will work. The monitor API in turn reads plan data from the tracker store and the policy
 * API.
 */
package com.veltatia.android.api;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.veltatia.android.api.impl.ANSSocketSerialExecutor;
import com.veltatia.android.api.impl.ActionAPI;
import com.veltatia.android.api.impl.AppListAPI;
import com.veltatia.android.api.impl.EnablerAPI;
import com.veltatia.android.api.impl.PhoneAPI;
import com.veltatia.android.api.impl.PolicyAPI;
import com.veltatia.android.api.impl.PropertyStoreAPI;
import com.veltatia.android.api.impl.RemoteBluetoothStoreImpl;
import com.veltatia.android.api.impl.ResourceUsageMonitorAPI;
import com.veltatia.android.api.impl.ResourceUsageTrackerStoreAPI;
import com.veltatia.android.api.impl.SoapTransportAPI;
import com.veltatia.android.api.impl.SyncAPI;
import com.veltatia.android.beans.PlanInformation;
import com.veltatia.android.beans.TextMessageCaptureConfiguration;
import com.veltatia.android.policy.IPolicy;
import com.veltatia.android.policyenforcement.api.IPolicyEnforcement;
import com.veltatia.android.policyenforcement.api.impl.BlackoutChecker;
import com.veltatia.android.policyenforcement.api.impl.PolicyEnforcement;
import com.veltatia.android.policyenforcement.api.impl.blackout.SyncOnPowerExecutor;
import com.veltatia.android.webservices2.SDSAPIClient;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public abstract class AbstractAPIFactory {
    /**
     * Holder class: the JVM initializes it, thread-safely, on the first access to any of its
     * fields. At that moment all eight objects below are constructed together, so calling any one
     * getter also creates the rest.
     */
    private static final class SingletonHandler {
        private static final ExecutorService executorService = Executors.newSingleThreadExecutor();
        private static final ScheduledExecutorService schService = Executors.newSingleThreadScheduledExecutor();
        private static RemoteBTDeviceStore btDeviceStore = new RemoteBluetoothStoreImpl();
        private static BlackoutChecker blackoutChecker = new BlackoutChecker();
        private static SyncOnPowerExecutor syncOnPowerExecutor = new SyncOnPowerExecutor();
        private static ActionAPI actionAPI = new ActionAPI();
        private static SDSAPIClient client = new SDSAPIClient();
        private static SyncAPI syncAPI = new SyncAPI();
    }

    public static RemoteBTDeviceStore getBtDeviceStore() {
        return SingletonHandler.btDeviceStore;
    }

    private static IEnablerAPI enablerApi;

    /**
     * The first call constructs the instance and later calls reuse it. None of these lazy getters
     * lock, so the check-then-create happens only once only when calls come from one thread.
     */
    public static IEnablerAPI getEnablerAPI() {
        if (enablerApi == null) {
            enablerApi = new EnablerAPI();
        }
        return enablerApi;
    }

    private static IResourceUsageTrackerStoreAPI resourceUsageTrackerStoreApi = null;

    public static IResourceUsageTrackerStoreAPI getResourceUsageTrackerStoreAPI() {
        // Returns null while no application context is set. Because of that, the tracker store is
        // built and initialized only after setApplicationContext has been called.
        if ((resourceUsageTrackerStoreApi == null) && (applicationContext != null)) {
            resourceUsageTrackerStoreApi = new ResourceUsageTrackerStoreAPI();
            ((ResourceUsageTrackerStoreAPI) resourceUsageTrackerStoreApi)
                    .initialize(applicationContext);
        }
        return resourceUsageTrackerStoreApi;
    }

    private static IResourceUsageMonitorAPI resourceUsageMonitorApi = null;

    public static IResourceUsageMonitorAPI getResourceUsageMonitorAPI() {
        // Builds the monitor from stored plan data. If no plan is stored, it derives one from the
        // carrier plan policy, or uses a default PlanInformation when there is no such policy. It
        // saves that plan back to the tracker store before using it.
        if ((resourceUsageMonitorApi == null) && (applicationContext != null)) {
            PlanInformation information = getResourceUsageTrackerStoreAPI()
                    .getPlanInformation();

            if (information == null) {
                IPolicy policy = APIFactory.getPolicyApi().getCarriePlanPolicy();
                if (policy != null) {
                    information = PlanInformation.create(policy);
                } else {
                    information = new PlanInformation();
                }
                getResourceUsageTrackerStoreAPI().setPlanInformation(information);
            }
            if (information != null) {
                // The monitor is given the plan's query period in minutes, its reset day and the
                // application context.
                resourceUsageMonitorApi = new ResourceUsageMonitorAPI(
                        information.getQueryPeriodMinutes(), information.getResetDay(),
                        applicationContext);
            }
        }
        return resourceUsageMonitorApi;
    }

    private static TextMessageCaptureConfiguration textMessageCaptureConfiguration = null;

    public static TextMessageCaptureConfiguration getTextMessageCaptureConfiguration() {
        if (textMessageCaptureConfiguration == null) {
            textMessageCaptureConfiguration = new TextMessageCaptureConfiguration();
        }
        return textMessageCaptureConfiguration;
    }

    private static IPropertyStoreAPI propertyApi;

    /**
     * Only the first call's context is used. Later calls ignore their argument and return the
     * store that already exists.
     */
    public static IPropertyStoreAPI initStore(Context context) {
        if (propertyApi == null) {
            propertyApi = new PropertyStoreAPI(context);
        }
        return propertyApi;
    }

    private static IPhoneAPI phoneApi;

    public static IPhoneAPI getPhoneApi() {
        if (phoneApi == null) {
            phoneApi = new PhoneAPI();
        }
        return phoneApi;
    }

    private static ITransportAPI transportApi;

    public static ITransportAPI getTransportApi() {
        if (transportApi == null) {
            transportApi = new SoapTransportAPI();
        }
        return transportApi;

    }

    /**
     * Returns null until initStore has run. The callers below dereference the result directly.
     */
    public static IPropertyStoreAPI getPropertyStoreApi() {
        return propertyApi;
    }

    private static IPolicyAPI policyApi;

    public static IPolicyAPI getPolicyApi() {
        if (policyApi == null) {
            policyApi = new PolicyAPI();
        }
        return policyApi;
    }

    private static IPolicyEnforcement policyEnforcementApi;

    public static IPolicyEnforcement getPolicyEnforcement() {
        if (policyEnforcementApi == null) {
            policyEnforcementApi = new PolicyEnforcement();
        }
        return policyEnforcementApi;
    }

    private static Context applicationContext;

    public static void setApplicationContext(Context applicationContext) {
        AbstractAPIFactory.applicationContext = applicationContext;
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }

    private static IAppListAPI appListApi;

    public static IAppListAPI getAppListApi() {
        if (appListApi == null) {
            // The AppListAPI receives whatever context is set at the moment of the first call. If
            // that call comes before setApplicationContext, the value passed is null.
            appListApi = new AppListAPI(getApplicationContext());
        }
        return appListApi;
    }

    public static boolean isRegistered() {
        // Registration counts only when the stored value is exactly "1". A missing key gives
        // false.
        String s = APIFactory.getPropertyStoreApi().getItem("Registered");
        return (s != null && s.equals("1"));
    }

    public static boolean useANS() {
        // The default is the opposite of isRegistered: a missing key means ANS is used, and only a
        // stored value other than "1" turns it off.
        String s = getPropertyStoreApi().getItem("Regisration.UseANS");
        return (s == null || s.equals("1"));
    }

    private static IANSSocketSerialExecutor serialExec;

    public static IANSSocketSerialExecutor getANSSocketSerialExecutor() {
        if (serialExec == null) {
            // Each instance gets its own single-thread executor, separate from the shared one
            // returned by getSingleThreadExecutor.
            serialExec = new ANSSocketSerialExecutor(Executors.newSingleThreadExecutor());
        }
        return serialExec;
    }

    public static ExecutorService getSingleThreadExecutor() {
        return SingletonHandler.executorService;
    }

    public static ScheduledExecutorService getScheduleSingleThreadExecutor() {
        return SingletonHandler.schService;
    }

    public static BlackoutChecker getBlackoutChecker() {
        return SingletonHandler.blackoutChecker;
    }

    public static SyncOnPowerExecutor getSyncOnPowerExecutor() {
        return SingletonHandler.syncOnPowerExecutor;
    }

    /**
     * The singleton instance of the action API.
     *
     * @return the singleton instance of the action API.
     */
    public static IActionAPI getActionAPI() {
        return SingletonHandler.actionAPI;
    }

    public static SDSAPIClient getSDSAPIClient() {
        return SingletonHandler.client;
    }

    /**
     * Returns null here. APIFactory declares a static method with the same signature, so the
     * result depends on which class the call names: APIFactory.getTaskMgr() returns the Datalogic
     * manager.
     */
    public static ITaskMgr getTaskMgr() {
        return null;
    }

    public static SyncAPI getSyncAPI() {
        return SingletonHandler.syncAPI;
    }

    public static void setExitAndRelaunch() {
        // Asks the package manager for this app's launch intent and wraps it in a one-shot
        // PendingIntent, so the alarm can fire it once.
        Intent mStartActivity = getApplicationContext().getPackageManager()
                .getLaunchIntentForPackage(getApplicationContext().getPackageName());
        PendingIntent mPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0,
                mStartActivity, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager mgr = (AlarmManager) getApplicationContext()
                .getSystemService(Context.ALARM_SERVICE);
        // Sets the RTC_WAKEUP alarm one second after the current wall-clock time. The alarm is
        // held by the system, so it still fires after the process exits on the next line and
        // relaunches the app.
        mgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000, mPendingIntent);
        System.exit(0);

    }
}
