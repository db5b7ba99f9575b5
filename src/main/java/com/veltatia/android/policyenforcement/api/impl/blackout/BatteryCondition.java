/*
 * Decides whether a blackout applies, from the battery level and power state. A minBattery of 0
 * turns off the battery check. A powerCharging of 0 turns off the power check, 1 means blackout
 * while plugged in or docked, and any other value means blackout while unplugged. With both set to
 * 0, the answer is always true. For example, with minBattery 20 and a reading of 15, the answer is
 * blackout; with a reading of 30, the power rule decides instead.
 */
package com.veltatia.android.policyenforcement.api.impl.blackout;

import android.content.Context;

import com.veltatia.android.utils.Logger;
import com.veltatia.android.utils.Utils;

public class BatteryCondition implements Condition
{
    private static Logger logger = Logger.getLogger(BatteryCondition.class);
    private int minBattery;
    private int powerCharging = 0;
    
    public BatteryCondition(int minBattery, int powerCharging)
    {
        this.minBattery = minBattery;
        this.powerCharging = powerCharging;
    }

    public int getMinBattery()
    {
        return minBattery;
    }
    
    public int getPowerCharging()
    {
        return powerCharging;
    }

    @Override
    public boolean blackoutOnCondition(Context context)
    {
        boolean onCondition = true;
        
        if(minBattery == 0 && powerCharging == Condition.FLAG_UNCHECK)
        {
            onCondition = true;
        }
        else
        {
            boolean batteryBelowMin = false;
            boolean batteryPercentIntentOracleBug = false;
            
            boolean hasBattery = minBattery != 0;
            boolean hasPower = powerCharging != Condition.FLAG_UNCHECK;
            
            if (hasBattery)
            {
                String currentBattery = Utils.getBatteryPercentRemaining(context);
                
                // A reading of "255" is ignored for the battery test and never triggers a blackout
                // on its own; the test is inclusive, so a reading equal to minBattery counts as
                // below it.
                if (currentBattery.equals("255"))
                    batteryPercentIntentOracleBug = true;
                else if (Integer.parseInt(currentBattery) <= minBattery)
                    batteryBelowMin = true;
                else
                    batteryBelowMin = false;
                logger.debug("currentBattery="+currentBattery+" minBattery="+minBattery);
            }
            
            boolean isDocked = false;
            boolean isPlugged = false;
            if (hasPower)
            {
               isPlugged = Utils.isPowerPlugged(context);
               isDocked = Utils.isDocked(context);
               logger.debug(" dockState="+isDocked+" powerPlugged="+isPlugged+" powerReq="+powerCharging);
            }
            
            // Docked and plugged are treated the same; both stay false when the power check is
            // off.
            boolean hasPowerPlugged = isDocked || isPlugged;
            
            boolean bInBlackout = false;
            
            // the battery level is checked first
            if(hasBattery)
                bInBlackout = !batteryPercentIntentOracleBug && batteryBelowMin;
            
            if (!bInBlackout)
            {
                if (hasPower)
                {
                    // 1: blackout while plugged in or docked
                    if (powerCharging == Condition.FLAG_CHECK_ON)
                    {
                        bInBlackout = hasPowerPlugged;
                    }
                    else
                    // otherwise: blackout while neither plugged in nor docked
                    {
                        bInBlackout = !hasPowerPlugged;
                    }
                }
            }
            else if ( powerCharging == Condition.FLAG_CHECK_OFF && hasPowerPlugged)
            {
                bInBlackout = false;
            }
            onCondition = bInBlackout;
        }
        
        return onCondition;
    }
}
