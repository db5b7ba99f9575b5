package com.veltatia.android.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltatia.android.DeviceAdmin;
import com.veltatia.android.R;
import com.veltatia.android.api.APIFactory;
import com.veltatia.android.api.IPropertyStoreAPI;
import com.veltatia.android.policyenforcement.api.impl.AbstractRestrictionsPolicyEnforcement;
import com.veltatia.android.policyenforcement.api.impl.AbstractSecurityPolicyEnforcement;
import com.veltatia.android.policyenforcement.api.impl.osupdate.OSUpdatePolicyHandler;
import com.veltatia.android.utils.Logger;
import com.veltatia.android.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class AbstractPolicyEnforcementService extends Service
{
    protected static Logger mLogger = Logger.getLogger(AbstractPolicyEnforcementService.class);
    /**
     * Assigned in onCreate; methods that use it, such as the camera and email or web list
     * enforcement, need onCreate to have run first.
     */
    protected Context mContext;
    /**
     * The four maps are used as sets: key and value are both the package name, and a non-null get
     * means the package is listed. Concurrent maps let lookups run while lists are being rebuilt.
     */
    private ConcurrentHashMap<String,String> mRestrictedAppList  = new ConcurrentHashMap<String,String>();
    private ConcurrentHashMap<String,String> mRestrictedAppWebList  = new ConcurrentHashMap<String,String>();
    private ConcurrentHashMap<String,String> mRestrictedAppMailList = new ConcurrentHashMap<String,String>();
    private ConcurrentHashMap<String,String> mKioskModeWhiteAppList = new ConcurrentHashMap<String,String>();
    private boolean kioskMode = false;
    private boolean overrideCancel = false;
    private String kioskPackage = "";
    /**
     * An empty string means no client password; updateEnforcedRestrictionsStoreData deletes the
     * stored password in that case.
     */
    private String clientPw = "";
    private boolean allowAppInstall = true;

    @Override
    public IBinder onBind(Intent intent)
    {
        // Binding is not supported, so the service is only used as a started service.
        return null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        mLogger.debug("Service Started");

        mContext = getApplicationContext();

        // The store decides whether its enforced-restriction tables need creating; when it returns
        // false, the existing tables are reused as they are.
        boolean initERTables = APIFactory.getPropertyStoreApi().getInitEnforcedRestrictionTables(this);
        if (initERTables) {
            APIFactory.getPropertyStoreApi().initEnforcedRestrictionNewTables(this);
        }

        // Unenforcing before enforcing makes the restriction policy reapply from a clean state on
        // every service start, not stack on top of earlier settings.
        APIFactory.getPolicyEnforcement().getRestrictionsPolicyEnforcement().unEnforcePolicy(getApplicationContext());
        APIFactory.getPolicyEnforcement().getRestrictionsPolicyEnforcement().enforcePolicy(getApplicationContext());

        //OS update
        OSUpdatePolicyHandler.getInstance().enforce(mContext);
    }

    public boolean isOverrideCancel() {
        return overrideCancel;
    }

    public void setOverrideCancel(boolean overrideCancel) {
        this.overrideCancel = overrideCancel;
    }

    public String getClientPw() {
        return clientPw;
    }

    public void setClientPw(String clientPw) {
        this.clientPw = clientPw;
    }

    /**
     * enteredPw must not be null, because equals is called on it. With the default empty password,
     * only an empty entry matches.
     */
    public boolean checkClientPw (String enteredPw){
        boolean bRet = false;
        if(enteredPw.equals(clientPw)){
            bRet = true;
        }
        return bRet;
    }

    /**
     * Only the four package lists are emptied; the kiosk flag, kiosk package, install flag and
     * client password keep their values.
     */
    public void clearAllRestrictions(){
        clearAppRestrictList();
        clearRestrictedAppWebList();
        clearRestrictedAppMailList();
        clearAppKioskModeList();
    }


    public void launchApplication(String desiredPackage){
        // The package must have a launch activity. Launch intents from the package manager carry
        // FLAG_ACTIVITY_NEW_TASK, which is needed when starting an activity from a service
        // context.
        Intent intent = new Intent(getPackageManager().getLaunchIntentForPackage(desiredPackage));
        mLogger.debug("Launching package " + desiredPackage);
        startActivity(intent);

    }

    /**
     * A package that is already listed is skipped, so repeated adds produce no duplicates and no
     * extra log lines.
     */
    public void addAppToKioskModeWhiteApp(String packageName){
        if(!mKioskModeWhiteAppList.containsKey(packageName)){
            mKioskModeWhiteAppList.put(packageName, packageName);
            mLogger.debug("KioskMode WhiteList (App): adding " + packageName);
        }
    }

    public void addKioskModeWhiteListApps(List<String> appList){
        for(String app: appList){
            addAppToKioskModeWhiteApp(app);
        }

    }

    public void clearAppKioskModeList()
    {
        mKioskModeWhiteAppList.clear();
        mLogger.debug("KioskMode Whitelist (App): Clearing list");
    }

    //May be reimplemented to remove rendered Ui for ESC button
    public void hideKioskEscButton(){
        return;
    }

    /**
     * A null package name always returns false and never touches the map.
     */
    public boolean isInKioskModeWhiteApp(String packageName){

        boolean isHas = false;
        if (packageName != null){
            if (mKioskModeWhiteAppList.get(packageName) != null){
                isHas = true;
            }
            if (isHas){
                mLogger.debug("KioskMode Whitelist (App): has " + packageName);
            }
        }
        return isHas;
    }

    //May be reimplemented to show ESC button on top of rendered Ui
    public void showKioskEscButton(){
        return;
    }

    /**
     * Kiosk state is reset in three steps: package, flag, whitelist. The ESC button is not hidden
     * here, so subclasses that show it must hide it separately.
     */
    public void unenforceKioskMode(){
        setKioskPackage("");
        setKioskMode(false);
        clearAppKioskModeList();



    }

    public Boolean isKioskMode() {
        return kioskMode;
    }

    public void setKioskMode(boolean kioskMode) {
        this.kioskMode = kioskMode;
    }

    public String getKioskPackage() {
        return kioskPackage;
    }

    public void setKioskPackage(String kioskPackage) {
        this.kioskPackage = kioskPackage;
    }

    /**
     * When DeviceAdmin is not an active device admin, nothing changes, and only the log line
     * records the request.
     */
    public void enforcePolicyAppCamera(boolean cameraEnabled)
    {
        mLogger.info(String.format("Setting camera state to: %s", cameraEnabled ? "enabled" : "disabled"));

        DevicePolicyManager DPM = (DevicePolicyManager)mContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName deviceAdmin = new ComponentName(mContext,DeviceAdmin.class);
        if(DPM.isAdminActive(deviceAdmin))
        {
            DPM.setCameraDisabled(deviceAdmin, !cameraEnabled);
        }
    }

    /**
     * false blacklists every email client package reported for the device; true leaves the mail
     * list as it is and does not remove earlier entries.
     */
    public void enforcePolicyAppMail(boolean propCatMail){
        if(!propCatMail){
            List<String> emailClientPackages = AbstractRestrictionsPolicyEnforcement.getEmailClientPackages(mContext);
            for(String pkg : emailClientPackages)
                enforceMailListApp(pkg);
        }
    }

    public void enforceMailListApp(String appName)
    {
        setAppMailRestriction(appName, false);
    }

    private void setAppMailRestriction(String packageName, boolean isAllowed){
        if(isAllowed){
            mRestrictedAppMailList.remove(packageName);
            mLogger.debug("Blacklist (Email): Allowing " + packageName);
        }else{
            mRestrictedAppMailList.put(packageName, packageName);
            mLogger.debug("Blacklist (Email): Restricting " + packageName);
        }
    }

    /**
     * When the mail list is non-empty, the email client scan is rerun before the lookup, so
     * clients installed after the policy was applied are also caught. An empty list means mail is
     * not restricted, and the method returns false without scanning.
     */
    public boolean hasRestrictedMailApp(String packageName){
        boolean restricted = false;
        if ( (packageName != null) && (mRestrictedAppMailList.size() != 0 ) ) {
            enforcePolicyAppMail(false);

            if (mRestrictedAppMailList.get(packageName) != null){
                restricted = true;
            }
            if (restricted){
                mLogger.debug("Blacklist (Email): Restricting " + packageName);
            }
        }
        return restricted;
    }

    public void clearRestrictedAppMailList()
    {
        mRestrictedAppMailList.clear();
        mLogger.debug("Blacklist (Email): Clearing list");
    }

    /**
     * Encryption is not started directly. When it is requested and storage is inactive, a
     * notification is posted whose tap opens the system encryption screen. FLAG_AUTO_CANCEL
     * removes the notification once tapped.
     */
    public void enforcePolicyEncryptSDCard(boolean propCatEncrypt){
        DevicePolicyManager mdmManager =
                (DevicePolicyManager)getSystemService(Context.DEVICE_POLICY_SERVICE);
        int status = mdmManager.getStorageEncryptionStatus();

        if(propCatEncrypt && status == DevicePolicyManager.ENCRYPTION_STATUS_INACTIVE){
            Intent storageEncrypt = new Intent("android.app.action.START_ENCRYPTION");
            storageEncrypt.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            NotificationManager nm = ((NotificationManager)getSystemService(
                    NOTIFICATION_SERVICE));
            if(nm != null){
                PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                        storageEncrypt, 0);
                int notificationID = 997;//magic # to indicate an Encrypt Storage Notification
                CharSequence from = getString(R.string.app_name);
                String message = getString(R.string.storage_decryption);

                Notification notif = Utils.createNotification(this, from,
                        System.currentTimeMillis(), message, contentIntent);
                notif.flags = Notification.FLAG_AUTO_CANCEL;

                // Notifying again with the same tag and ID replaces an earlier encryption
                // notification instead of adding a second one.
                nm.notify("PolicyEnforcementService",
                        notificationID, notif);
            }
        }
    }
    /**
     * Posts a notification only when decryption is requested and storage encryption is active;
     * tapping it opens the system security settings, where the user acts.
     */
    public void enforcePolicyDecryptSDCard(boolean propCatDecrypt){
        DevicePolicyManager mdmManager =
                (DevicePolicyManager)getSystemService(Context.DEVICE_POLICY_SERVICE);
        int status = mdmManager.getStorageEncryptionStatus();

        if(propCatDecrypt && status == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE){
            Intent storageEncrypt = new Intent("android.settings.SECURITY_SETTINGS");
            storageEncrypt.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            NotificationManager nm = ((NotificationManager)getSystemService(
                    NOTIFICATION_SERVICE));
            if(nm != null){
                PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                        storageEncrypt, 0);
                int notificationID = 998;//magic # to indicate an Decrypt Storage Notification
                CharSequence from = getString(R.string.app_name);
                String message = getString(R.string.storage_decryption);

                Notification notif = Utils.createNotification(this, from,
                        System.currentTimeMillis(), message, contentIntent);
                notif.flags = Notification.FLAG_AUTO_CANCEL;

                nm.notify("PolicyEnforcementService",
                        notificationID, notif);
            }
        }
    }


    /**
     * false blacklists every browser package on the device for the web category; true leaves the
     * web list unchanged.
     */
    public void enforcePolicyWebList(boolean propCatWeb)
    {
        if(!propCatWeb){
            List<String> browserPackages = AbstractRestrictionsPolicyEnforcement
                    .getAllBrowserPackages(mContext);
            for(String pkg : browserPackages)
                enforceWebListApp(pkg);
        }
    }

    public void enforceWebListApp(String appName)
    {
        setAppWebRestriction(appName, false);
    }

    private void setAppWebRestriction(String packageName, boolean isAllowed){
        if(isAllowed){
            mRestrictedAppWebList.remove(packageName);
            mLogger.debug("Blacklist (Web): Allowing " + packageName);
        }else{
            mRestrictedAppWebList.put(packageName, packageName);
            mLogger.debug("Blacklist (Web): Restricting "+packageName);
        }
        
    }

    /**
     * Unlike hasRestrictedMailApp, no browser rescan runs here, so only packages added by earlier
     * enforcement calls are found.
     */
    public boolean hasRestrictedWebApp(String packageName)
    {
        boolean restricted = false;
        if (packageName != null){
            if (mRestrictedAppWebList.get(packageName) != null){
                restricted = true;
            }
            if (restricted){
                mLogger.debug("Blacklist (Web): Restricting " + packageName);
            }
        }
        return restricted;
    }

    public void clearRestrictedAppWebList()
    {
        mRestrictedAppWebList.clear();
        mLogger.debug("Blacklist (Web): Clearing list");
    }

    /**
     * Each package is added with restricted status; packages already listed are simply overwritten
     * with the same value.
     */
    public void addBlackListApps(List<String> newRestrictions)
    {
        for (String restrictedApp : newRestrictions)
        {
            enforceBlacklistApp(restrictedApp);
        }
    }

    public void enforceBlacklistApp(String appName)
    {
        setAppRestriction(appName, false);
    }

    /**
     * The policy value means "allowed": true removes the package from the blacklist, and false
     * adds it.
     */
    public void enforcePolicyAppUTube(boolean propAppUTube){
        setAppRestriction("com.google.android.youtube", propAppUTube);
    }

    public void enforcePolicyAppSettings(boolean propAppSettings){
        setAppRestriction("com.android.settings", propAppSettings);
        // On LG devices on 5.0 (Lollipop) or later, the vendor settings packages get the same
        // allowed or restricted state as the stock settings app.
        if(Build.MANUFACTURER.toLowerCase().equals("lge") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){//for lg device
            setAppRestriction("com.lge.settings.easy", propAppSettings);
            setAppRestriction("com.lge.settings", propAppSettings);
        }
        //if sufficient password not set, flag that the settings app needs to be opened
        if(!propAppSettings ){
            DevicePolicyManager dpm = (DevicePolicyManager) APIFactory.getApplicationContext()
                    .getSystemService(Context.DEVICE_POLICY_SERVICE);
            boolean passwordSufficient = dpm.isActivePasswordSufficient();
            if(!passwordSufficient){

                AbstractSecurityPolicyEnforcement.needOpenSettingsApp = true;
            }
        }

    }

    public boolean isAllowAppInstall() {
        return allowAppInstall;
    }

    public void enforcePolicyAppInstall(boolean propAppInstall){
        // The flag is kept so isAllowAppInstall can answer without a map lookup; the Play Store
        // and package installer entries follow the same value.
        allowAppInstall=propAppInstall;
        setAppRestriction("com.android.vending", propAppInstall);//playstore
        setAppRestriction("com.android.packageinstaller", propAppInstall);
    }

    public void enforcePolicyAppSafari(boolean propAppSafari){
        setAppRestriction("com.android.browser", propAppSafari);
        setAppRestriction("com.google.android.browser", propAppSafari);
    }

    public void enforcePolicyAppGoogleSearch(boolean allowed){
        setAppRestriction("com.google.android.googlequicksearchbox", allowed);

    }

    /**
     * Shared helper for every app blacklist policy. Removing an absent package and re-adding a
     * present one both leave the map unchanged.
     */
    private void setAppRestriction(String packageName, boolean isAllowed)
    {
        if (isAllowed){
            mLogger.debug("Blacklist (App): Allowing " + packageName);
            mRestrictedAppList.remove(packageName);
        }
        else{
            mLogger.debug("Blacklist (App): Restricting " + packageName);
            mRestrictedAppList.put(packageName, packageName);
        }
    }

    public boolean hasRestrictedApp(String packageName)
    {
        boolean restricted = false;
        if (packageName != null){
            if (mRestrictedAppList.get(packageName) != null){
                restricted = true;
            }
            if (restricted){
                mLogger.debug("Blacklist (App): has restricted " + packageName);
            }
        }
        return restricted;
    }

    public void clearAppRestrictList()
    {
        // Each blacklisted package is logged before the list is wiped, leaving a record of what
        // was cleared.
        for (String appName : mRestrictedAppList.keySet())
        {
            mLogger.info("==>>>appName: "+appName);
        }
        mRestrictedAppList.clear();
        mLogger.debug("Blacklist (App): Clearing list");
    }

    public List<ResolveInfo> getInstalledAppsOfWhiteList() {
        List<ResolveInfo> result = new ArrayList<ResolveInfo>();

        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(intent, 0);
        if (!resInfo.isEmpty()) {
            for (ResolveInfo resolveInfo : resInfo) {
                // ConcurrentHashMap.contains checks values, not keys; because each value equals
                // its key, this still matches by package name. Launcher activities of whitelisted
                // packages are kept, so an app with two launcher entries appears twice.
                if ((resolveInfo.activityInfo != null) && (mKioskModeWhiteAppList.contains(resolveInfo.activityInfo.applicationInfo.packageName))){
                    result.add(resolveInfo);
                }
            }
        }
        return result;
    }

    public ArrayAdapter<ResolveInfo> getAppWhiteListAdapter (){
        // The same list is given to the adapter and captured by getView, so position indexes both
        // consistently.
        final List<ResolveInfo> appList = getInstalledAppsOfWhiteList();
        ArrayAdapter<ResolveInfo> adapter = new ArrayAdapter<ResolveInfo>(this,R.layout.whiltelist_list_item,
                R.id.whitelist_item_name, appList){
            @Override
            public View getView(int position, View convertView, ViewGroup parent){
                View view = super.getView(position, convertView, parent);
                ImageView imageView = (ImageView) view.findViewById(R.id.whitelist_item_icon);
                TextView textView = (TextView) view.findViewById(R.id.whitelist_item_name);
                // Icon and label are loaded from the package manager for each row as it is drawn;
                // the base adapter's text is replaced with the app label.
                imageView.setBackgroundDrawable(appList.get(position).activityInfo.applicationInfo.loadIcon(getPackageManager()));
                String text = appList.get(position).activityInfo.applicationInfo.loadLabel(getPackageManager()).toString();
                textView.setText(text);
                return view;
            }
        };
        return adapter;
    }



    /**
     * Stores a difference, not a full rewrite. For example, if saved is [a, b] and restrictions is
     * [b, c], then a is deleted, c is saved, and b is left untouched.
     */
    public void updateEnforcedRestrictionsStoreData(List<String> restrictions){
        IPropertyStoreAPI storeApi = APIFactory.getPropertyStoreApi();

        List<String> savedRestrictions = storeApi.getEnforcedRestrictions();

        List<String> newRestrictions = new ArrayList<String>(restrictions);
        List<String> invalidRestrictions = new ArrayList<String>(savedRestrictions);

        newRestrictions.removeAll(savedRestrictions);
        invalidRestrictions.removeAll(restrictions);

        storeApi.deleteEnforcedRestrictions(invalidRestrictions);
        storeApi.saveEnforcedRestrictions(newRestrictions);

        // The kiosk package is persisted only while kiosk mode is on and a package is set; in
        // every other case the stored value is deleted.
        if(isKioskMode() && kioskPackage != null && !kioskPackage.isEmpty()){
            storeApi.saveEnforcedRestrictionProperty("policy.app.kioskpackagename", kioskPackage);
        }else{
            storeApi.deleteEnforcedRestrictionProperties("policy.app.kioskpackagename");
        }

        if(clientPw != null && !clientPw.isEmpty()){
            storeApi.saveEnforcedRestrictionProperty("client.admin.password", clientPw);
        }else{
            storeApi.deleteEnforcedRestrictionProperties("client.admin.password");
        }


        // Each in-memory list is synced under its own property key, using the same add-and-delete
        // difference.
        updateEnforcedRctStoreAppList("policy.app.blacklist.package.name",
                getAppPackages(mRestrictedAppList));

        updateEnforcedRctStoreAppList("policy.app.allow.category.web",
                getAppPackages(mRestrictedAppWebList));

        updateEnforcedRctStoreAppList("policy.app.allow.category.mail",
                getAppPackages(mRestrictedAppMailList));

        updateEnforcedRctStoreAppList("policy.app.kioskmode.whitelist.package.name",
                getAppPackages(mKioskModeWhiteAppList));

    }

    /**
     * Only keys are collected; since values equal keys, the values add nothing.
     */
    private List<String> getAppPackages(ConcurrentHashMap<String, String> restrictedAppList) {
        List<String> appPackages = new ArrayList<String>();
        for (Map.Entry<String, String> entry : restrictedAppList.entrySet()) {
            appPackages.add(entry.getKey());
        }
        return appPackages;
    }


    private void updateEnforcedRctStoreAppList(String restrictionType, List<String> appPackages) {
        IPropertyStoreAPI storeApi = APIFactory.getPropertyStoreApi();

        // For example, with saved [x, y] and current [y], x is deleted and nothing new is saved;
        // with an empty current list, every saved package under this key is deleted.
        List<String> savedAppPackages = storeApi.getEnforcedRestrictionProperties(restrictionType);

        List<String> newPackages = new ArrayList<String>(appPackages);
        List<String> invalidPackages = new ArrayList<String>(savedAppPackages);

        newPackages.removeAll(savedAppPackages);
        invalidPackages.removeAll(appPackages);

        //delete out of date package names
        storeApi.deleteEnforcedRestrictionProperties(restrictionType, invalidPackages);
        //add new package names
        storeApi.saveEnforcedRestrictionProperties(restrictionType, newPackages);


    }


}
