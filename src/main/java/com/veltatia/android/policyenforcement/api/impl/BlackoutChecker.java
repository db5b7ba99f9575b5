/*
 * Turns a blackout property set into a list of conditions and answers whether all of them hold
 * right now. The conditions are an HH:mm time window, required networks, a minimum battery level
 * and a charging state. setPolicy validates the options through fillCon, then writes them with the
 * policy id to a cache file in the app's files directory; eval and getSyncOnPowerLag lazily
 * rebuild the same state from that file through initilize. eval stores its verdict under
 * blackout.status in the property store unless an error message is stored there. forceUpdate makes
 * only the next eval return false, and unEnforce deletes the file and clears the in-memory state.
 */
package com.veltatia.android.policyenforcement.api.impl;

import android.content.Context;
import android.support.annotation.NonNull;

import com.veltatia.android.api.APIFactory;
import com.veltatia.android.enterprisefiles.ConfigFileHandler;
import com.veltatia.android.policy.IPolicy;
import com.veltatia.android.policyenforcement.api.impl.blackout.BatteryCondition;
import com.veltatia.android.policyenforcement.api.impl.blackout.Condition;
import com.veltatia.android.policyenforcement.api.impl.blackout.NetworkCondition;
import com.veltatia.android.policyenforcement.api.impl.blackout.TimeCondition;
import com.veltatia.android.utils.Logger;
import com.veltatia.android.utils.Property;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

public class BlackoutChecker {

    public static final String IM_ID = "imId";
    public static final String START = "start";
    public static final String END = "end";
    public static final String NETWORK_WIFI = "network_wifi";
    public static final String NETWORK_ETHERNET = "network_ethernet";
    public static final String NETWORK_CELLULAR = "network_cellular";
    public static final String BATTERY = "min_battery";
    public static final String POWER_CHARGING = "power_charging";
    public static final String SYNC_ONPOWER = "synconpower";
    public static final String SYNC_ONPOWER_LAG = "synconpowerlag";
    /**
     * Sentinel kept in syncOnPowerLag whenever synconpower is absent or not exactly "true" after
     * trimming.
     */
    public static final int NO_SYNC_ONPOWER_LAG = -1;
    /**
     * Lag used when synconpower is "true" but no synconpowerlag value is given.
     */
    public static final int DEFAULT_SYNC_ON_POWER_INTERVAL = 60;
    public static final String BLACKOUT_STATUS = "blackout.status";
    /**
     * Marker written by fillCon to replace a stored error message; anyErrorOfConfig counts it as a
     * non-error status, so eval may overwrite it again.
     */
    public static final String STATUS_ERASE_CONFIG_ERROR = "";
    public static final String MIN_BATTERY_HAS_TO_BETWEEN_10_100 = "min_battery has to between 10~100";
    public static final String MIN_BATTERY_HAS_TO_BE_INTEGER = "min_battery has to be integer";
    public static final String POWER_CHARGING_HAS_TO_BE_TRUE_OR_FALSE = "power_charging has to be true or false";
    public static final String START_OR_END_HAS_TO_BE_HH_MM = "start or end has to be HH:mm";
    public static final String START_AND_END_NEED_TO_BE_PAIRED = "start and end need to be paired";


    public static final String BLACKOUT_TRUE = "true";
    public static final String BLACKOUT_FALSE = "false";
    public static final String VALUE_HAS_BE_TRUE_LOWERCASE = " value has be true(lowercase)";


    /**
     * Shared by every instance; buildConditions parses and then re-formats through it, so
     * TimeCondition always receives strings in this pattern.
     */
    private static SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
    public int syncOnPowerLag;
    private final String BLACKOUT_FILE_NAME = "veltatia_blackout.ini";
    private static final Logger log = Logger.getLogger(BlackoutChecker.class);
    private List<Condition> conditions;
    /**
     * Becomes true only once initilize has run with a non-null context and without an exception;
     * until then eval and getSyncOnPowerLag keep retrying the load.
     */
    private boolean init = false;
    /**
     * One-shot flag consumed by the next eval call.
     */
    private boolean forceSync = false;
    /**
     * Policy id of the active blackout payload; null means no blackout policy is held, which is
     * what setPolicy(null) checks before un-enforcing.
     */
    private String imId = null;


