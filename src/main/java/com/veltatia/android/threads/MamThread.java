package com.veltatia.android.threads;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.veltatia.android.AuthenticateActivity;
import com.veltatia.android.api.APIFactory;
import com.veltatia.android.api.IPropertyStoreAPI;
import com.veltatia.android.utils.Logger;

import java.util.List;

public class MamThread implements Runnable
{
	private static Logger logger = Logger.getLogger(MamThread.class);
	static private Thread theThread = null;
	static private MamThread theMam = null;
	static private boolean mStarted = false;
    static private Service theContext = null;
    static private IPropertyStoreAPI thePropApi = null;

    // user tunable time and timeout parameters
    static private final long mDefaultTime    = 15;  // time to wait before reauth, in tick cycles
    static private long mDefTimeout = mDefaultTime; // time to wait before reauth, in tick cycles
    static private long mTimeout = 0;

    // Authentication Activity "callback" parameters
    public static final String theAuthAppTagPackage = "AuthAppPackage";
    public static final String theAuthAppTagClass = "AuthAppClass";

    private enum MamStates{
        MamInit,
        MamAuthInactive,
        MamAuthActive,
        MamAuthenticate,
        MamStop
    };
    
    // configuration parameters
    private final boolean mTimeoutIsSec = true; // set to true for data in seconds
    private final long mMsecPerSec = 1000;      // number of msec per sec in case timeoutIsSec==true
    private final long mMamThreadInterval = 333; // msec between processing cycles
    private final long mTalliesPerSec = 3;      // callbacks per sec - must match MamThreadinterval value
    private final long mTalliesPerMin = 0;      // callbacks per minute
    private final long mTalliesPerTick = (mTalliesPerSec);

    private MamStates mState = MamStates.MamInit; //initialize, or not active and inactive

    private long mTally=0;
    private boolean mAuthReqApp;
    private String mLastPkg; // used to report change in top app to Log
    private String theQuery;
    private String mAuthTag;
    private String mAuthTrue;
    private String mAuthFalse;
    private List<String> theAuthReqList;
    private ComponentName theTopApp;

	@Override
	public void run() {
		// Initialize theAuthReqList
		if (thePropApi == null) {
			theAuthReqList = null;
		}
		else {
			theAuthReqList = thePropApi.queryPolicies(theQuery, null);
			thePropApi.setItem(mAuthTag,mAuthFalse);
		}

		// Loop forever until stopped
		for (;;) {
			if ((thePropApi != null) && isUpdateAuthCycle()) {
				theAuthReqList = thePropApi.queryPolicies(theQuery, null);
			}
			
			// Update tally - every thread cycle
			mTally++;
			
			// check if there's a new process on top
			checkForegroundAppAuthState();

			// process state only once per cycle
			switch (mState) {
				case MamInit: //we should be MamAuthInactive once initialized
					handleMamInit();
					break;

				case MamAuthInactive: //we can be Authenticate or AuthActive	
					handleMamAuthInactive();
					break;

				case MamAuthActive: //only check for Authenticate
					handleMamAuthActive();
					break;
				case MamAuthenticate: //only check for AuthActive
					handleMamAuthenticate();
					break;

				case MamStop: //time to stop
					mStarted = false;
					theMam = null;
					theThread = null;
					return;
			}

			// Wait before the next processing cycle
			try {
				Thread.sleep(mMamThreadInterval);
			} catch (Exception e) {
				logger.error(e);
				logger.error("Exception while waiting mMamThreadInterval");
			}
		}
	}

