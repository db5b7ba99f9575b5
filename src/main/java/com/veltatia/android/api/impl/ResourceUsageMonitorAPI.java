/*
 * Tracks mobile data, voice-call minutes and text characters in a ResourceUsageBean held by the
 * store from APIFactory.getResourceUsageTrackerStoreAPI(). Each query reloads the bean and adds
 * the mobile traffic seen since the previous query. It then recomputes call minutes from the call
 * log since the bean's start date, copies the text counts from the store, and saves the bean back.
 * The getters read the bean as it was last loaded or queried. queryPeriod and resetDay are only
 * held and returned.
 */
package com.veltatia.android.api.impl;

import android.content.Context;
import android.database.Cursor;
import android.net.TrafficStats;
import android.provider.CallLog;

import com.veltatia.android.api.APIFactory;
import com.veltatia.android.api.IResourceUsageMonitorAPI;
import com.veltatia.android.beans.ResourceUsageBean;

public class ResourceUsageMonitorAPI implements IResourceUsageMonitorAPI {
    /**
     * Matched against the call log TYPE column. These equal CallLog.Calls.INCOMING_TYPE and
     * OUTGOING_TYPE.
     */
    private static final String VOICE_TYPE_INCOMING = "1";
    private static final String VOICE_TYPE_OUTGOING = "2";

    private Context context;
    private long queryPeriod;
    private int resetDay;
    private ResourceUsageBean resourceUsage;

    public ResourceUsageMonitorAPI(long queryPeriodIn, int newResetDay, Context contextIn) {
        queryPeriod = queryPeriodIn;
        resetDay = newResetDay;
        // Loaded here so the getters return stored values before the first query.
        resourceUsage = APIFactory.getResourceUsageTrackerStoreAPI().getResourceUsage();
        context = contextIn;
    }

    /**
     * Passing true zeroes both baselines, so this query re-baselines from the current counters and
     * adds no data for the interval.
     */
    @Override
    public void query(boolean resetStartDataBytes) {
        resourceUsage = APIFactory.getResourceUsageTrackerStoreAPI().getResourceUsage();

        if (resetStartDataBytes) {
            resourceUsage.setStartDataBytesSent(0);
            resourceUsage.setStartDataBytesReceived(0);
        }

        long txBytes = this.getDataUsedOutgoing();
        long rxBytes = this.getDataUsedIncoming();
        // A zero baseline means none is set yet. The current counter becomes the baseline, so the
        // delta added below is zero.
        if (resourceUsage.getStartDataBytesSent() == 0) // Initialize the first time only
        {
            resourceUsage.setStartDataBytesSent(txBytes);
        }
        if (resourceUsage.getStartDataBytesReceived() == 0) // Initialize the first time only
        {
            resourceUsage.setStartDataBytesReceived(rxBytes);
        }

        // Adds the traffic since the previous query. For example, baseline 1000, counter 1500 and
        // a total of 200 give a new total of 700.
        resourceUsage.setDataBytesSent(resourceUsage.getDataBytesSent() + (txBytes - resourceUsage.getStartDataBytesSent()));
        resourceUsage.setDataBytesReceived(resourceUsage.getDataBytesReceived() + (rxBytes - resourceUsage.getStartDataBytesReceived()));

        // Set the start values back to the current values
        resourceUsage.setStartDataBytesSent(txBytes);
        resourceUsage.setStartDataBytesReceived(rxBytes);

        // Voice minutes are recomputed from the call log on every query rather than accumulated
        // like the data totals.
        resourceUsage.setVoiceMinutesOutgoing(this.getMinutesUsedOutgoing());
        resourceUsage.setVoiceMinutesIncoming(this.getMinutesUsedIncoming());

        resourceUsage.setTextCharactersSent(this.getTextCharactersOutgoing());
        resourceUsage.setTextCharactersReceived(this.getTextCharactersIncoming());

        APIFactory.getResourceUsageTrackerStoreAPI().setResourceUsage(resourceUsage);
    }

