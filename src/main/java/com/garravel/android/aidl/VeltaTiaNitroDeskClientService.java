/*
 * Bound service that exposes the client side of the agent interface and binds back to the agent's
 * own service to push registration and command messages. doRegister accepts a request only when
 * the named agent package belongs to the calling uid and its signature matches one of the stored
 * package/signature pairs; the accepted request is kept in the static reg. A first-time request
 * (flag 0) is answered by binding to the agent with a CommandRegister, while a reply (flag 1)
 * notifies the configuration screen. requestConfig later resends cachedXML through sendCommand,
 * which needs reg to be set. Each outbound send unbinds the previous mConnection before creating a
 * new one, so only the latest binding is tracked.
 */
package com.garravel.android.aidl;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.veltatia.AndroidNitrodeskInterface.ExchangeConfigActivity;
import com.veltatia.android.api.APIFactory;
import com.veltatia.android.utils.Logger;
import com.veltatia.android.utils.Property;

import java.util.Arrays;

public class VeltaTiaNitroDeskClientService extends Service
{
	protected static final String PACKAGE_NITRODESK_TOUCHDOWN_1x = "com.nitrodesk.nitroid";
	protected static final String PACKAGE_NITRODESK_TOUCHDOWN_2x = "com.nitrodesk.droid20.nitroid";

	/**
	 * Compared as the exact string that Signature.toCharsString gives for the package's first
	 * signature; the value is used only for equality.
	 */
	protected static final String SIGNATURE_NITRODESK_TOUCHDOWN_1x = "308201e53082014ea00302010202044bfb593f300d06092a864886f70d01010505003037310b30090603550406130255533110300e060355040a1307416e64726f6964311630140603550403130d416e64726f6964204465627567301e170d3130303532353034353934335a170d3131303532353034353934335a3037310b30090603550406130255533110300e060355040a1307416e64726f6964311630140603550403130d416e64726f696420446562756730819f300d06092a864886f70d010101050003818d0030818902818100b9b49b228fe17344704902ac19d927d59b240f5fc0ca4cd94349ef7e0ec2ffff129fd55661905425bbed9f645937ff648a67199fc6997c1fe7cf8d44bdb935bdd220e98ea6f4cecb314775a18aed495d7774bcc373773d83ac77635d301c725f9556d8e057c385d43bcfa2f4ef78e31d7db21dcc6b427a65ef041e1ff4243eb30203010001300d06092a864886f70d0101050500038181002923559617c392b025c6ad0b8c0737899fb2be7b7f9cc196165ec9a6ac1d05881e62b2e92aaa9fdd89fe72877b2028a03b5597132c1d1d72866a739674df1461883b6ff7196915918576d1c7c6b861d79eb5663715bc7c84789b56145b8df3bd124e593ba905dff153b74d98620f23897863f05faf66bb6cc8384cdcee694085";
	protected static final String SIGNATURE_NITRODESK_TOUCHDOWN_2x = "308201e53082014ea00302010202044bfb593f300d06092a864886f70d01010505003037310b30090603550406130255533110300e060355040a1307416e64726f6964311630140603550403130d416e64726f6964204465627567301e170d3130303532353034353934335a170d3131303532353034353934335a3037310b30090603550406130255533110300e060355040a1307416e64726f6964311630140603550403130d416e64726f696420446562756730819f300d06092a864886f70d010101050003818d0030818902818100b9b49b228fe17344704902ac19d927d59b240f5fc0ca4cd94349ef7e0ec2ffff129fd55661905425bbed9f645937ff648a67199fc6997c1fe7cf8d44bdb935bdd220e98ea6f4cecb314775a18aed495d7774bcc373773d83ac77635d301c725f9556d8e057c385d43bcfa2f4ef78e31d7db21dcc6b427a65ef041e1ff4243eb30203010001300d06092a864886f70d0101050500038181002923559617c392b025c6ad0b8c0737899fb2be7b7f9cc196165ec9a6ac1d05881e62b2e92aaa9fdd89fe72877b2028a03b5597132c1d1d72866a739674df1461883b6ff7196915918576d1c7c6b861d79eb5663715bc7c84789b56145b8df3bd124e593ba905dff153b74d98620f23897863f05faf66bb6cc8384cdcee694085";
	
	private static Logger logger =
			Logger.getLogger(
			VeltaTiaNitroDeskClientService.class);
	
	@Override
	public IBinder onBind(Intent intent) {
		logger.debug("Received Client service BIND request");
		// Every bind gets the same stub instance, so all callers share the static state below.
		return mBinder;
	}
	/**
	 * Holds the last accepted registration. sendCommand reads the Intent action, agent package and
	 * service class from it and drops commands while it is null.
	 */
	static RegisterRequest reg = null;
	
	public static String cachedXML = null;
	public static MDMAgentServiceConnection mConnection = null;

