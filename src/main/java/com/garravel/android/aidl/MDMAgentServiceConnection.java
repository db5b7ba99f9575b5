/*
 * Holds one pending command until the agent service binds, then runs it once on the delivered
 * binder and keeps that binder for liveness checks. The command field is cleared before running,
 * so a repeated onServiceConnected does not resend it.
 */
package com.garravel.android.aidl;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

public class MDMAgentServiceConnection implements ServiceConnection {

	private CommandBase  mCommand = null;
	private IBinder mBinder = null;
	public MDMAgentServiceConnection(CommandBase command)
	{
		mCommand = command;
	}

	public boolean isConnected()
	{
		if (mBinder!=null)
		{
			if (!mBinder.isBinderAlive())
			{
				mBinder = null;
			}
		}
		return (mBinder!=null);
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		mBinder = service;
		if (mCommand!=null)
		{
			CommandBase cmd = mCommand;
			mCommand = null;
			cmd.runCommand(mBinder);
		}
		
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		mBinder = null;
	}

}
