/*
 * Coordinates the per-category policy enforcers of a device. Each category has a lazily created
 * enforcer held in a field. The time-settings, Exchange-account and network-restriction enforcers
 * fall back to logging stubs unless a subclass assigns the protected fields first. initialize must
 * store a Context before the enforce methods do any work. enforcePolicies runs a full sync in a
 * fixed order: it lifts restrictions, pushes files and installs software behind a shared latch,
 * applies WiFi, records a failure status through the phone API, then re-applies restrictions,
 * while unEnforcePolicy routes a single policy to its enforcer by its description string.
 */
package com.veltatia.android.policyenforcement.api;

import android.content.Context;

import com.veltatia.android.api.APIFactory;
import com.veltatia.android.policy.IPolicy;
import com.veltatia.android.policyenforcement.api.impl.AbstractExchangeAccountEnforcement;
import com.veltatia.android.policyenforcement.api.impl.AbstractFilePushingPolicyEnforcement;
import com.veltatia.android.policyenforcement.api.impl.AbstractNetworkRestrictionsPolicyEnforcement;
import com.veltatia.android.policyenforcement.api.impl.AbstractRestrictionsPolicyEnforcement;
import com.veltatia.android.policyenforcement.api.impl.AbstractSecurityPolicyEnforcement;
import com.veltatia.android.policyenforcement.api.impl.AbstractSoftwarePolicyEnforcement;
import com.veltatia.android.policyenforcement.api.impl.AbstractTimeSettingsPolicyEnforcement;
import com.veltatia.android.policyenforcement.api.impl.FilePushingPolicyEnforcement;
import com.veltatia.android.policyenforcement.api.impl.RestrictionsPolicyEnforcement;
import com.veltatia.android.policyenforcement.api.impl.SecurityPolicyEnforcement;
import com.veltatia.android.policyenforcement.api.impl.SoftwarePolicyEnforcement;
import com.veltatia.android.policyenforcement.api.impl.UrlShortCutEnforcement;
import com.veltatia.android.policyenforcement.api.impl.WiFiPolicyEnforcement;
import com.veltatia.android.policyenforcement.api.impl.osupdate.OSUpdatePolicyHandler;
import com.veltatia.android.utils.Logger;
import com.veltatia.android.utils.SyncCountLatch;

import java.util.Iterator;
import java.util.List;

public abstract class AbstractPolicyEnforcement implements IPolicyEnforcement {
	private static Logger mLogger = Logger.getLogger(AbstractPolicyEnforcement.class);
	/**
	 * These three fields are protected, unlike the other enforcer fields, so a subclass can assign
	 * a real implementation; the matching getter builds its logging stub only while the field is
	 * still null.
	 */
	protected AbstractExchangeAccountEnforcement mExchangeAccountEnforcement;
	protected AbstractNetworkRestrictionsPolicyEnforcement mNetworkRestrictionsPolicyEnforcement;
	protected AbstractTimeSettingsPolicyEnforcement mTimeSettingsPolicyEnforcement;
	private AbstractSoftwarePolicyEnforcement mSoftwarePolicyEnforcement;
	private AbstractRestrictionsPolicyEnforcement mApplicationRestrictionsPolicyEnforcement;
	private AbstractSecurityPolicyEnforcement mSecurityPolicyEnforcement;
	private UrlShortCutEnforcement mUrlShortCutEnforcement;
	private WiFiPolicyEnforcement mWiFiPolicyEnforcement;
	private AbstractFilePushingPolicyEnforcement mFilePushingPolicyEnforcement;

        /**
         * Set only by initialize and null until then; the enforce methods that check it return
         * without doing anything while it is null.
         */
        private Context mContext = null;

	@Override
	public void initialize(Context c) {
                mContext = c;
        }

