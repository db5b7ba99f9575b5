/*
 * Concrete data manager used through a lazily created singleton. Its cleanApplicationData runs the
 * same sequence as the base class: stop the service, undo policies, delete storage, then
 * optionally relaunch.
 */
package com.veltatia.android.utils;

import android.content.Context;
import android.content.Intent;

import com.veltatia.android.api.APIFactory;
import com.veltatia.android.service.ServerUrlUpdateService;

public class ApplicationDataManager extends AbstractApplicationDataManager {

    /**
     * The first call constructs the manager and stores it in the inherited static field. Later
     * calls return that same object, so callers share one logger and one instance.
     */
    public static AbstractApplicationDataManager getInstance() {
        if (instance == null) {
            instance = new ApplicationDataManager();
        }
        return instance;
    }



    /**
     * Keeps the base order. Policies are removed before any storage is deleted, and the relaunch
     * request is made only after every delete step has run.
     */
    @Override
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
