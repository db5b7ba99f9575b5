/*
 * Contract for the ANS socket executor. AbstractAPIFactory serves one instance of it, backed by
 * its own single-thread executor.
 */
package com.veltatia.android.api;

import android.content.Context;

public interface IANSSocketSerialExecutor {

    void executeOne(Context context);

    void scheduleNext();

    int getStatus();

    void setLastSocketStatus(int status);

    boolean isStartedConnection();

    void stopAndClear(boolean onlyStopPersistent);

    void checkForPulse(Context context);

    void setSSLInsecureMode(boolean insecureMode);

    boolean getSSLInsecureMode();
}
