/*
 * Collects device information from four adapters (Bluetooth, Wi-Fi, phone, battery) and keeps
 * sync-related status values in the property store. query registers this object as each adapter's
 * callback and asks each adapter to refresh. Each adapter reports back through processComplete
 * (one that throws counts as reported);
 * once all four have reported, the stored IQueryCallback is told and cleared so another query can
 * start. Reads, updates and deletes of context properties go to the same adapter list. Sync and
 * answer statuses are pushed through replay subjects whose observers receive values on the Android
 * main thread; clearSubjects drops the subjects and the observable getters rebuild them on demand.
 */
package com.veltatia.android.api.impl;

import android.content.Context;

import com.veltatia.android.adapter.AdapterFactory;
import com.veltatia.android.adapter.IContext;
import com.veltatia.android.adapter.IPhoneAdapter;
import com.veltatia.android.adapter.impl.PhoneContext;
import com.veltatia.android.api.APIFactory;
import com.veltatia.android.api.IPhoneAPI;
import com.veltatia.android.callback.IContextCallback;
import com.veltatia.android.callback.IQueryCallback;
import com.veltatia.android.utils.Logger;
import com.veltatia.android.utils.Property;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.subjects.ReplaySubject;

/**
 * This class is used to manage various phone information 
 *
 */

public class PhoneAPI implements IPhoneAPI, IContextCallback {
	private static Logger logger = Logger.getLogger(PhoneAPI.class);
	
	/**
	 * Values written under Sync.Status and emitted to statusObservable subscribers; getSyncStatus
	 * falls back to syncNone when nothing is stored.
	 */
	public static final String syncApplyingWiFi = "syncApplyingWiFi";
	public static final String syncComplete = "syncComplete";
	public static final String syncDownloadingFile = "syncDownloadingFile";
	public static final String syncDownloadFileFailed = "syncDownloadFileFailed";
	public static final String syncFailed = "syncFailed";
	public static final String syncInstallingSoftware = "syncInstallingSoftware";
	public static final String syncInstallSoftwareFailed = "syncInstallSoftwareFailed";
	public static final String syncNetworkFailed = "syncNetworkFailed";
	public static final String syncNone = "syncNone";
	public static final String syncProcessing = "syncProcessing";
	public static final String syncRetryingNetwork = "syncRetryingNetwork";
	public static final String syncStopped = "syncStopped";
	public static final String syncSaveFileFailed = "syncSaveFileFailed";
	public static final String syncSetInformationFailed = "syncSetInformationFailed";
	
	
	/**
	 * Field initializers run before this body, so sensors already exists here; the add order fixes
	 * the order in which every loop visits the adapters, which decides getContextProperty's
	 * result.
	 */
	public PhoneAPI(){
		sensors.add(AdapterFactory.createBluetooth());
		sensors.add(AdapterFactory.createWifi());
		sensors.add(AdapterFactory.createPhone());
		sensors.add(AdapterFactory.createBattery());
	}
	
	/**
	 * A ReplaySubject keeps every value it has emitted and replays them to each new subscriber, so
	 * a late observer still sees the full status history. Both fields are null after clearSubjects
	 * until an observable getter recreates them.
	 */
	private ReplaySubject<String> syncStatus = ReplaySubject.create();
	private ReplaySubject<Integer> ansStatus= ReplaySubject.create();
	
	/**
	 * Non-null exactly while a query is in progress; query uses it as its busy flag.
	 */
	private IQueryCallback callback = null;
	
	
	private List<IPhoneAdapter> sensors = new ArrayList<IPhoneAdapter>();
	
	/**
	 * Static, so it is shared by all instances; getNewSeqNum hands out 0, 1, 2 and so on,
	 * restarting from 0 each time the class is loaded.
	 */
	private static long seqNum = 0;
	
	/**
	 * Completion flags, one per adapter, set by processComplete and summed by queryStatus.
	 */
	private boolean bBluetooth;
	private boolean bWiFi;
	private boolean bPhone;
	private boolean bBattery;
	