    private final IMDMClientService.Stub mBinder =
        new IMDMClientService.Stub() {
	
		@Override
		public ServiceResponse doRegister(RegisterRequest request)
				throws RemoteException {
			ServiceResponse resp = null;
			logger.debug("Received Registration service call from :"+request.getAgentPackageName());
			// Check for security here !!
			if (validatePackageName(getApplicationContext(),request.getAgentPackageName())) {
				resp = new ServiceResponse(0,"Registration done");

				// Stored before the flag check, so later sendCommand calls can target this agent
				// whether or not a reply is sent.
				reg = request;
				
				logger.debug("Signature validated");
				logger.debug("Response"+reg.getIsResponse());
				// Flag 0 means the agent started the handshake: the same object is marked as a
				// reply, renamed, and sent back by binding to the agent's service. Otherwise the
				// UI is told that registration finished.
				if (reg.getIsResponse() == 0) {
					reg.setIsResponse((byte)1);
					// The client name also becomes the Intent action for every later bind to the
					// agent.
					reg.setClientName("MDMTDClient");
					sendRegistrationCommand(getApplicationContext(),reg);
				}
				else
				{
					ExchangeConfigActivity.callUIWhenRegistered();
				}
			} else {
				logger.debug("Signature validation failed");
				resp = new ServiceResponse(1,"Signature check failed");
			}
			return resp;
		}
	
		@Override
		public ServiceResponse doCommand(String XML) throws RemoteException {
			return null;
		}
		
		@Override
		public ServiceResponse configComplete(String ConfigCorrelationID)
				throws RemoteException {
			
			ServiceResponse resp = new ServiceResponse(0,"Configuration complete request");
			Property prop = new Property("prop.enforced","true");
			// The correlation ID must parse as an int. A non-numeric ID throws
			// NumberFormatException out of this method before anything is logged.
			APIFactory.getPropertyStoreApi().setProperty(
					prop, 
					Integer.valueOf(ConfigCorrelationID));
			logger.debug("Configuration completed :"+ConfigCorrelationID);
			return resp;
		}
	
		@Override
		public ServiceResponse requestConfig() throws RemoteException {
			ServiceResponse resp = new ServiceResponse(0,"Request Configuration request");
			logger.debug("request Config received.");
			// Sending runs on a new thread after a one-second pause, so this call returns its
			// response at once instead of waiting for the unbind and rebind in sendCommand.
			Thread thrd = new Thread() {
				public void run() {
					try {
						Thread.sleep(1000);
					} catch(InterruptedException ex) {}
					sendCommand(getApplicationContext(),cachedXML);
				}
			};
			thrd.start();
			return resp;
		}
    };

	public static void unbindTheService(Context ctx)
	{
		logger.debug("unbindTheService");
		if (mConnection!=null)
		{
			try {
			ctx.unbindService(mConnection);
			}catch(Exception ex) {}
		}
	}
	/**
	 * The previous connection is unbound first, and any failure, such as an already unbound
	 * connection, is ignored. The bind then starts the agent service if needed, and
	 * CommandRegister runs once it connects.
	 */
	public static void sendRegistrationCommand(Context ctx, RegisterRequest req)
	{
		if (mConnection!=null)
		{
			try {
			ctx.unbindService(mConnection);
			} catch (Exception exx) {
				
			}
		}
		CommandRegister regcmd = new CommandRegister(req);
		mConnection = new MDMAgentServiceConnection(regcmd);
		Intent intent = new Intent(req.getClientName());
		intent.setClassName(req.getAgentPackageName(),req.getAgentServiceClassName());
		ctx.bindService(intent, mConnection,
                Context.BIND_AUTO_CREATE);

	}
	public static void sendCommand(Context ctx, String cmd)
	{
		// Without an accepted registration there is no agent package or service class to bind to,
		// so the command is only logged and dropped.
		if (reg==null)
		{
			Log.d("MDM-TEST","MDM Client not yet connected to agent, need a registration to come in");
		}
		else {
			if (mConnection!=null)
			{
				try {
				ctx.unbindService(mConnection);
				}catch( Exception ex) {}
			}
			CommandBase cmdobj = new CommandBase(cmd);
			mConnection = new MDMAgentServiceConnection(cmdobj);
			Intent intent = new Intent(reg.getClientName());
			intent.setClassName(reg.getAgentPackageName(),reg.getAgentServiceClassName());
			ctx.bindService(intent, mConnection,
	                Context.BIND_AUTO_CREATE);
		}
	}
    /**
     * Binder.getCallingUid is only meaningful while the incoming call is being handled, so this
     * must run on doRegister's binder thread before any hand-off to another thread.
     */
    protected boolean validatePackageName(Context ctx, String agentPackageName) {
    	// the named package must be the caller's own, else any app could name the agent
    	String[] callerPackages = ctx.getPackageManager().getPackagesForUid(Binder.getCallingUid());
    	// A null name, an unknown uid, or a name not among the caller's packages fails before any
    	// signature lookup.
    	if (agentPackageName == null || callerPackages == null || !Arrays.asList(callerPackages).contains(agentPackageName)) {
    		return false;
    	}
    	return validatePackage(ctx, agentPackageName);
	}
	
	/**
	 * Reads the first signature of the installed package. A missing package or any other exception
	 * leaves the result false.
	 */
	public static boolean validatePackage(Context ctx,String packageName) {
	    boolean result = false;
	    try {
	        PackageInfo pi = ctx.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
	        String signature = pi.signatures[0].toCharsString();
	        result = validatePackage(packageName, signature);
	    } catch (Exception e) {
	    }
	    return result;
	}
	
	private static boolean validatePackage(String packageName, String signature) {
	    // && binds tighter than ||, so the check passes only for the first package with the first
	    // signature, or the second package with the second signature.
	    boolean packageCheck = packageName.equals(PACKAGE_NITRODESK_TOUCHDOWN_1x)
	    		&& signature.equals(SIGNATURE_NITRODESK_TOUCHDOWN_1x) ||
	    packageName.equals(PACKAGE_NITRODESK_TOUCHDOWN_2x)
	    	&& signature.equals(SIGNATURE_NITRODESK_TOUCHDOWN_2x);
	    
	    return packageCheck;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		Log.d(getClass().getName(), "UNBIND");
		// Returning true asks the system to call onRebind when clients bind again later.
		return true;
	}

}
