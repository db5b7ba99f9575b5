/*
 * Serves the client's stored policies, grouped by kind (carrier plan, email, WiFi, VPN, software
 * and others), and manages the list of configured WiFi SSIDs.
 */
package com.veltatia.android.api;

import com.veltatia.android.policy.IPolicy;
import com.veltatia.android.utils.Property;

import java.util.List;

public interface IPolicyAPI {
    /**
     * Property names for carrier plan limits and schedule: maximum data, voice and text, query
     * period, monthly reset flag and reset day.
     */
    public static final String PROP_CARRIER_PLAN_MAX_DATA = "policy.carrier.plan.data.max";
    public static final String PROP_CARRIER_PLAN_MAX_VOICE = "policy.carrier.plan.voice.max";
    public static final String PROP_CARRIER_PLAN_MAX_TEXT = "policy.carrier.plan.text.max";
    public static final String PROP_CARRIER_PLAN_QUERY_PERIOD = "policy.carrier.plan.query.period";
    public static final String PROP_CARRIER_PLAN_RESET_MONTHLY = "policy.carrier.plan.reset.monthly";
    public static final String PROP_CARRIER_PLAN_RESET_DAY = "policy.carrier.plan.reset.day";
    /**
     * Property names for client behavior: blackout start and end, secure directory, query period,
     * connect, secure mail and contacts, and location frequency, method and tolerance.
     */
    public static final String PROP_CLIENT_BLACKOUT_START = "policy.client.blackout.start";
    public static final String PROP_CLIENT_BLACKOUT_END = "policy.client.blackout.end";
    public static final String PROP_CLIENT_SECURE_PATH = "policy.client.secure.dir";
    public static final String PROP_CLIENT_QUERY_PERIOD = "policy.client.query.period";
    public static final String PROP_CLIENT_CONNECT = "policy.client.connect";
    public static final String PROP_CLIENT_SECURE_MAIL = "policy.client.secure.mail";
    public static final String PROP_CLIENT_SECURE_CONTACTS = "policy.client.secure.contacts";
    public static final String PROP_CLIENT_LOCATE_FREQUENCY = "policy.client.location.frequency";
    public static final String PROP_CLIENT_LOCATE_METHOD = "policy.client.location.method";
    public static final String PROP_CLIENT_LOCATE_TOLERANCE = "policy.client.location.tolerance";

    /**
     * Takes the property store that the policy API is initialized from.
     */
    public void initialize(IPropertyStoreAPI propertyApi);

    public List<IPolicy> getAllPolicies();

    public List<IPolicy> getExchangePolicies();

    boolean addToConfiguredWiFi(String ssid);

    List<String> getAllConfiguredWiFi();

    boolean removeFromConfiguredWiFi(String ssid);

    /**
     * AbstractAPIFactory calls this when the tracker store has no plan information, and handles a
     * null result by falling back to a default PlanInformation.
     */
    public IPolicy getCarriePlanPolicy();

    public IPolicy getPopEmailPolicy();

    public IPolicy getExchangeEmailPolicy();

    public List<IPolicy> getFilePushingPolicies();

    public IPolicy getTimeSettingsPolicy();

    public IPolicy getPasscodePolicy();

    /**
     * The only policy query that takes an argument, the policy type (description) to match.
     */
    public List<IPolicy> getWifiPolicies(String policyType);

    public List<IPolicy> getUrlShortCutPolicies();

    public List<IPolicy> getNetworkRestrictionsPolicies();

    public List<IPolicy> getSoftwarePolicies();

    public List<IPolicy> getVPNPolicies();

    public IPolicy getApplicationRestrictionPolicy();

    public IPolicy getClientBehaviorPolicy();

    /**
     * Returns a boxed Boolean rather than a primitive boolean, unlike the other update and WiFi
     * methods.
     */
    Boolean updatePolicy(List<IPolicy> policyList);

    public boolean updateProperty(Property property, int policyId);
}