	@Override
	public boolean query(IQueryCallback newCallback, Context newAndroidContext) {
		boolean queryStarted = false;
		if (callback == null){ //no query running
			queryStarted = true;
			callback = newCallback;
			// Flags are cleared before any adapter starts, so a stale true from an earlier run
			// cannot finish this query early.
			resetFlags();
			for (IPhoneAdapter sensor: sensors){
				try {
					sensor.registerCallback(this);
					sensor.queryContext(newAndroidContext);
				} catch(Exception e){
					PhoneAPI.logger.error(e.getLocalizedMessage(), e);
					// A failed adapter counts as reported (its class name is its caller name), so
					// the query still completes.
					processComplete(sensor.getClass().getSimpleName());
				}

			}

		}
		
		return queryStarted;
	}

	@SuppressWarnings("unused")
	private IContext createStatus(String status, String percent) {
		IContext context = new PhoneContext();
		Property prop = new Property("Status", status);
		context.update(prop);
		prop = new Property("Status.Percent",percent);
		context.update(prop);
		return context;
	}

	@Override
	public IContext getContext() {
		// Merges the last context of each adapter, in list order, into one new PhoneContext.
		IContext result = new PhoneContext();
		for (int i=0;i<sensors.size();i++){ //aggregate!
			IPhoneAdapter sensor = sensors.get(i);
			IContext context = sensor.getLastContext();
			result.addAll(context);
		}
		return result;
	}
	
	public ReplaySubject<Integer> getReplaySubject(){
		return ansStatus;
	}
	
	@Override
	public String getUUID() {
		return APIFactory.getPropertyStoreApi().getItem("UUID");
	}
	
	@Override
	public long getNewSeqNum() {
		return seqNum++;
	}

	@Override
	public void update(String name, String value) {
		PhoneAPI.logger.info("Updating " + name + " with " + value);
		for (int i=0;i<sensors.size();i++){ //aggregate!
			IPhoneAdapter sensor = sensors.get(i);
			sensor.updateContext(name, value);
		}
	}

	@Override
	public String getContextProperty(String name) {
		// Returns the empty string when no adapter has the property. When several adapters have
		// it, the last one in list order wins: a name present in both the Wi-Fi and battery
		// contexts yields the battery value.
		String result = "";
		for (int i=0;i<sensors.size();i++){ //aggregate!
			IPhoneAdapter sensor = sensors.get(i);
			IContext context = sensor.getLastContext();
			if (context.get(name) != null){
				result = context.get(name).getValue();
			}
		}
		return result;
	}
	
	private void resetFlags(){
		this.bBluetooth = false;
		this.bWiFi = false;
		this.bPhone = false;
		this.bBattery = false;
	}

	@Override
	public void processComplete(String newCaller) {
		if (newCaller.equalsIgnoreCase("BatteryAdapter")){
			this.bBattery = true;
		} else if (newCaller.equalsIgnoreCase("BluetoothAdapter")){
			this.bBluetooth = true;
		} else if (newCaller.equalsIgnoreCase("PhoneAdapter")){
			this.bPhone = true;
		} else if (newCaller.equalsIgnoreCase("WiFiAdapter")){
			this.bWiFi = true;
		}
		// Each flag adds 0.25, which is exact in binary, so four reports sum to exactly 1.0 and
		// this comparison holds; after three reports the sum is 0.75 and nothing happens. Clearing
		// callback afterwards lets query accept the next request.
		if (queryStatus() == 1){
			callback.queryComplete();
			resetFlags();
			callback = null;
		}
	}

	private double queryStatus(){
		double status = 0.0;
		if (this.bBluetooth){
			status += 0.25;
		}
		if (this.bWiFi){
			status += 0.25;
		}
		if (this.bPhone){
			status += 0.25;
		}
		if (this.bBattery){
			status += 0.25;
		}
		return status;
	}

	@Override
	public boolean isRegistered() {
		// Only a stored 1 (compared case-insensitively) counts as registered; a missing value is
		// written to the store as 0 on first read.
		String propRegisteredStr = APIFactory.getPropertyStoreApi().getItem("Registered");
		boolean registered;
		if (propRegisteredStr == null){
			APIFactory.getPropertyStoreApi().setItem("Registered", "0");
			registered=false;
		} else {
			registered = propRegisteredStr.equalsIgnoreCase("1");
		}
		return registered;
	}

	@Override
	public void delete(String name) {
		PhoneAPI.logger.info("Deleting " + name);
		for (int i=0;i<sensors.size();i++){ //aggregate!
			IPhoneAdapter sensor = sensors.get(i);
			sensor.deleteContext(name);
		}		
	}

