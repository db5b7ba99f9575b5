/*
 * Persists the current OS update policy as one JSON object in the app's private file
 * osupdatepolicy.json. writeToStorage serializes through toString, and loadCurrentPolicy parses
 * the same keys back into a new instance. Loading gives null whenever the file is missing, empty
 * or unreadable. merge folds a newly received policy's configuration into this one, either
 * replacing it and zeroing status or merging in place, as Configuration decides.
 */
package com.veltatia.android.policyenforcement.api.impl.osupdate;

import android.content.Context;

import com.veltatia.android.utils.Logger;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class OSUpdatePolicyCache {
    private static Logger logger = Logger.getLogger(OSUpdatePolicyCache.class);
    public static final String OSUPDATEPOLICY_JSON = "osupdatepolicy.json";
    private static final String DEVICE_LAUNCH_APP = "dev.app.running";
    public String immutableId;
    public int status;
    public Configuration config;
    public int policyId;
    public String policyName;
    public String accessToken;
    public String launchApp = null;

    /**
     * Where did we download update file to.
     */
    public String storePath = null;

    /**
     * Merge the config of the given cache into the current one.
     * 
     * @param cache
     * @return true if the current config was replaced and the status reset
     */
    public boolean merge(OSUpdatePolicyCache cache) {
        boolean needsReset = false;

        Configuration newConfig = cache.config;
        // Requires config to be non-null on this instance. The reset path adopts the incoming
        // Configuration object itself rather than merging, and status goes back to 0.
        if (config.isNeedReset(newConfig)) {
            logger.debug("Needs to reset!");
            status = OSUpdateStatus.OSUPDATE_INIT;
            config = cache.config;
            needsReset = true;
        } else {
            logger.debug("Does not need to reset!");
            config.mergeConfig(newConfig);
        }
        return needsReset;
    }

    public static void clearCachedFile(Context context) {
        context.deleteFile(OSUPDATEPOLICY_JSON);
    }

    public String getStorePath() {
        return storePath;
    }

    public void setStorePath(String storePath) {
        this.storePath = storePath;
    }

    public static OSUpdatePolicyCache loadCurrentPolicy(Context context) {
        FileInputStream fInput = null;
        try {
            fInput = context.openFileInput(OSUPDATEPOLICY_JSON);
            byte temp[] = new byte[1024];
            int readBytes;
            ByteArrayOutputStream builder = new ByteArrayOutputStream();
            // Reads in 1024-byte chunks until read returns 0 or -1, so a 2500-byte file takes
            // three reads of 1024, 1024 and 452 bytes; the bytes are decoded together, so a
            // character split between two reads stays whole.
            while ((readBytes = fInput.read(temp)) > 0) {
                builder.write(temp, 0, readBytes);
            }
            if (builder.toString().length() != 0) {
                JSONObject json = new JSONObject(builder.toString());

                if (json != null) {
                    OSUpdatePolicyCache cache = new OSUpdatePolicyCache();
                    // immu_id, status, policyId, policyName and config are required: a missing one
                    // throws, and the catch below turns that into a null result.
                    cache.immutableId = json.getString("immu_id");
                    cache.status = json.getInt("status");
                    cache.policyId = json.getInt("policyId");
                    cache.policyName = json.getString("policyName");
                    // storagePath defaults to null when absent, but launchApp below uses optString
                    // without a default, so a missing key gives an empty string rather than null.
                    cache.storePath = json.optString("storagePath", null);

                    JSONObject jsonConfig = json.getJSONObject("config");
                    cache.config = Configuration.readObject(jsonConfig);
                    cache.launchApp = json.optString(DEVICE_LAUNCH_APP);
                    return cache;
                }
            }
        } catch (Exception e) {
            // Any failure, including a missing file, yields null, the same as an empty file.
            return null;
        } finally {
            if (null != fInput) {
                try {
                    fInput.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    @Override
    public String toString() {
        JSONObject json = new JSONObject();

        try {
            json.put("immu_id", immutableId);
            json.put("status", status);
            // config must be set, since a null config throws NullPointerException, which the
            // JSONException catch does not handle.
            json.put("config", config.getJsonObject());
            json.put("policyId", policyId);
            json.put("policyName", policyName);
            // putOpt skips null values, so a null storePath or launchApp is simply left out of the
            // file.
            json.putOpt("storagePath", storePath);
            json.putOpt(DEVICE_LAUNCH_APP, launchApp);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    public void writeToStorage(Context context) {
        FileOutputStream fOutput = null;
        try {
            String jsonStr = toString();

            // MODE_PRIVATE replaces any earlier file contents rather than appending.
            fOutput = context.openFileOutput(OSUPDATEPOLICY_JSON, Context.MODE_PRIVATE);

            fOutput.write(jsonStr.getBytes());
            fOutput.flush();
            fOutput.close();
        } catch (Exception e) {
            if (null != fOutput) {
                try {
                    fOutput.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        } finally {
            if (null != fOutput) {
                try {
                    fOutput.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

}
