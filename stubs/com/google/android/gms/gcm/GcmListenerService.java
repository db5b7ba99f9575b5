/*
 * Plain stand-in for Google Play services' GcmListenerService (com.google.android.gms.gcm), which is
 * not served here; it holds only the members this app calls or overrides. The app's subclass is
 * started with action com.google.android.c2dm.intent.RECEIVE. As the push service would, the
 * stand-in hands each such intent to the subclass on a worker thread, one intent at a time: a
 * message (no message_type extra, or "gcm") goes to onMessageReceived with the "from" extra as the
 * sender and the intent's extras as the data; "deleted_messages", "send_event" and "send_error"
 * go to onDeletedMessages, onMessageSent and onSendError. The service then stops itself.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class GcmListenerService extends Service
{
    private static final String TAG = "GcmStandIn"; //$NON-NLS-1$
    private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE"; //$NON-NLS-1$
    private static final String EXTRA_FROM = "from"; //$NON-NLS-1$
    private static final String EXTRA_MESSAGE_TYPE = "message_type"; //$NON-NLS-1$
    private static final String EXTRA_MESSAGE_ID = "google.message_id"; //$NON-NLS-1$
    private static final String EXTRA_ERROR = "error"; //$NON-NLS-1$

    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    @Override
    public IBinder onBind(Intent newIntent)
    {
        return null;
    }

    @Override
    public int onStartCommand(final Intent newIntent, int newFlags, final int newStartId)
    {
        mExecutor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    handleIntent(newIntent);
                }
                finally
                {
                    stopSelf(newStartId);
                }
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        mExecutor.shutdown();
        super.onDestroy();
    }

    private void handleIntent(Intent newIntent)
    {
        if (newIntent == null || !ACTION_RECEIVE.equals(newIntent.getAction()))
            return;

        Bundle data = newIntent.getExtras();
        if (data == null)
            data = new Bundle();

        String messageType = data.getString(EXTRA_MESSAGE_TYPE);
        Log.i(TAG, "push intent received, message_type: " + messageType);
        if (messageType == null || "gcm".equals(messageType))
            onMessageReceived(data.getString(EXTRA_FROM), data);
        else if ("deleted_messages".equals(messageType))
            onDeletedMessages();
        else if ("send_event".equals(messageType))
            onMessageSent(data.getString(EXTRA_MESSAGE_ID));
        else if ("send_error".equals(messageType))
            onSendError(data.getString(EXTRA_MESSAGE_ID), data.getString(EXTRA_ERROR));
    }

    public void onMessageReceived(String newFrom, Bundle newData)
    {
    }

    public void onDeletedMessages()
    {
    }

    public void onMessageSent(String newMsgId)
    {
    }

    public void onSendError(String newMsgId, String newError)
    {
    }
}