	@Override
	public String getSyncStatus(){
		String propSyncStatus = APIFactory.getPropertyStoreApi().getItem("Sync.Status");
		if (propSyncStatus == null){
			propSyncStatus= PhoneAPI.syncNone;
		}
		// A stored syncFailed is reported as syncSetInformationFailed when the set-information
		// status contains 0; that status's default of 1 leaves the failure unchanged.
		if (propSyncStatus.equals(PhoneAPI.syncFailed)&&getSetInformationStatus().contains("0")){
			propSyncStatus= PhoneAPI.syncSetInformationFailed;
		}
		return propSyncStatus;
	}
	
	@Override
	public synchronized void setAnsStatus(int status){
		if (ansStatus!=null){
			ansStatus.onNext(status);
		}		
	}
	
	@Override
	public void setSyncStatus(String status){
		setSyncStatus(status, true);
	}

	@Override
	public void setSyncStatus(String status, boolean updateStatus){
		// The raw status is stored before mapping, so the store keeps syncFailed while subscribers
		// receive syncSetInformationFailed; getSyncStatus applies the same mapping when reading
		// the value back.
		APIFactory.getPropertyStoreApi().setItem("Sync.Status", status);
			if(status.equals(PhoneAPI.syncFailed)&&getSetInformationStatus().contains("0")){
				status = PhoneAPI.syncSetInformationFailed;
			}
			 synchronized (this){	 
				 if (syncStatus!=null){
					 syncStatus.onNext(status);
				 }
			 }
	}
	
	@Override
	public String getApplyFileStatus(){
		// The apply, set-information and connect statuses all follow this pattern: a missing key
		// reads as 1.
		String applyFileStatus = APIFactory.getPropertyStoreApi().getItem("Apply.File.Status");
		if (applyFileStatus == null){
			applyFileStatus= "1";
		}
		return applyFileStatus;
	}
	
	@Override
	public void setApplyFileStatus(String status){
		APIFactory.getPropertyStoreApi().setItem("Apply.File.Status", status);
	}
	
	@Override
	public String getApplySoftwareStatus(){
		String applySoftwareStatus = APIFactory.getPropertyStoreApi().getItem("Apply.Software.Status");
		if (applySoftwareStatus == null){
			applySoftwareStatus= "1";
		}
		return applySoftwareStatus;
	}
	
	@Override
	public void setApplySoftwareStatus(String status){
		APIFactory.getPropertyStoreApi().setItem("Apply.Software.Status", status);
	}
	
	@Override
	public String getSetInformationStatus(){
		String setInformationStatus = APIFactory.getPropertyStoreApi().getItem("set_information_status");
		if (setInformationStatus == null){
			setInformationStatus= "1";
		}
		return setInformationStatus;
	}
	
	@Override
	public String getConnectStatus(){
		String connectStatus = APIFactory.getPropertyStoreApi().getItem("set_connect_status");
		if (connectStatus == null){
			connectStatus= "1";
		}
		return connectStatus;
	}
	
	@Override
	public void setSetInformationStatus(String status){
		APIFactory.getPropertyStoreApi().setItem("set_information_status", status);
	}
	
	public String getSetInformationStatus(String status){
		String setInformationStatus = APIFactory.getPropertyStoreApi().getItem("set_information_status");
		if (setInformationStatus == null){
			setInformationStatus= "1";
		}
		return setInformationStatus;
	}
	
	@Override
	public void setConnectStatus(String status){
		APIFactory.getPropertyStoreApi().setItem("set_connect_status", status);
	}

	@Override
	public synchronized void clearSubjects() {
		syncStatus = null;
		ansStatus = null;
	}
	
	@Override
	public synchronized Observable<String> statusObservable(){
		if (syncStatus == null){
			syncStatus = ReplaySubject.create();
		}
		// observeOn delivers values to subscribers on the Android main thread, whichever thread
		// called setSyncStatus.
		return syncStatus.observeOn(AndroidSchedulers.mainThread());
	}

	@Override
	public synchronized Observable<Integer> ansStatusObservable(){
		if (ansStatus == null){
			ansStatus = ReplaySubject.create();
		}
		return ansStatus.observeOn(AndroidSchedulers.mainThread());
	}



}
