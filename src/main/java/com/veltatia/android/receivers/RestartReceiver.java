/*
 * Restarts the app's UI by passing any broadcast it receives on to StartActivity.
 */
package com.veltatia.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.veltatia.android.StartActivity;
import com.veltatia.android.utils.Logger;

/**
 * Restarts the application by starting the StartActivity on receipt.
 */
public class RestartReceiver extends BroadcastReceiver {

    Logger logger = Logger.getLogger(RestartReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        logger.debug("RestartReceiver : restart Avalanche Enabler now...");
        // setClass changes the received intent in place, so its action, data and extras are
        // carried to StartActivity.
        Intent i = intent.setClass(context, StartActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }
}
