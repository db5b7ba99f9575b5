/*
 * Process-wide startup: it keeps the application context in a static field for other classes, logs
 * the version and, only when the compatibility check passes, initializes the APIFactory subsystems
 * in a fixed order and starts background services. The property store comes first because the
 * policy API and the transport's server address both read from it. The post-enrollment services
 * start at launch only if the device is already registered, and
 * performPostEnrollmentInitialization is public so it can be called again later. If the check
 * fails, only an error is logged and nothing is initialized.
 */
package com.veltatia.android;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.veltatia.android.api.APIFactory;
import com.veltatia.android.api.impl.RemoteBTSync;
import com.veltatia.android.service.LocationTrackingService;
import com.veltatia.android.service.LogcatService;
import com.veltatia.android.service.PolicyEnforcementService;
import com.veltatia.android.service.ServerUrlUpdateService;
import com.veltatia.android.service.ServiceBoot;
import com.veltatia.android.service.ServiceResourceUsageTracker;
import com.veltatia.android.smsintercept.android.SMSInterceptService;
import com.veltatia.android.utils.Logger;

public class AvalancheApplication extends Application
{
    private static Logger logger = Logger.getLogger(AvalancheApplication.class);

    private static Context mContext;
    public static final int PERMISSIONS_REQUEST_ALL_REQUIRED = 1001;
    private static final boolean DEVELOPER_MODE = false;

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Must be assigned before getAppVersion runs on the next line, because that method reads
        // the context through getAppContext.
        mContext = getApplicationContext();

        logger.info(String.format("Avalanche Agent starting, version: %s",getAppVersion()));

        if(!isAppCompatible())
        {
            logger.error("This version is not compatible with the device, shutting down!");
        }
        else
        {
            APIFactory.initStore(this); // Prop store is initialized first
            APIFactory.setApplicationContext(this.getApplicationContext());

            // The policy API receives the property store that was initialized just above.
            APIFactory.getPolicyApi().initialize(APIFactory.getPropertyStoreApi());
            APIFactory.getPolicyEnforcement().initialize(this);

            // The key is spelled "Regisration" here, and it has to match the spelling used
            // wherever the address is written.
            String servername = APIFactory.getPropertyStoreApi().getItem("Regisration.Server.Address");
            APIFactory.getTransportApi().init(servername);

            APIFactory.getBtDeviceStore().registerCallback(new RemoteBTSync());

            logger.info("Starting LocationTrackingService...");
            startService(new Intent(getApplicationContext(), LocationTrackingService.class));

            if (APIFactory.getPhoneApi().isRegistered())
            {
                //Just started and already registered
                performPostEnrollmentInitialization();
            }

            //Start the MXMSFileObserver service if applicable
            boolean isMoto = false;
            // The manufacturer string is lowercased and matched by prefix, so any name beginning
            // with either listed prefix, in any case, starts the observer service.
            if (Build.MANUFACTURER.toLowerCase().startsWith("motorola") ||
                Build.MANUFACTURER.toLowerCase().startsWith("zebra"))
            {
                isMoto = true;
            }

            if (isMoto)
            {
                logger.info("Starting MXMSFileObserverService...");
                Intent intent = new Intent("com.veltatia.android.service.MXMSFileObserverService");
                // Setting the package makes this action-only intent explicit to this app, which
                // recent Android versions require before they will start a service.
                intent.setPackage(getApplicationContext().getPackageName());
                startService(intent);
            }

            // Start LogCat reporting service
            logger.info("Starting LogcatService...");
            startService(new Intent(getApplicationContext(), LogcatService.class));
        }
    }

    public static String getAppVersion() {
        // Falls back to the "unknown" string resource; any exception from the package lookup is
        // swallowed, so the caller always gets some text.
        String version = getAppContext().getString(R.string.unknown);
        try {
            PackageInfo pInfo = getAppContext().getPackageManager().getPackageInfo(getAppContext().getPackageName(), 0);
            version = pInfo.versionName;
        } catch(Exception e) { }
        return version;
    }


    public static Context getAppContext() {
        return mContext;
    }

    @Override
    public void onTerminate()
    {
        super.onTerminate();
    }

    public boolean isAppCompatible()
    {
        return FlavorHelper.isAppCompatible();
    }

    /**
     * Starts five services and always returns true. Calling startService for a service that is
     * already running delivers another start request instead of creating a second instance.
     */
    public boolean performPostEnrollmentInitialization()
    {
        boolean retVal = false;

        // Start policy enforcement service
        logger.info("Starting policy enforcement service...");
        startService(new Intent(getApplicationContext(), PolicyEnforcementService.class));

        //Start SMS intercept service
        logger.info("Starting SMS intercept service...");
        startService(new Intent(getApplicationContext(), SMSInterceptService.class));

        // Register boot receiver service
        logger.info("Starting ServiceBoot service...");
        startService(new Intent(getApplicationContext(), ServiceBoot.class));

        // Start resource usage tracker service
        logger.info("Starting Usage Tracker service...");
        startService(new Intent(getApplicationContext(), ServiceResourceUsageTracker.class));

        logger.info("Starting ServerUrlUpdateService...");
        startService(new Intent(getApplicationContext(), ServerUrlUpdateService.class));

        retVal = true;

        return retVal;
    }
}