	/**
	 * Created on the first call and reused afterwards; the other getters below follow the same
	 * pattern, so every caller shares one enforcer per category for the life of this object.
	 */
	public AbstractSoftwarePolicyEnforcement getSoftwarePolicyEnforcement() {
		if (mSoftwarePolicyEnforcement == null) {
			mSoftwarePolicyEnforcement = new SoftwarePolicyEnforcement();
		}
		return mSoftwarePolicyEnforcement;
	}

	public AbstractRestrictionsPolicyEnforcement getRestrictionsPolicyEnforcement()
	{
		if(mApplicationRestrictionsPolicyEnforcement == null)
		{
			mApplicationRestrictionsPolicyEnforcement = 
							new RestrictionsPolicyEnforcement();
		}
		return mApplicationRestrictionsPolicyEnforcement;
	}

	/*
	 * getTimeSettingsPolicyEnforcement
	 * Default implementation is a stub. Subclass should implement.
	 */
	public AbstractTimeSettingsPolicyEnforcement getTimeSettingsPolicyEnforcement() {
		// The stub is built only when no subclass has already stored an implementation in the
		// protected field; its two overrides just log.
		if (mTimeSettingsPolicyEnforcement == null) {
			mTimeSettingsPolicyEnforcement = new AbstractTimeSettingsPolicyEnforcement() {
				@Override public void setNtpServerAddress(Context context, String hostName) {
					mLogger.debug("AbstractTimeSettingsPolicyEnforcement:setNtpServerAddress is NOT implemented");
				}
				@Override public void resetTimeSettings(Context context) {
					mLogger.debug("AbstractTimeSettingsPolicyEnforcement:resetTimeSettings is NOT implemented");
				}
			};
		}
		return mTimeSettingsPolicyEnforcement;
	}

	/*
	 * getExchangeAccountEnforcement
	 * Default implementation is a stub. Subclass should implement.
	 */
	public AbstractExchangeAccountEnforcement getExchangeAccountEnforcement() {
		if (mExchangeAccountEnforcement == null) {
			mExchangeAccountEnforcement = new AbstractExchangeAccountEnforcement() {
				@Override public void enforcePolicy(Context context) {
					mLogger.debug("enforcePolicy is NOT implemented");
				}
				@Override public void unEnforcePolicy(IPolicy policy, Context context) {
					mLogger.debug("unEnforcePolicy is NOT implemented");
				}
				@Override public long createNewExchangeAccount(int accountType, Context context,
						String accountEmail, String accountAlias, String domainName,
						String incomingServer, String password, String accountName,
						Boolean keepCopyFlag, String syncLookback) {
					mLogger.debug("createNewExchangeAccount is NOT implemented");
					// The stub creates no account and returns -1.
					return -1;
				}
				@Override public void removeAllExchangeAccounts(Context context){
					mLogger.debug("removeAllExchangeAccounts is NOT implemented");
				}
			};
		}
		return mExchangeAccountEnforcement;
	}

	/*
	 * getNetworkRestrictionsPolicyEnforcement
	 * Default implementation is a stub. Subclass should implement.
	 */
	public AbstractNetworkRestrictionsPolicyEnforcement getNetworkRestrictionsPolicyEnforcement() {
		if (mNetworkRestrictionsPolicyEnforcement == null) {
			mNetworkRestrictionsPolicyEnforcement = new AbstractNetworkRestrictionsPolicyEnforcement() {
				@Override public void enforcePolicy(Context context) {
					mLogger.debug("AbstractNetworkRestrictionsPolicyEnforcement:enforcePolicy is NOT implemented");
				}
				@Override public void unEnforcePolicy(Context context) {
					mLogger.debug("AbstractNetworkRestrictionsPolicyEnforcement:unEnforcePolicy is NOT implemented");
				}
				@Override public void removeNetworkRules(Context context) {
					mLogger.debug("AbstractNetworkRestrictionsPolicyEnforcement:removeNetworkRules is NOT implemented");
				}
			};
		}
		return mNetworkRestrictionsPolicyEnforcement;
	}