	// helpers for processing states
	public void handleMamInit() {
	  //initialization state - reset Timeout being safe
	  mDefTimeout=mDefaultTime;
	  mTimeout=0;
	  mAuthReqApp=false;
	  theMam.mState=MamStates.MamAuthInactive;

	}
	public void handleMamAuthInactive() {
        // check whether we need authentication
        if (isAuthRequired()) {  //can go to MamAuthActive or MamAuthNeeded
            theMam.mState = (mTimeout<=0) ? MamStates.MamAuthenticate : MamStates.MamAuthActive;
        }

        // wait until once per tick cycle
        if (isOncePerTickCycle()) {
            if (mTimeout--<=0) {
                mTimeout=0;
                // reset authentication flag in prop store
                thePropApi.setItem(mAuthTag,mAuthFalse);
            }
        }
	}
	public void handleMamAuthActive() {
        // if auth still required, keep resetting the timer
        if (isAuthRequired()) {
            // reset the timer to default
            resetTimeout();
        } else {
            theMam.mState = MamStates.MamAuthInactive;
        }
	}
	public void handleMamAuthenticate() {
        // waiting for authentication.  keep firing the Authenticate activity
        // and check propstore for auth results

        if (isOncePerTickCycle()) {
            logger.debug("Authentication required!");
        }
        if (isAuthRequired()) {
            // marshal the intent
            if (theTopApp != null) {
                Intent authIntent = new Intent(theContext, AuthenticateActivity.class);
                authIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                authIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                authIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                authIntent.putExtra(theAuthAppTagPackage,theTopApp.getPackageName());
                authIntent.putExtra(theAuthAppTagClass,theTopApp.getClassName());
                theContext.startActivity(authIntent);
            }
        }
        if ((thePropApi != null) && thePropApi.getItem(mAuthTag).compareTo(mAuthTrue)==0) {
            theMam.mState = MamStates.MamAuthActive;
            resetTimeout();
        }
	}
	// helpers needed for processing states

	public static boolean isAuthRequired() {
		return ((theMam != null) ? theMam.mAuthReqApp : false);
	}

	public boolean isOncePerTickCycle() {
		return ((mTally % mTalliesPerTick) == 0);
	}

	// refresh the list of apps requiring authentication every 45 cycles
	public boolean isUpdateAuthCycle() {
		return ((mTally % 45) == 0);
	}

	public void checkForegroundAppAuthState() {
        ActivityManager am = (ActivityManager) theContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
        if (taskInfo == null || taskInfo.size()==0) {
            theTopApp=null;
        } else {
            ActivityManager.RunningTaskInfo foregroundTaskInfo = taskInfo.get(0);
            theTopApp = foregroundTaskInfo.topActivity;
        }
        String topPkg = (theTopApp != null) ? theTopApp.getPackageName() : "";

        mAuthReqApp = (theAuthReqList == null) ? false : theAuthReqList.contains(topPkg);

        if (!(topPkg.equalsIgnoreCase(mLastPkg))) {
            logger.debug(new String("Top Application changed to ")+topPkg+ new String(" AuthReq is ") +mAuthReqApp);
            mLastPkg=topPkg;
        }
    }
	
    public static void resetTimeout() {
        mTimeout=mDefTimeout;
    }
	    
	///////////////////////////////////////////////////////////////////////
	// Constructors
	///////////////////////////////////////////////////////////////////////

    private MamThread() {
        mAuthTag = new String("Authenticated");
        mAuthTrue = new String("AuthIsValid");
        mAuthFalse = new String("NoValidAuth");
        mState = MamStates.MamInit;
        mTimeout =0;
        mAuthReqApp = false;
        thePropApi = APIFactory.getPropertyStoreApi();
        mLastPkg = new String("");
        theQuery=new String("select distinct value from policy_property where (name = 'content.package.name') and policy_id in " +
                "(select distinct policy_id from policy_property where ((name = 'policy.requireauthentication') and (value = 'true')) ) ;");
    }


	///////////////////////////////////////////////////////////////////////
	// Methods
	///////////////////////////////////////////////////////////////////////

    public static boolean isMamThreadRunning() {
        return mStarted;
    }

    public static void startMamThread(Service service) {
        if (isMamThreadRunning()) {
            logger.info("MamThread already started in startMamThread().");
            return;
        }

        theMam = new MamThread();
        if(theMam != null) {
            theThread = new Thread(theMam);
            if(theThread != null) {
                String name = theThread.getName();
                theThread.setName("WLink.MamThread");
                theContext = service;
                mStarted = true;
                logger.info("MamThread started.");
                theThread.start();
            }
        }
    }

    public static void stopMamThread() {
        if(isMamThreadRunning()) {
            logger.info("Stopping MamThread.");
            theMam.mState = MamStates.MamStop;
        }
    }

    public static void setMamThreadState(int State) {
        switch (State) {
            case 11:
                theMam.mState = MamStates.MamAuthInactive;
                break;
            case 22:
                theMam.mState = MamStates.MamAuthActive;
                break;
            case 33:
                theMam.mState = MamStates.MamAuthenticate;
                break;
            case 0:
                theMam.mState = MamStates.MamInit;
                break;
            case 99:
                theMam.mState = MamStates.MamStop;
                break;
        }
    }

}
