/*
 * Reports a blackout when the current time falls inside a start–end window. Times are compared as
 * "HH:mm" strings, which sort in time order only because they are zero-padded to 24-hour form, so
 * start and end must use the same form, e.g. "08:00" and not "8:00".
 */
package com.veltatia.android.policyenforcement.api.impl.blackout;

import android.content.Context;

import com.veltatia.android.utils.Logger;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeCondition implements Condition
{
    private String start;
    private String end;
    private static SimpleDateFormat parser = new SimpleDateFormat("HH:mm");
    private static Logger logger = Logger.getLogger(TimeCondition.class);
    
    public TimeCondition(String start, String end)
    {
        this.start = start;
        this.end = end;
    }
    
    public String getStart()
    {
        return start;
    }
    
    public String getEnd()
    {
        return end;
    }
    
    /**
     * Both ends are inclusive. When start sorts after end, the window wraps past midnight: for
     * 22:00 to 08:00, the times 23:15 and 08:00 match and 12:00 does not. Equal start and end, or
     * any exception such as a null bound, give false.
     */
    public boolean isMatch(Date time)
    {
        boolean onCondition = false;
        try
        {
            if(start.compareTo(end) == 0)
                return onCondition;
            String now = parser.format(time);
            logger.debug("currentTime is:"+now+" startTime="+start+" endTime="+end);
            if (start.compareTo(end) > 0)// range crosses midnight, e.g. 22:00 - 08:00
            {
                onCondition = now.compareTo(end) <= 0 || now.compareTo(start) >= 0;
            }
            else
            {
                onCondition = now.compareTo(start) >= 0 && now.compareTo(end) <= 0;
            }
            return onCondition;
        }
        catch (Exception e)
        {
        }
        return onCondition;
    }

    @Override
    public boolean blackoutOnCondition(Context context)
    {
        return isMatch(new Date());
    }
}