	public AbstractSecurityPolicyEnforcement getSecurityPolicyEnforcement()
	{
		if(mSecurityPolicyEnforcement == null)
		{
			mSecurityPolicyEnforcement = new SecurityPolicyEnforcement();
		}
		return mSecurityPolicyEnforcement;
	}
	
	public UrlShortCutEnforcement getUrlShortCutEnforcement() {
		if (mUrlShortCutEnforcement == null) {
			mUrlShortCutEnforcement = new UrlShortCutEnforcement();
		}
		return mUrlShortCutEnforcement;
	}
	
	public WiFiPolicyEnforcement getWiFiPolicyEnforcement() {
		if (mWiFiPolicyEnforcement == null) {
			mWiFiPolicyEnforcement = new WiFiPolicyEnforcement();
		}
		return mWiFiPolicyEnforcement;
	}
	
	public AbstractFilePushingPolicyEnforcement getFilePushingPolicyEnforcement() {
		if ( mFilePushingPolicyEnforcement == null ) {
			mFilePushingPolicyEnforcement = new FilePushingPolicyEnforcement();
		}
		return mFilePushingPolicyEnforcement;
	}

	@Override
	public synchronized void enforcePolicies() {
                // Without a stored context the whole sync is skipped silently.
                if ( mContext != null ) {

                        // Restrictions and network rules are lifted first and re-applied only at
                        // the end of this method, so the file pushes, installs and WiFi changes in
                        // between run without them.
                        getRestrictionsPolicyEnforcement().unEnforcePolicy(mContext);
                        getNetworkRestrictionsPolicyEnforcement().unEnforcePolicy(mContext);
                        getUrlShortCutEnforcement().enforcePolicy(mContext);
                        getSecurityPolicyEnforcement().enforcePolicy(mContext);
                        getExchangeAccountEnforcement().enforcePolicy(mContext);
                        // reset software and file status
                        APIFactory.getPhoneApi().setApplySoftwareStatus("1");
        		APIFactory.getPhoneApi().setApplyFileStatus("1");
        		// One latch is shared by the file-pushing and software enforcers; await() below
        		// blocks this synchronized call until the latch releases, so WiFi and the status
        		// checks come after both enforcers have been handed it.
        		SyncCountLatch latch = new SyncCountLatch();
        		// push files
        		APIFactory.getPhoneApi().setSyncStatus("syncDownloadingFile");
        		getFilePushingPolicyEnforcement().enforcePolicy(mContext, latch);
        		// install software
        		APIFactory.getPhoneApi().setSyncStatus("syncInstallingSoftware");
        		getSoftwarePolicyEnforcement().enforcePolicy(mContext, latch);
        		mLogger.debug("Waiting for software policy enforce complete.");
        		latch.await();
        		mLogger.debug("Starting enforce wifi policy.");
        		// enforce WiFi profile
        		APIFactory.getPhoneApi().setSyncStatus("syncApplyingWiFi");
        		this.enforceWiFiPolicies();
        		// when file & software enforcement done
        		if ( APIFactory.getPhoneApi().getApplyFileStatus().equals("0")) {
        			APIFactory.getPhoneApi().setSyncStatus("syncDownloadFileFailed");
        		}
        		else if ( APIFactory.getPhoneApi().getApplyFileStatus().equals("2")) {
        			APIFactory.getPhoneApi().setSyncStatus("syncSaveFileFailed");
        		}
        		else if ( APIFactory.getPhoneApi().getApplySoftwareStatus().equals("0")) {
        			APIFactory.getPhoneApi().setSyncStatus("syncInstallSoftwareFailed");
        		}
                        // Re-applies the restrictions lifted at the start, after all installs and
                        // WiFi changes.
                        getNetworkRestrictionsPolicyEnforcement().enforcePolicy(mContext);
                        getRestrictionsPolicyEnforcement().enforcePolicy(mContext);
                        OSUpdatePolicyHandler.getInstance().enforce(mContext);
                        getTimeSettingsPolicyEnforcement().enforcePolicy(mContext);
                }
	}
	
