/*
 * Wipes this app's local state and undoes device policies it enforced. cleanApplicationData runs
 * the steps in a fixed order: stop ServerUrlUpdateService, remove policies, delete the files under
 * the internal and external cache, databases, shared_prefs and files directories, then optionally
 * ask APIFactory to exit and relaunch. Every clean step catches and logs its own exception, so one
 * failure never stops the steps after it. Subclasses keep their singleton in the shared static
 * instance field.
 */
package com.veltatia.android.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.veltatia.android.api.APIFactory;
import com.veltatia.android.policyenforcement.api.impl.AbstractSecurityPolicyEnforcement;
import com.veltatia.android.policyenforcement.api.impl.osupdate.OSUpdatePolicyHandler;
import com.veltatia.android.service.ServerUrlUpdateService;

import java.io.File;

public abstract class AbstractApplicationDataManager {
    protected static final String SHARED_PREFS ="/shared_prefs";
    protected static final String DATABASE = "/databases";
    protected static final String DATA_PATH = "/data/data/";
    /**
     * Shared by all subclasses; ApplicationDataManager.getInstance fills it on first use, so one
     * manager exists per process whatever subclass created it.
     */
    protected static AbstractApplicationDataManager instance = null;
    Logger logger = Logger.getLogger(AbstractApplicationDataManager.class);

    /**
     * Deletes only the direct children of the directory, and File.delete results are ignored, so a
     * non-empty subdirectory stays behind. A null, missing or non-directory argument does nothing.
     * If listFiles returns null, the loop throws, and the calling clean method logs it.
     */
    protected void deleteFilesByDirectory(File directory) {
        if (directory != null && directory.exists() && directory.isDirectory()) {
            for (File item : directory.listFiles()) item.delete();
        }
    }

    protected void cleanInternalCache(Context context) {
        try {
            deleteFilesByDirectory(context.getCacheDir());
        } catch (Exception ex) {
            logger.error("cleanInternalCache problem", ex);
        }
    }

    protected void cleanDatabases(Context context) {
        try {
            // Built from a fixed base rather than a Context lookup; for package "com.example" this
            // gives "/data/data/com.example/databases".
            deleteFilesByDirectory(new File(DATA_PATH +
                    context.getPackageName() + DATABASE));
        } catch (Exception ex) {
            logger.error("cleanDatabases problem", ex);
        }
    }

    protected void cleanSharedPreference(Context context) {
        try {
            // Same fixed base as cleanDatabases; for package "com.example" this gives
            // "/data/data/com.example/shared_prefs".
            deleteFilesByDirectory(new File(DATA_PATH +
                    context.getPackageName() + SHARED_PREFS));
        } catch (Exception ex) {
            logger.error("cleanSharedPreference problem", ex);
        }
    }

    protected void cleanFiles(Context context) {
        try {
            deleteFilesByDirectory(context.getFilesDir());
        } catch (Exception ex) {
            logger.error("cleanFiles problem", ex);
        }
    }

    protected void cleanExternalCache(Context context) {
        try {
            // The external cache is touched only when the storage state is exactly MEDIA_MOUNTED;
            // read-only or removed media are skipped without logging.
            if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {
                deleteFilesByDirectory(context.getExternalCacheDir());
            }
        } catch (Exception ex) {
            logger.error("cleanExternalCache problem", ex);
        }
    }

    /**
     * Each policy undo sits in its own try block, so an exception in one enforcement, such as the
     * Exchange account removal, still lets the network, OS update, software, shortcut, Wi-Fi and
     * blackout steps run.
     */
    protected void cleanPoliciesData(Context context) {
        try {
            APIFactory.getPolicyEnforcement().getRestrictionsPolicyEnforcement()
                    .unEnforcePolicy(context);
        } catch (Exception ex) {
            logger.error("cleanPoliciesData unEnforce RestrictionsPolicy problem", ex);
        }

        try {
            APIFactory.getPolicyEnforcement().getSecurityPolicyEnforcement();
            // The security policy is undone through a static method on the base enforcement class,
            // taking only the context.
            AbstractSecurityPolicyEnforcement.unEnforcePolicy(context);
        } catch (Exception ex) {
            logger.error("cleanPoliciesData unEnforce SecurityPolicy problem", ex);
        }

        try {
            APIFactory.getPolicyEnforcement().getExchangeAccountEnforcement()
                    .removeAllExchangeAccounts(context);
        } catch (Exception ex) {
            logger.error("cleanPoliciesData removeAllExchangeAccounts problem", ex);
        }
        try {
            APIFactory.getPolicyEnforcement().getNetworkRestrictionsPolicyEnforcement()
                    .removeNetworkRules(context);
        } catch (Exception ex) {
            logger.error("cleanPoliciesData removeNetworkRules problem", ex);
        }
        try {
            APIFactory.getPolicyEnforcement().getRestrictionsPolicyEnforcement()
                    .unEnforcePolicy(context);
        } catch (Exception ex) {
            logger.error("cleanPoliciesData removePolicy problem", ex);
        }
        try {
            OSUpdatePolicyHandler.getInstance().unEnforcePolicy(context);
        } catch (Exception ex) {
            logger.error("cleanPoliciesData OSU unEnforcePolicy problem", ex);
        }
        try {
            APIFactory.getPolicyEnforcement().removeSoftware(context);
        } catch (Exception ex) {
            logger.error("cleanPoliciesData removeSoftware problem", ex);
        }
        try {
            APIFactory.getPolicyEnforcement().removeUrlShortCuts();
        } catch (Exception ex) {
            logger.error("cleanPoliciesData removeUrlShortCuts problem", ex);
        }

        try {
            APIFactory.getPolicyEnforcement().removeWifiPolicies(context);
        } catch (Exception ex) {
            logger.error("cleanPoliciesData removeWifiPolicies problem", ex);
        }
        try {
            // Unlike the other steps, the blackout checker is undone without a context.
            APIFactory.getBlackoutChecker().unEnforce();
        } catch (Exception ex) {
            logger.error("cleanPoliciesData BlackoutChecker unEnforce problem", ex);
        }
    }


    /**
     * Storage is deleted only after policies are removed, and the relaunch request comes last,
     * after all deletions. With exit false, the app keeps running with empty storage.
     */
    public void cleanApplicationData(Context context, boolean exit) {
        logger.debug("cleanApplication Data, exit is " + exit);
        // stop service
        context.stopService(new Intent(context, ServerUrlUpdateService.class));
        // remove policies
        cleanPoliciesData(context);
        // clean internal cache
        cleanInternalCache(context);
        // Clean external cache
        cleanExternalCache(context);
        // Clean databases
        cleanDatabases(context);
        // Clean shared prefs
        cleanSharedPreference(context);

        // Clean internal storage files
        cleanFiles(context);

        // Relaunch the application if requested
        if (exit)
            APIFactory.setExitAndRelaunch();
    }
}
