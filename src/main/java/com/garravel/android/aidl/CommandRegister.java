/*
 * Registration command: it sends a RegisterRequest through the agent's doRegister call instead of
 * a command string, so the parent is given null. runCommand keeps the parent's rule that only a
 * non-null response with code 0 is success.
 */
package com.garravel.android.aidl;

import android.os.IBinder;

import com.veltatia.android.utils.Logger;

public class CommandRegister extends CommandBase {

	private static Logger logger =
	         Logger.getLogger(
	         CommandRegister.class);

	private RegisterRequest mRequest = null;
	public CommandRegister(RegisterRequest req)
	{
		super(null);
		mRequest = req;
	}

	@Override
	public  synchronized boolean runCommand(IBinder binder)
	{
		synchronized (binder)
		{
			try
			{
				IMDMAgentService agentService = IMDMAgentService.Stub.asInterface(binder);
				ServiceResponse resp = agentService.doRegister(mRequest);
				if (resp==null)
				{
					logger.debug("MDM Agent Config response : null");
					return false;
				}
				logger.debug("MDM Agent Config response : "+resp.getResponseCode()+":"+resp.getResponseMessage());
				if (resp.getResponseCode()!=0)
				{
					return false;
				}
				logger.debug("Success");
				return true;
			}
			catch (Exception e) {
				// Any Exception, not just RemoteException, is logged and ends in false.
				logger.debug("MDM Agent configuration exception:"+e.getMessage());
			}
		}
		return false;
	}

}
