/*
 * Moves preferred saved Wi-Fi networks to the top of the device's connection order, and fills in
 * enterprise passwords from policy on some devices. A single shared instance starts one background
 * WifiResetHandler thread through handle, and runFlag makes sure only one run happens at a time.
 * The thread sets each listed network's priority ten above the current maximum and drops every
 * other network to 1. On 802.1X networks from certain manufacturers it copies the password from a
 * matching WPA/WPA2 Enterprise policy. It then writes each change back, saves the configuration
 * once and usually forces a disconnect and reconnect.
 */
package com.veltatia.android.policyenforcement.api.impl;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.veltatia.android.api.APIFactory;
import com.veltatia.android.policy.IPolicy;
import com.veltatia.android.utils.BeanUtil;
import com.veltatia.android.utils.Logger;
import com.veltatia.android.utils.Property;
import com.veltatia.android.utils.Utils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

public class WifiResetTask
{
    private static final Logger logger = Logger.getLogger(WifiResetTask.class);

    /**
     * Set to true before the thread starts and set back to false as the last step of run, also
     * when run ends in an exception; while it is true, further handle calls are dropped, not
     * queued.
     */
    private boolean runFlag = false;

    /**
     * Holder class, so INSTANCE is built once, when getInstance first touches this class.
     */
    private static class SingletonHandler
    {
        private static final WifiResetTask INSTANCE = new WifiResetTask();
    }

    public final static WifiResetTask getInstance()
    {
        return SingletonHandler.INSTANCE;
    }
    
    /**
     * The list and context are handed to the new thread as they are; the list holds bare SSIDs,
     * without the quotes used by WifiConfiguration.
     */
    public void handle(final List<String> ourWiFiConfigs, final Context context)
    {
        if (runFlag == false)
        {
            runFlag = true;
            WifiResetHandler wt = new WifiResetHandler(ourWiFiConfigs, context);
            wt.start();
        }
    }
    
    class WifiResetHandler extends Thread
    {
        /**
         * Property keys of the WiFi policy, i.e.
         * policy.wifi.ssid,policy.wifi.password
         */
        private static final String POLICY_WIFI_PASSWORD = "policy.wifi.password";
        /**
         * Policy property whose value is compared, quoted and case-insensitively, with a saved
         * network's SSID.
         */
        public static final String POLICY_WIFI_SSID = "policy.wifi.ssid";
        private List<String> ourWiFiConfigs = null;
        private Context context = null;
        
        public WifiResetHandler(List<String> ourWiFiConfigs, Context context)
        {
            this.ourWiFiConfigs = ourWiFiConfigs;
            this.context = context;
        }
        
        @Override
        public void run()
        {
            try
            {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                logger.debug("The WifiResetHandler start.");
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                List<WifiConfiguration> lsWifiConfigurations = wifiManager.getConfiguredNetworks();
                // A null or empty list skips all the work, but runFlag is still cleared at the end.
                if ((lsWifiConfigurations != null) && (lsWifiConfigurations.size() > 0))
                {
                    logger.debug("Found out some wifi AP.");
                    String manufacturer = Build.MANUFACTURER;
                    String osVersion = Build.VERSION.RELEASE;
                
                    // find WPA/WPA2 Enterprise config set for setting password for
                    // Moto devices
                    List<IPolicy> policies = APIFactory.getPolicyApi().getWifiPolicies(IPolicy.WPA_ENTERPRISE);
                    // Listed networks get this value plus 10, e.g. a maximum of 40 gives 50, so they
                    // outrank every unlisted network, which is set to 1.
                    int wifiMaxPriority = BeanUtil.getMaxPriority(lsWifiConfigurations);
                    for (int i = 0; i < lsWifiConfigurations.size(); i++)
                    {
                        // bump up the priority of all our WiFi networks
                        WifiConfiguration wifiConfig = lsWifiConfigurations.get(i);
                    
                        // Check if the AP is in our list
                        boolean isFound = false;
                        for (String ssid : ourWiFiConfigs)
                        {
                            // WifiConfiguration stores an SSID inside double quotes, so each list
                            // entry is wrapped before an exact, case-sensitive match, e.g. Dock1
                            // matches the stored "Dock1"; a network without an SSID matches none.
                            if (("\"" + ssid + "\"").equals(wifiConfig.SSID))
                            {
                                isFound = true;
                                break;
                            }
                        }
                    
                        boolean isMoto = false;
                        // isMoto is true only when the lower-cased manufacturer starts with one of the
                        // two prefixes and the network allows IEEE8021X key management.
                        if ((manufacturer.toLowerCase().startsWith("motorola") || manufacturer.toLowerCase().startsWith("zebra")) && wifiConfig.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X))
                            isMoto = true;
                    
                        // Listed isMoto networks are written back only if a policy supplied their
                        // password; unlisted isMoto networks are never written, so their new priority
                        // of 1 is not applied; all other networks are always written.
                        boolean needUpdate = true;
                        if (isFound)
                        {
                            wifiConfig.priority = wifiMaxPriority + 10;
                            if (isMoto)
                                needUpdate = setupPasswordForMoto(policies, wifiConfig);
                        }
                        else
                        {
                            // Networks not in our list get the lowest priority
                            wifiConfig.priority = 1;
                            if (isMoto)
                                needUpdate = false;
                        }
                    
                        if (needUpdate)
                        {
                            wifiManager.updateNetwork(wifiConfig);
                        }
                    }
                    // Called once after the loop, so it persists every updateNetwork change together.
                    wifiManager.saveConfiguration();
                
                    // The reconnect is skipped only for the named manufacturer when its release string
                    // sorts below "4.3" in plain string order, e.g. "4.2.2" skips it and "4.4"
                    // reconnects.
                    if ((manufacturer.equals("samsung")) && (osVersion.compareTo("4.3")>=0) || (!manufacturer.equals("samsung")))
                    {
                        wifiManager.disconnect();
                        wifiManager.reconnect();
                    }
                }
                logger.debug("The WifiResetHandler end.");
            }
            finally
            {
                runFlag = false;
            }
        }
        