    @Override
    public void clear() {
        // Discards all accumulated totals by saving a new bean to the store.
        resourceUsage = new ResourceUsageBean();
        APIFactory.getResourceUsageTrackerStoreAPI().setResourceUsage(resourceUsage);
    }

    @Override
    public long getQueryPeriod() {
        return queryPeriod;
    }

    @Override
    public long getStartDate() {
        return resourceUsage.getStartDate();
    }

    @Override
    public long getDataBytesSent() {
        return resourceUsage.getDataBytesSent();
    }

    @Override
    public long getDataBytesReceived() {
        return resourceUsage.getDataBytesReceived();
    }

    @Override
    public int getVoiceMinutesOutgoing() {
        return resourceUsage.getVoiceMinutesOutgoing();
    }

    @Override
    public int getVoiceMinutesIncoming() {
        return resourceUsage.getVoiceMinutesIncoming();
    }

    @Override
    public long getTextCharactersSent() {
        return resourceUsage.getTextCharactersSent();
    }

    @Override
    public long getTextCharactersReceived() {
        return resourceUsage.getTextCharactersReceived();
    }

    private long getDataUsedOutgoing() {
        return TrafficStats.getMobileTxBytes(); // Only bytes on the mobile link
    }

    private long getDataUsedIncoming() {
        // Counts only bytes received on the mobile link, matching the outgoing counter.
        return TrafficStats.getMobileRxBytes();
    }

    private int getMinutesUsedOutgoing() {
        return getMinutesUsed(false);
    }

    private int getMinutesUsedIncoming() {
        return getMinutesUsed(true);
    }

    private int getMinutesUsed(boolean isIncoming) {
        int minutesUsed = 0;
        String type = VOICE_TYPE_INCOMING;
        // The start date is read from the store rather than the cached field, so it matches the
        // bean the current query has just loaded.
        long startDate = APIFactory.getResourceUsageTrackerStoreAPI().getResourceUsage().getStartDate();

        if (!isIncoming) {
            type = VOICE_TYPE_OUTGOING;
        }

        String[] strFields = {
                android.provider.CallLog.Calls.NUMBER,
                android.provider.CallLog.Calls.TYPE,
                android.provider.CallLog.Calls.CACHED_NAME,
                android.provider.CallLog.Calls.CACHED_NUMBER_TYPE,
                android.provider.CallLog.Calls.DURATION};

        String strOrder = android.provider.CallLog.Calls.DATE + " DESC";
        // Selects calls of the chosen type whose Date column is at or after the bean's start date,
        // newest first.
        String strWhere = android.provider.CallLog.Calls.TYPE + "=" + type + " AND Date >= " + startDate;

        Cursor mCallCursor = context.getContentResolver().query(android.provider.CallLog.Calls.CONTENT_URI, strFields, strWhere, null, strOrder);

        if (mCallCursor != null) {
            if (mCallCursor.moveToFirst()) {
                do {
                    // Call duration in seconds; summed and converted to whole minutes below
                    int seconds = Integer.parseInt(mCallCursor.getString(4));
                    minutesUsed += seconds;
                } while (mCallCursor.moveToNext());
            }
            mCallCursor.close();
        }

        // Truncates the total, not each call: 90 s and 45 s sum to 135 s, which gives 2 minutes. A
        // null or empty cursor gives 0.
        minutesUsed = minutesUsed / 60;
        return minutesUsed;
    }

    private long getTextCharactersOutgoing() {
        // false selects the outgoing count and true the incoming one.
        return APIFactory.getResourceUsageTrackerStoreAPI().getTextCharacterCount(false);
    }

    private long getTextCharactersIncoming() {
        return APIFactory.getResourceUsageTrackerStoreAPI().getTextCharacterCount(true);
    }

    @Override
    public int getResetDay() {
        return resetDay;
    }
}
