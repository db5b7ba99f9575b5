/*
 * Background loop that reads the registration server address from the property store every five
 * seconds and broadcasts it. start runs the loop on a new thread; stop sets a flag that is checked
 * once per loop.
 */
package com.veltatia.android.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Process;

import com.veltatia.android.api.APIFactory;

public class ServerUrlUpdate implements Runnable {
    private volatile boolean stop = false;

    private Context context = null;

    public ServerUrlUpdate(Context context) {
        this.context = context;
    }

    public void start() {
        new Thread(this).start();
    }

    public void stop() {
        this.stop = true;
    }

    @Override
    public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        // stop takes effect only at the next check, after the current sleep, so up to about five
        // seconds later. An interrupt is printed and the loop keeps going.
        while (!stop) {
            String serverName = APIFactory.getPropertyStoreApi().getItem(
                    "Regisration.Server.Address");
            // A null address from the property store is still sent as the extra's value.
            Intent intent = new Intent("com.veltatia.enabler.server.changed");
            intent.putExtra("com.veltatia.enabler.server.url", serverName);
            context.sendBroadcast(intent);
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
