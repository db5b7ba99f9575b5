/*
 * Sends remote Bluetooth device changes to the premise server, batching bursts of change events.
 * onChange schedules one setInformation request a minute ahead and ignores further changes until
 * that time has passed. The scheduled task builds a context from the Bluetooth device store and
 * skips sending when it equals the last context whose send succeeded.
 */
package com.veltatia.android.api.impl;

import com.veltatia.android.adapter.IContext;
import com.veltatia.android.adapter.impl.PhoneContext;
import com.veltatia.android.api.APIFactory;
import com.veltatia.android.api.RemoteBluetoothEventCallback;
import com.veltatia.android.api.SoapMessageFactory;
import com.veltatia.android.resultprocessor.impl.SyncResult;
import com.veltatia.android.utils.Logger;
import com.veltatia.android.utils.Utils;
import com.veltatia.android.webservices.TransportThread;

import java.util.concurrent.TimeUnit;

public class RemoteBTSync extends SoapTransportAPI implements
		RemoteBluetoothEventCallback {
	private static final Logger logger = Logger.getLogger(RemoteBTSync.class);
	private static long ONE_MIN = 60 * 1000;

	private IContext lastSyncContext;

	/**
	 * Time before which new change events are ignored; 0 lets the first event through.
	 */
	private long lastChangeTime = 0;

	@Override
	public void onChange() {
		// do a sync to premise server.
		long curTime = System.currentTimeMillis();
		// Example: a change at t=0 schedules a send at t=60 s and sets lastChangeTime to about 60
		// s; a change at t=30 s is skipped and logs roughly 30000 ms left; a change at t=61 s
		// schedules again. When not connected, nothing is scheduled and lastChangeTime stays
		// unchanged, so the next change tries again.
		if (curTime > lastChangeTime) {
			boolean connected = Utils.isConnectedWithPremiseServer();
			if (connected) {
				APIFactory.getScheduleSingleThreadExecutor().schedule(
						new Runnable() {
							@Override
							public void run() {
								long start = System.currentTimeMillis();
								logger.debug("start to send setInformation for BT changed");
								IContext context = new PhoneContext();
								APIFactory.getBtDeviceStore().saveToContext(
										context);
								if (context.equals(lastSyncContext)) {
									logger.debug("skip this sync ,because remote bluetooth is same");
								} else {
									// Cleared before the request, so this context is kept as
									// synced only if lastResult becomes true during trans.run().
									lastResult = false;
									String data = generateInformation(context);
									String uuid = APIFactory.getPhoneApi()
											.getUUID();
									String strPost = SoapMessageFactory
											.createInformationMessage(uuid,
													data);
									SyncResult result = new SyncResult();
									String servername = APIFactory
											.getPropertyStoreApi().getItem(
													"Regisration.Server.Address");
									init(servername);
									TransportThread trans = new TransportThread(
											result,
											"setInformation",
											url, RemoteBTSync.this, strPost);
									// run() is called directly, so the request finishes on the
									// executor thread before lastResult is read.
									trans.run();
									if (lastResult) {
										lastSyncContext = context;
									}
									logger.debug("cost "
											+ (System.currentTimeMillis() - start)
											+ " ms");
								}

							}
						}, 1, TimeUnit.MINUTES);
				lastChangeTime = System.currentTimeMillis() + ONE_MIN;
			}
		} else {
			logger.debug("skip send setInformation even BT changed since it has been scheduled after "
					+ (lastChangeTime - System.currentTimeMillis()) + "ms");
		}

	}

}
