/*
 * Reports a blackout when the active network type matches a requirement set to FLAG_CHECK_ON. The
 * constructor takes Wi-Fi, cellular and ethernet in that order. When all three are FLAG_UNCHECK,
 * the answer is always true. FLAG_CHECK_OFF never triggers a blackout, and with no active network
 * the answer is false. For example, wifi set to 1 while on Wi-Fi gives true, but wifi set to 2
 * gives false.
 */
package com.veltatia.android.policyenforcement.api.impl.blackout;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.veltatia.android.utils.Logger;

public class NetworkCondition implements Condition
{
    private static Logger logger = Logger.getLogger(NetworkCondition.class);
    private int wifi = 0;
    private int cellular = 0;
    private int ethern = 0;

    public NetworkCondition(int wifiReq, int cellularReq, int ethernReq)
    {
        this.cellular = cellularReq;
        this.ethern = ethernReq;
        this.wifi = wifiReq;
    }

    public int getNetworkOnWifi()
    {
        return wifi;
    }
    
    public int getNetworkOnCellular()
    {
        return cellular;
    }
    
    public int getNetworkOnEthern()
    {
        return ethern;
    }
    
    @Override
    public boolean blackoutOnCondition(Context context)
    {
        boolean onCondition = false;
        if (cellular != Condition.FLAG_UNCHECK || ethern != Condition.FLAG_UNCHECK || wifi != Condition.FLAG_UNCHECK)
        {
            ConnectivityManager connectionManager =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = connectionManager.getActiveNetworkInfo();
            
            if(activeNetwork != null)
            {
                // Only the active network counts, so if Wi-Fi and mobile data are both up, only
                // the type the system reports as active can match.
                boolean currentIsWifi = activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
                boolean currentIsData = activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE;
                boolean currentIsEth = activeNetwork.getType() == ConnectivityManager.TYPE_ETHERNET;
                
                logger.debug("currentIsWifi="+currentIsWifi+" wifiReq="+wifi+" curentIsData="+currentIsData+" dataReq="+cellular+" currentIsEth="+currentIsEth+" ethReq="+ethern);
                if ((cellular != Condition.FLAG_UNCHECK && cellular == Condition.FLAG_CHECK_ON && currentIsData) 
                        || (ethern != Condition.FLAG_UNCHECK && ethern == Condition.FLAG_CHECK_ON && currentIsEth)
                        || (wifi != Condition.FLAG_UNCHECK && wifi == Condition.FLAG_CHECK_ON && currentIsWifi))
                    onCondition = true;
            }
        }
        else
            onCondition = true;
        return onCondition;
    }
}
