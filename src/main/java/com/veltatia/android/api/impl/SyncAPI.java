/*
 * Starts a device sync in the background, allows only one at a time, and waits for a network
 * before querying. It also raises a notification for enterprise Wi-Fi policies that lack
 * credentials. sync runs the guarded start on an RxJava IO thread through the factory's SyncAPI
 * instance. The isSync flag is set there and cleared when the query completes, the network wait
 * gives up or the check or query fails. SyncTask checks for a network every 10 seconds, up to 15
 * times, and updates the phone API's sync status along the way.
 */
package com.veltatia.android.api.impl;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.veltatia.android.R;
import com.veltatia.android.api.APIFactory;
import com.veltatia.android.callback.IQueryCallback;
import com.veltatia.android.policy.IPolicy;
import com.veltatia.android.utils.Logger;
import com.veltatia.android.utils.Property;
import com.veltatia.android.utils.Utils;

import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class SyncAPI  {
	private Context context;
	/**
	 * True while a SyncTask is running; it is set under the lock in sync(Context) and cleared by
	 * queryComplete, after the last failed network check or when the check or query throws.
	 */
	boolean isSync = false;

	   public boolean isSync() {
		 return isSync;
	   }
	
	private static final Logger logger = Logger.getLogger(SyncAPI.class);

	public static final String FILTER_KIOSK_CHECK = "com.veltatia.android.kiosk";
	private static final String ZERO_IP = "0.0.0.0";

    /**
     * For each WPA/WPA2 Enterprise policy whose username or password property exists but is null,
     * empty or anyType in any case, posts a notification that opens the set-new-password screen;
     * nothing is posted until setContext has supplied a context.
     */
    private void handleWiFiPolicy(){
        List<IPolicy> policies = APIFactory.getPolicyApi().getWifiPolicies("WPA/WPA2 Enterprise");

        for(IPolicy pol: policies){
            Property identity = pol.getProperty("policy.wifi.username");
            Property password = pol.getProperty("policy.wifi.password");
            pol.getId().intValue();

            boolean bGetEAPAuthentication = false;
            if (identity != null) {
                String sIdentity = identity.getValue();
                if (sIdentity == null || sIdentity.equalsIgnoreCase("") || sIdentity.equalsIgnoreCase("anyType")){
                    bGetEAPAuthentication = true;
                }
            }

            if (password != null) {
                String sPassword = password.getValue();
                if (sPassword == null || sPassword.equalsIgnoreCase("") || sPassword.equalsIgnoreCase("anyType")) {
                    bGetEAPAuthentication = true;
                }
            }

            if(bGetEAPAuthentication && context != null){
                // change system password
                Intent intent = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
                PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);
                CharSequence from = context.getString(R.string.app_name);
                String message = context.getString(R.string.wifi_setup);

                final NotificationManager nm = (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                if( nm != null ) {
                    Notification notif = Utils.createNotification(context, from, System.currentTimeMillis(), message, contentIntent);
                    notif.flags = Notification.FLAG_AUTO_CANCEL;
                    // Every such policy uses the same tag and id, so a later notification replaces
                    // the earlier one; the auto-cancel flag removes it when tapped.
                    nm.notify("SyncAPI", 98, notif);
                }

            }
        }
    }
	
	public void sync(){

        // The deferred call runs on an IO thread, so this method returns before the sync starts
        // and the debug line below may log first.
        Observable.defer(new Func0<Observable<Boolean>>() {
                             @Override
                             public Observable<Boolean> call() {
                                 // Calls the guarded sync(Context) on the factory's instance,
                                 // passing this instance's context.
                                 return Observable.just(APIFactory.getSyncAPI().sync(context));
                             }

                         })
                .subscribeOn(Schedulers.io()) // Run the Observable in an IO Thread
                .observeOn(Schedulers.io()) // Observe the results in an IO Thread
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean started) {

                        // The Wi-Fi check runs only when a new task was started, not when one was
                        // already running, and it does not wait for that task to finish.
                        if( started ){
                            handleWiFiPolicy();
                        }

                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        throwable.printStackTrace();
                    }
                });

        logger.debug("sync executed here");
	}


	/**
	 * Same guarded start as sync, but nothing runs until the caller subscribes, the caller picks
	 * the threads, and no Wi-Fi check follows.
	 */
	public Observable<Boolean> syncObservable(final Context context){
		return Observable.defer(new Func0<Observable<Boolean>>() {
			@Override
			public Observable<Boolean> call() {

				return Observable.just(APIFactory.getSyncAPI().sync(context));
			}

		});

	}

	/**
	 * Synchronized so two callers cannot both see isSync false; it returns false without starting
	 * anything when a sync is already running.
	 */
	private synchronized boolean sync(Context context) {
		if (isSync) {
			return false;
		}
		else {
			isSync = true;
			new SyncTask(context);
			return true;
		}
	}

	public void setContext(Context context){

		this.context = context;
	}

	class SyncTask implements IQueryCallback {
	    /**
	     * The first of the 15 checks runs at once and the rest follow 10 seconds apart, so the
	     * wait lasts about 140 seconds.
	     */
	    final static int MAX_RETRY = 15;
        Subscription timerSub = null;
        int retryCount = 0;
		Context context;
		public SyncTask(Context context) {
			this.context = context;
			start();
		}

		/**
		 * Any active network counts as connected, whatever its connection state.
		 */
		private boolean isNetworkConnected() {

            ConnectivityManager connectionManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = connectionManager.getActiveNetworkInfo();
            return activeNetwork != null;

		}
		/**
		 * The server update runs before isSync is cleared, so a new sync cannot start until it
		 * returns; the kiosk broadcast is sent last.
		 */
		public void queryComplete() {

			APIFactory.getEnablerAPI().updateServer();
			
			isSync = false;
			
			if(context!=null){
				context.sendBroadcast(new Intent(FILTER_KIOSK_CHECK));
			}
		}
 
		private void start(){
         // Keeps start from creating a second timer on the same task.
         if(timerSub == null) {
             APIFactory.getPhoneApi().setSyncStatus("syncProcessing",false);

             //wrap isNetworkConnected as observable on subcriber
             final Observable<Boolean> networkChecker = Observable.create(new Observable.OnSubscribe<Boolean>(){
                 @Override
                 public void call(Subscriber<? super Boolean> subscriber) {
                     subscriber.onNext(isNetworkConnected());
                     subscriber.onCompleted();
                 }
             });

             // Each tick counts an attempt and emits one network check; take ends the stream after
             // the 15th tick.
             timerSub = Observable.interval(0, 10000, TimeUnit.MILLISECONDS)
                     .take(MAX_RETRY)
                     .flatMap(new Func1<Long, Observable<Boolean>>() {
                         @Override
                         public Observable<Boolean> call(Long aLong) {
                             retryCount++;
                             return networkChecker;
                         }
                     })
                     .subscribeOn(Schedulers.io())
                     .observeOn(Schedulers.io())
                     .subscribe(new Subscriber<Boolean>() {
                         @Override
                         public void onCompleted() {
                             System.err.println("onCompleted");
                         }

                         @Override
                         public void onError(Throwable e) {
                             logger.error("Subscriber:onError(e) "+e.getLocalizedMessage());
                             isSync = false;
                         }

                         @Override
                         public void onNext(Boolean connected) {
                             logger.debug(Thread.currentThread() + "check network result:" + connected);

                             // On success the timer is stopped before the query so no further
                             // checks run, and this task is passed as the query callback; a
                             // network found on the third check, at 20 s, gives retryCount 3 and
                             // starts the query.
                             if (connected) {
                                 // This subscriber is stopped itself, since on the first tick
                                 // timerSub may not be set yet.
                                 unsubscribe();
                                 timerSub = null;
                                 logger.debug("stop check timer");
                                 APIFactory.getPhoneApi().query(SyncTask.this,context);
                             } else if (retryCount == MAX_RETRY) {
                                 logger.debug("sync failed after " + MAX_RETRY + " times retry for network ");
                                 isSync = false;
                                 //show sync failed status if failed after MAX_RETRY times
                                 APIFactory.getPhoneApi().setSyncStatus("syncNetworkFailed");
                             }
                             else{
                                 APIFactory.getPhoneApi().setSyncStatus("syncRetryingNetwork");
                             }
                         }
                     });
         }

		}

	}
}