        /**
         * Goes through every policy without stopping at the first match, so each matching policy
         * writes its password into wifiConfig and the last one wins. The password variable lives
         * outside the loop, so a later match that has no password property reuses the earlier
         * value. Returns true if any policy matched, and false at once when the SSID is null.
         */
        private boolean setupPasswordForMoto(List<IPolicy> policies, WifiConfiguration wifiConfig)
        {
            boolean found = false;
            
            // look for read WiFi password from policy
            String configedSSID = wifiConfig.SSID;
            if (configedSSID == null)
                return found;
            String propWiFiPassword = "";
            for (IPolicy policy : policies)
            {
                Property prop = policy.getProperty(POLICY_WIFI_SSID);
                if (prop == null)
                    continue;
                String propWiFiSSID = prop.getValue();
                if (propWiFiSSID == null)
                    continue;
                if (configedSSID.equalsIgnoreCase("\"" + propWiFiSSID + "\""))
                {
                    prop = policy.getProperty(POLICY_WIFI_PASSWORD);
                    if (prop != null)
                        propWiFiPassword = prop.getValue();
                        
                    // update WiFi setting for password
                    if (Utils.hasWifiEnterpriseConfig())
                        setupWifiEnterpriseConfig(propWiFiPassword, wifiConfig);
                    else
                        setupEapByReflection(propWiFiPassword, wifiConfig);
                        
                    found = true;
                }
            }
            return found;
        }
        
        private static final String INT_PASSWORD = "password";
        private static final String INT_ENTERPRISEFIELD_NAME = "android.net.wifi.WifiConfiguration$EnterpriseField";
        
        /**
         * Takes config's WifiEnterpriseConfig (or, when it has none, builds a new one by
         * reflection), sets its password only when the password is non-empty, and stores it in
         * config's enterpriseConfig field through BeanUtil. The other enterprise settings of the
         * network are kept. Any reflection failure is logged, and config keeps its old value when
         * the failure comes before the assignment.
         */
        private void setupWifiEnterpriseConfig(String propEapPassword, WifiConfiguration config)
        {
            try
            {
                Class<?> prototype = Class.forName("android.net.wifi.WifiEnterpriseConfig");
                // the network's own enterprise settings (EAP method, identity, certificates) stay
                Object wifiEnterpriseConfig = BeanUtil.get(config, "enterpriseConfig");
                if (wifiEnterpriseConfig == null)
                    wifiEnterpriseConfig = prototype.newInstance();

                if (propEapPassword != null && propEapPassword.length() > 0)
                    BeanUtil.setValue(wifiEnterpriseConfig, INT_PASSWORD, propEapPassword);
                
                BeanUtil.set(config, "enterpriseConfig", wifiEnterpriseConfig);
            }
            catch (ClassNotFoundException e)
            {
                logger.error(e);
            }
            catch (InstantiationException e)
            {
                logger.error(e);
            }
            catch (IllegalAccessException e)
            {
                logger.error(e);
            }
        }
        
        /**
         * Finds WifiConfiguration's nested EnterpriseField type, its public password field and the
         * type's setValue method, then calls setValue on config's password field value. If any of
         * these is missing, or the password is null or empty, nothing changes. Every exception is
         * logged and swallowed.
         */
        private void setupEapByReflection(String propEapPassword, WifiConfiguration config)
        {
            
            try
            {
                Class wcClass[] = WifiConfiguration.class.getClasses();
                Class wcEnterpriseField = null;
                boolean noEnterpriseFieldType = false;
                for (Class wc : wcClass)
                {
                    if (wc.getName().equals(INT_ENTERPRISEFIELD_NAME))
                    {
                        wcEnterpriseField = wc;
                        break;
                    }
                }
                if (wcEnterpriseField == null)
                    noEnterpriseFieldType = true;
                
                Field wcefFields[] = WifiConfiguration.class.getFields();
                
                Field wcefPassword = null;
                
                for (Field wcef : wcefFields)
                {
                    // An empty or null password leaves wcefPassword null, and the final guard then
                    // skips the write.
                    if (wcef.getName().equals(INT_PASSWORD) && (propEapPassword != null) && (!propEapPassword.equalsIgnoreCase("")))
                    {
                        wcefPassword = wcef;
                    }
                }
                
                Method[] wcefmMethods = null;
                Method wcefSetValue = null;
                if (!noEnterpriseFieldType)
                {
                    wcefmMethods = wcEnterpriseField.getMethods();
                    for (Method m : wcefmMethods)
                    {
                        // If several public methods are named setValue, the last one returned is
                        // the one used.
                        if (m.getName().trim().equals("setValue"))
                            wcefSetValue = m;
                    }
                }
                if (!noEnterpriseFieldType && wcefPassword != null && propEapPassword != null && propEapPassword.length() > 0)
                {
                    wcefSetValue.invoke(wcefPassword.get(config), propEapPassword);
                }
            }
            catch (Exception e)
            {
                logger.error(e);
            }
        }
    }
    
    
}
