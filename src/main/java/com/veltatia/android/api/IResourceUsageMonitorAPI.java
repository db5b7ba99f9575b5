/*
 * Reads usage counters for voice minutes, data bytes and text characters, along with the start
 * date, query period and reset day. It can run a query, optionally resetting its data-byte
 * baselines first, and can clear its data.
 */
package com.veltatia.android.api;

public interface IResourceUsageMonitorAPI {
    long getStartDate();

    long getQueryPeriod();

    int getResetDay();

    int getVoiceMinutesIncoming();

    int getVoiceMinutesOutgoing();

    long getDataBytesSent();

    long getDataBytesReceived();

    long getTextCharactersSent();

    long getTextCharactersReceived();

    void query(boolean resetStartDataBytes);

    void clear();
}
