/*
 * Declares the contract for managing Exchange accounts from policy. Subclasses create an account
 * from connection details and return a long, enforce and lift the policy, and remove all accounts.
 * The class holds no state. It only defines fixed string keys, both for the policy properties an
 * implementation reads and for per-account details, so that every implementation uses the same
 * names.
 */
package com.veltatia.android.policyenforcement.api.impl;

import android.content.Context;

import com.veltatia.android.policy.IPolicy;

public abstract class AbstractExchangeAccountEnforcement {
	/**
	 * Fixed protocol version string kept alongside the keys; nothing in this class reads it.
	 */
	public final static String protocolVersionEAS = "12.1";
	/**
	 * Keys for per-account details (user, server, domain, id and two flags). Unlike the policy
	 * keys below they are not final, and this class does not read them.
	 */
	public static String EXCHANGE_ACCOUNT_USER = "accountUser";
	public static String EXCHANGE_ACCOUNT_SERVER = "accountServer";
	public static String EXCHANGE_ACCOUNT_DOMAIN = "accountDomain";
	public static String EXCHANGE_ACCOUNT_ID = "accountId";
	public static String EXCHANGE_ACCOUNT_FLAG_CREATED = "createdFlag";
	public static String EXCHANGE_ACCOUNT_FLAG_VALIDATE = "validateFlag";
	/**
	 * Property names an implementation looks up in a policy to build the account.
	 */
	public final static String POLICY_EXCHANGE_ACTIVESYNC_HOST = "policy.exchange.activesync.host";
	public final static String POLICY_EXCHANGE_USER_NAME = "policy.exchange.user.name";
	public final static String POLICY_EXCHANGE_ACCOUNT_NAME = "policy.exchange.account.name";
	public final static String POLICY_EXCHANGE_DOMAIN_NAME = "policy.exchange.domain.name";
	public final static String POLICY_EXCHANGE_PASSWORD = "policy.exchange.password";
	public final static String POLICY_EXCHANGE_EMAIL_ADDRESS = "policy.exchange.email.address";
	public final static String POLICY_EXCHANGE_USE_SSL = "policy.exchange.use.ssl";
	public final static String POLICY_EXCHANGE_USE_MIME = "policy.exchange.use.mime";
	public final static String POLICY_EXCHANGE_PAST_DAYS_TO_SYNC = "policy.exchange.past.days.to.sync";
	public final static String POLICY_EXCHANGE_ADDRESS_SYNC = "policy.exchange.address.sync";
	public final static String POLICY_EXCHANGE_IDENTITY_CERTIFICATE = "policy.exchange.identity.certificate";
	public final static String POLICY_EXCHANGE_ENCRYPTION_CERTIFICATE = "policy.exchange.encryption.certificate";
	public final static String POLICY_EXCHANGE_SIGNING_CERTIFICATE = "policy.exchange.signing.certificate";
	public final static String POLICY_EXCHANGE_USE_LDAP_SERVER = "policy.exchange.use.LDAP";
	public final static String POLICY_EXCHANGE_USE_ONLY_IN_EMAIL = "policy.exchange.use.only.in.mail";
	public final static String POLICY_EXCHANGE_ALLOW_MOVE = "policy.exchange.allow.move";
	public final static String POLICY_EXCHANGE_EXTERNAL_HOSTED_CMPY_DOMAIN = "policy.exchange.external.hosted.company.domain";
	public final static String POLICY_EXCHANGE_HOST = "policy.exchange.host";
	public final static String POLICY_EXCHANGE_MAKE_IDENT_CERT_COMPATIBLE = "policy.exchange.make.ident.cert.compatible"; 
	
	/**
	 * isDefaultAccount is an int rather than a boolean, and useMime is a boxed Boolean, so it can
	 * be null.
	 */
	public abstract long createNewExchangeAccount(int isDefaultAccount,
			Context ctx, String emailAddress, String userdName,
			String userDomain, String password, String host, String accountName,
			Boolean useMime, String hostType);
	
	public abstract void enforcePolicy(Context ctx);
	
	public abstract void removeAllExchangeAccounts(Context ctx);
	
	/**
	 * Unlike enforcePolicy, this receives the specific policy being lifted.
	 */
	public abstract void unEnforcePolicy(IPolicy policy,Context ctx);
}
