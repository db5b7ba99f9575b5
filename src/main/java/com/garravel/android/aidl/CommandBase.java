/*
 * Sends a stored command string to a bound agent service through its AIDL proxy and reports
 * whether the agent accepted it. A null response or a RemoteException also yields false.
 */
package com.garravel.android.aidl;

import android.os.IBinder;
import android.os.RemoteException;

import com.veltatia.android.utils.Logger;

public class CommandBase {

	private static Logger logger =
	         Logger.getLogger(
	         CommandBase.class);

	private String mCommandXML = null;
	public CommandBase(String cmd)
	{
		mCommandXML = cmd;
	}

	public boolean runCommand(IBinder binder)
	{
		synchronized (binder)
		{
			try
			{
				IMDMAgentService agentService = IMDMAgentService.Stub.asInterface(binder);
				ServiceResponse resp = agentService.doCommand(mCommandXML);
				if (resp==null)
				{
					logger.debug("MDM Agent command response : null");
					return false;
				}
				logger.debug("MDM Agent command response : "+resp.getResponseCode()+":"+resp.getResponseMessage());
				// Only response code 0 means success. Any other code returns false once the code
				// and message are logged.
				if (resp.getResponseCode()!=0)
				{
					return false;
				}
				logger.debug("Success");
				return true;
			}
			catch (RemoteException e) {
				logger.debug("MDM Agent command exception:"+e.getMessage());
			}
		}
		return false;
	}

}