    public BlackoutChecker() {
        this.syncOnPowerLag = NO_SYNC_ONPOWER_LAG;
    }

    public void notifyStatus(String status) {
        if (APIFactory.getPropertyStoreApi() != null) {
            APIFactory.getPropertyStoreApi().setItem(BLACKOUT_STATUS, status);
        }
    }

    public String getCurrentPayloadImid() {
        return imId;
    }

    /**
     * May trigger the lazy load, so the value reflects the cache file even before any eval call.
     */
    public int getSyncOnPowerLag() {
        if (!init) {
            initilize();
        }
        return syncOnPowerLag;
    }

    /**
     * A null option set means blackout is disabled: existing state is removed only if a policy id
     * is held, and true is returned. Otherwise fillCon runs first, so invalid options throw before
     * imId or the cache file change. The exception message is then stored as the status and false
     * is returned.
     */
    public boolean setPolicy(String policyImuId, Properties blackoutOptions) {
        if (blackoutOptions == null) {
            log.debug("blackout mode is disable");
            if (imId != null) {
                unEnforce();
            }
            return true;
        }
        try {
            fillCon(blackoutOptions);
            this.imId = policyImuId;
            // Adds the id to the caller's Properties so it is written to the file and initilize
            // can recover it with getConfig(IM_ID).
            blackoutOptions.put(IM_ID, imId);
            Context context = APIFactory.getApplicationContext();
            if (context != null) {
                File cacheFile = getBlackoutCacheFile(context);
                if (!cacheFile.exists()) {
                    cacheFile.createNewFile();
                }
                ConfigFileHandler.createConfigFileHandler(cacheFile.getAbsolutePath(), false).replace(blackoutOptions);
            }
        } catch (Exception ex) {
            log.error("set blackout get exception:" + ex);
            notifyStatus(ex.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Rebuilds conditions and the sync-on-power lag from one property set; used both for new
     * policies and for reloading the cache file.
     */
    private void fillCon(Properties blackoutOptions) throws Exception {
        // Kept aside until the sync-on-power options are read too, so a rejected set changes nothing.
        List<Condition> conditions = buildConditions(blackoutOptions);
        readSyncOnPowerConfigs(blackoutOptions);
        this.conditions = conditions;
        // Clears a leftover error. Example: a failed setPolicy stored "min_battery has to be
        // integer"; the next successful fillCon sees it, writes the marker, and the following eval
        // is again allowed to store "true" or "false".
        if(anyErrorOfConfig()){
            notifyStatus(STATUS_ERASE_CONFIG_ERROR);
        }
    }

    /**
     * Returns an empty list when no recognised keys are present, or null for null input; any
     * invalid value aborts the whole build with an exception whose message is one of the constants
     * above.
     */
    public List<Condition> buildConditions(Properties blackoutOptions) throws Exception {
        if (blackoutOptions == null) return null;
        List<Condition> conditions = new ArrayList<>();

        String configStartTime = blackoutOptions.getProperty(START);
        Date startTime = null;
        if (configStartTime != null) {
            // getTime validates the range first, since parsing alone would accept out-of-range
            // values.
            startTime = sdf.parse(getTime(configStartTime));
        }


        Date endTime = null;
        String configEndTime = blackoutOptions.getProperty(END);
        if (configEndTime != null) {
            endTime = sdf.parse(getTime(configEndTime));
        }

        // Only both-or-neither is accepted; a lone start or end throws
        // START_AND_END_NEED_TO_BE_PAIRED.
        if (startTime == null && endTime == null) {

        } else if (startTime != null && endTime != null) {
        } else {
            throw new Exception(START_AND_END_NEED_TO_BE_PAIRED);
        }

        if (startTime != null && endTime != null) {
            // Round-tripping through the format gives TimeCondition the HH:mm text, e.g. "08:05"
            // stays "08:05".
            conditions.add(new TimeCondition(sdf.format(startTime), sdf.format(endTime)));
        }

        // Each flag is 1 for "true" and 0 when absent; any other value throws, so "false" is
        // rejected rather than ignored.
        int requireWifi = getNetworkConfig(blackoutOptions, NETWORK_WIFI);
        int requireCellular = getNetworkConfig(blackoutOptions, NETWORK_CELLULAR);
        int requireEther = getNetworkConfig(blackoutOptions, NETWORK_ETHERNET);

        if (requireCellular != Condition.FLAG_UNCHECK || requireEther != Condition.FLAG_UNCHECK || requireWifi != Condition.FLAG_UNCHECK) {
            conditions.add(new NetworkCondition(requireWifi, requireCellular, requireEther));
        }

        // Zero means no battery requirement; a given value must lie in 10..100 inclusive, so "5"
        // or "101" throws.
        int minBattery = 0;
        String configMinBattery = blackoutOptions.getProperty(BATTERY);
        if (configMinBattery != null) {
            try {
                minBattery = Integer.parseInt(configMinBattery.trim());
            } catch (Exception e) {
                throw new Exception(MIN_BATTERY_HAS_TO_BE_INTEGER);
            }
            if (minBattery < 10 || minBattery > 100) {
                throw new Exception(MIN_BATTERY_HAS_TO_BETWEEN_10_100);
            }
        }
        // Encoded as 0 for absent, 1 for "true" and 2 for "false"; values are compared
        // case-sensitively after trimming.
        int requirePower = Condition.FLAG_UNCHECK;
        String configPower = blackoutOptions.getProperty(POWER_CHARGING);
        if (configPower != null) {
            configPower = configPower.trim();
            if (configPower.equals(BLACKOUT_TRUE) || configPower.equals(BLACKOUT_FALSE)) {
                if (Boolean.valueOf(configPower.trim())) {
                    requirePower = Condition.FLAG_CHECK_ON;
                } else {
                    requirePower = Condition.FLAG_CHECK_OFF;
                }
            } else {
                throw new Exception(POWER_CHARGING_HAS_TO_BE_TRUE_OR_FALSE);
            }
        }
        // Battery level and charging state share one BatteryCondition, added when either is set.
        if (minBattery != 0 || requirePower != Condition.FLAG_UNCHECK) {
            conditions.add(new BatteryCondition(minBattery, requirePower));
        }
        return conditions;
    }

    /**
     * Accepts exactly five characters after trimming, split by a colon into hour 0..23 and minute
     * 0..59, so "8:05" (four characters) is rejected. Non-numeric parts such as "ab:cd" throw
     * NumberFormatException from parseInt, whose message becomes the status instead of
     * START_OR_END_HAS_TO_BE_HH_MM.
     */
    private String getTime(String configTime) throws Exception {
        String value = configTime.trim();
        if (value.length() == 5) {
            String[] twoParts = value.split(":");
            if (twoParts.length == 2) {
                String hour = twoParts[0];
                String min = twoParts[1];
                int intHour = Integer.parseInt(hour);
                int intMin = Integer.parseInt(min);
                if (intHour < 24 && intHour >= 0) {
                    if (intMin >= 0 && intMin <= 59) {

                    } else {
                        throw new Exception(START_OR_END_HAS_TO_BE_HH_MM);
                    }
                } else {
                    throw new Exception(START_OR_END_HAS_TO_BE_HH_MM);
                }
            } else {
                throw new Exception(START_OR_END_HAS_TO_BE_HH_MM);
            }
        } else {
            throw new Exception(START_OR_END_HAS_TO_BE_HH_MM);
        }

        return value;
    }

    /**
     * Builds the error text from the key itself, e.g. "network_wifi value has be true(lowercase)".
     */
    private int getNetworkConfig(Properties blackoutOptions, String key) throws Exception {
        int config = Condition.FLAG_UNCHECK;
        String configValue = blackoutOptions.getProperty(key);
        if (configValue != null) {
            if (configValue.trim().equals(BLACKOUT_TRUE)) {
                config = Condition.FLAG_CHECK_ON;
            } else {
                throw new Exception(key + VALUE_HAS_BE_TRUE_LOWERCASE);
            }
        }
        return config;
    }

    /**
     * Recognises a pushed file by its policy.file.name property equalling the blackout cache file
     * name.
     */
    public boolean isBlackoutFile(IPolicy policy) {
        Property fileNameProp = policy.getProperty(PolicyEnforceConst.POLICY_FILE_NAME);
        if (fileNameProp != null) {
            return BLACKOUT_FILE_NAME.equals(fileNameProp.getValue());
        }
        return false;
    }

    public void forceUpdate() {
        forceSync = true;
    }

    /**
     * Any stored status other than "true", "false" or the erase marker is treated as an error
     * message left by setPolicy.
     */
    private boolean anyErrorOfConfig() {
        String status = APIFactory.getPropertyStoreApi().getItem(BLACKOUT_STATUS);
        return status != null && !status.equals(BLACKOUT_TRUE) && !status.equals(BLACKOUT_FALSE) && !status.equals(STATUS_ERASE_CONFIG_ERROR);
    }

    /**
     * Returns true when blackout applies now. It is false when forced once, when state could not
     * be loaded, or when any condition fails.
     */
    public boolean eval() {
        if (forceSync) {
            forceSync = false;
            return false;
        }
        if (!init) {
            initilize();
        }
        // init can still be false here if the context was null or loading the file threw.
        if (init) {
            boolean result = evalConditions(conditions, APIFactory.getApplicationContext());
            // Keeps an error message visible instead of hiding it behind a normal verdict.
            if (!anyErrorOfConfig()) {
                notifyStatus(result ? BLACKOUT_TRUE : BLACKOUT_FALSE);
            }
            if (result) {
                log.debug("all condition checks, blackout this time");
            }
            return result;
        }
        return false;
    }

    /**
     * Logical AND of all conditions, stopping at the first that fails; an empty or null list never
     * blacks out.
     */
    public boolean evalConditions(List<Condition> conditions, Context context) {
        if (conditions == null || conditions.size() == 0) {
            return false;
        }
        for (Condition c : conditions) {
            if (!c.blackoutOnCondition(context)) {
                log.debug("check c:" + c.getClass().getSimpleName() + " failde, then don't blackout this time");
                return false;
            }
        }
        return true;
    }

    /**
     * init stays true, so later eval calls evaluate the now-null conditions and return false
     * without reloading the file.
     */
    public void unEnforce() {
        Context context = APIFactory.getApplicationContext();
        if (context != null) {
            log.debug("remove blackout config");
            File cacheFile = getBlackoutCacheFile(context);
            cacheFile.delete();
            if (APIFactory.getPropertyStoreApi() != null) {
                APIFactory.getPropertyStoreApi().setItem(BLACKOUT_STATUS, BLACKOUT_FALSE);
            }
        }
        this.imId = null;
        this.conditions = null;
        this.syncOnPowerLag = NO_SYNC_ONPOWER_LAG;
    }

    @NonNull
    private File getBlackoutCacheFile(Context context) {
        File filesDir = context.getFilesDir();
        String path = filesDir.getPath();
        path += "/" + BLACKOUT_FILE_NAME;
        return new File(path);
    }

    /**
     * A missing file still marks init true with no conditions; an exception leaves init false so
     * the next call tries again.
     */
    private void initilize() {
        try {
            Context context = APIFactory.getApplicationContext();
            if (context != null) {
                File f = getBlackoutCacheFile(context);
                if (f.exists()) {
                    ConfigFileHandler handler = ConfigFileHandler.createConfigFileHandler(f.getAbsolutePath(), false);
                    Properties p = handler.getProperties();
                    fillCon(p);
                    this.imId = handler.getConfig(IM_ID);
                }
                init = true;
            }
        } catch (Exception ex) {
            log.debug("initlize blackout failed:" + ex.getLocalizedMessage());
        }
    }


    /**
     * The lag is parsed without trimming, so a value such as " 30" throws NumberFormatException up
     * through fillCon.
     */
    public void readSyncOnPowerConfigs(Properties p) throws Exception {
        String syncOnpowerStr = p.getProperty(SYNC_ONPOWER);
        if (syncOnpowerStr != null && BLACKOUT_TRUE.equals(syncOnpowerStr.trim())) {
            String syncLag = p.getProperty(SYNC_ONPOWER_LAG);
            if (syncLag != null) {
                this.syncOnPowerLag = Integer.parseInt(syncLag);
            } else {
                this.syncOnPowerLag = DEFAULT_SYNC_ON_POWER_INTERVAL;
            }
        } else {
            this.syncOnPowerLag = NO_SYNC_ONPOWER_LAG;
        }
    }
}
