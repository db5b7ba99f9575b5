/*
 * Stores plan information, the text message capture configuration, captured text messages with
 * sent or received character counts, and a resource-usage bean.
 */
package com.veltatia.android.api;

import com.veltatia.android.beans.PlanInformation;
import com.veltatia.android.beans.ResourceUsageBean;
import com.veltatia.android.beans.TextMessage;
import com.veltatia.android.beans.TextMessageCaptureConfiguration;

public interface IResourceUsageTrackerStoreAPI {

    boolean setPlanInformation(PlanInformation planInformation);

    /**
     * AbstractAPIFactory treats a null result as "no plan stored yet" and then seeds one through
     * setPlanInformation.
     */
    PlanInformation getPlanInformation();

    TextMessageCaptureConfiguration getTextMessageCaptureConfiguration();

    boolean setTextMessageCaptureConfiguration(
            TextMessageCaptureConfiguration configuration);

    boolean saveTextMessage(TextMessage message);

    long getTextCharacterCount(boolean sent);

    boolean setResourceUsage(ResourceUsageBean resourceUsageBean);

    ResourceUsageBean getResourceUsage();
}
