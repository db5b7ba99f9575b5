/*
 * Syncs when the device is put on power, as the blackout settings ask. It listens for power being
 * connected and disconnected on the application context. On connect it reads the sync-on-power lag
 * from the blackout checker; NO_SYNC_ONPOWER_LAG means no sync, otherwise a sync of the registered
 * device is scheduled that many seconds later on the factory's scheduled executor. Unplugging
 * before then cancels the pending sync, and a new connect replaces it.
 */
package com.veltatia.android.policyenforcement.api.impl.blackout;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.veltatia.android.api.APIFactory;
import com.veltatia.android.policyenforcement.api.impl.BlackoutChecker;
import com.veltatia.android.utils.Logger;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class SyncOnPowerExecutor extends BroadcastReceiver
{
    private static Logger logger = Logger.getLogger(SyncOnPowerExecutor.class);
    private ScheduledFuture<?> pendingSync;

    public SyncOnPowerExecutor()
    {
        Context context = APIFactory.getApplicationContext();
        if (context != null)
        {
            IntentFilter filter = new IntentFilter(Intent.ACTION_POWER_CONNECTED);
            filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
            context.registerReceiver(this, filter);
        }
        else
        {
            logger.warn("No application context, sync on power is not watched");
        }
    }

    @Override
    public synchronized void onReceive(Context context, Intent intent)
    {
        cancelPendingSync();
        if (!Intent.ACTION_POWER_CONNECTED.equals(intent.getAction()))
        {
            return;
        }
        int lag = APIFactory.getBlackoutChecker().getSyncOnPowerLag();
        if (lag == BlackoutChecker.NO_SYNC_ONPOWER_LAG)
        {
            return;
        }
        logger.debug("Power connected, sync in " + lag + " seconds");
        pendingSync = APIFactory.getScheduleSingleThreadExecutor().schedule(new Runnable()
        {
            @Override
            public void run()
            {
                if (APIFactory.getPhoneApi().isRegistered())
                {
                    logger.debug("Sync on power");
                    APIFactory.getSyncAPI().sync();
                }
            }
        }, lag, TimeUnit.SECONDS);
    }

    private void cancelPendingSync()
    {
        if (pendingSync != null)
        {
            pendingSync.cancel(false);
            pendingSync = null;
        }
    }
}