	/**
	 * Applies only the security enforcer, and only after initialize has stored a context.
	 */
	@Override
	public void enforcePasscodePolicies() {
                if ( mContext != null ) {
			getSecurityPolicyEnforcement().enforcePolicy(mContext);
		}
	}

	/**
	 * Passes a null latch, unlike enforcePolicies, so nothing here waits on a latch.
	 */
	@Override
	public void enforceSoftwarePolicies() {
                if ( mContext != null ) {
			getSoftwarePolicyEnforcement().enforcePolicy(mContext,null);
		}
	}
	
	/**
	 * Dispatches on the policy's description: "Content Link" ignores case, the other names must
	 * match exactly, and an unmatched description does nothing. A null policy or description
	 * throws NullPointerException. Unlike the enforce methods, mContext is not checked here.
	 */
	@Override
	public void unEnforcePolicy(IPolicy policy) {
		String description = policy.getDescription();
		if ( description.equalsIgnoreCase("Content Link") ) {
			getUrlShortCutEnforcement().unEnforcePolicy(policy);
		}
		else if ( description.equals("Application Restrictions") ) {
			getRestrictionsPolicyEnforcement().unEnforcePolicy(mContext);
		}
		else if ( description.equals("Software") ) {
			getSoftwarePolicyEnforcement().unEnforcePolicy(policy,mContext);
		}
		else if ( description.equals("Exchange Account")) {
			getExchangeAccountEnforcement().unEnforcePolicy(policy,mContext);
		}
		else if ( description.equals("Passcode Policy") ) {
			// Creates the security enforcer if it is absent, then removes the policy through the
			// static unEnforcePolicy with the stored context.
			getSecurityPolicyEnforcement();
			AbstractSecurityPolicyEnforcement.unEnforcePolicy(mContext);
		}
		else if ( description.equals("File")) {
			getFilePushingPolicyEnforcement().unEnforcePolicy(policy, mContext);
		}
		else if ( description.equals("OS Update")) {
			OSUpdatePolicyHandler.getInstance().unEnforcePolicy(mContext);	
		}
		else if ( description.equals("Android Time Settings")){
			getTimeSettingsPolicyEnforcement().unEnforcePolicy(mContext);
		}
	}

	/**
	 * Passes mContext without a null check, so before initialize the WiFi enforcer receives null.
	 */
	@Override
	public void enforceWiFiPolicies() {
		getWiFiPolicyEnforcement().EnforcePolicy(mContext);	

	}
	
	/**
	 * Uses the caller's context, not the one stored by initialize.
	 */
	@Override
	public void removeWifiPolicies(Context context) {
		getWiFiPolicyEnforcement().syncWiFiConfigurations(context, null, false);
	}

	/**
	 * Unenforces every URL shortcut policy the policy API lists, one at a time; an empty list does
	 * nothing.
	 */
	@Override 
	public void removeUrlShortCuts() {
		List<IPolicy> policies = APIFactory.getPolicyApi().getUrlShortCutPolicies();
		Iterator<IPolicy> iterator = policies.iterator();
		while( iterator.hasNext() ) {
			IPolicy policy = iterator.next();
			getUrlShortCutEnforcement().unEnforcePolicy(policy);
		}
	}
	
	/**
	 * Follows the same pattern for software policies, using the caller's context for each removal.
	 */
	@Override
	public void removeSoftware(Context context) {
		List<IPolicy> policies = APIFactory.getPolicyApi().getSoftwarePolicies();
		Iterator<IPolicy> iterator = policies.iterator();
		while (iterator.hasNext()) {
			IPolicy policy = iterator.next();
			getSoftwarePolicyEnforcement().unEnforcePolicy(policy, context);
		}
	}
	


}
