/*
 * Holds SOAP operation names as string constants. Interface fields are implicitly public static
 * final, so each final modifier adds nothing.
 */
package com.veltatia.android.api;

public interface ISoapConstants {

    public final String GET_POLICIES = "getPolicies";

    public final String GET_EULA = "getEULA";

    public final String GET_LICENSE_KEY = "getELMLicenseKey";

    public final String GET_GOOGLEC2DMACCOUNT = "getGoogleC2DMAccount";

    /**
     * Its value matches the operation name used by ITransportAPI's isPolicyAvailable methods.
     */
    public final String POLICY_AVAILBLE = "isPolicyAvailable";

    public final String GET_CONTENT = "getContent";

    public final String GET_CUSTOMPROPERTIES = "getCustomProperties";

    public final String ENROLL = "enroll";

    public final String INSTALL_CERT = "installCert";

    public final String REMOTE_CONNECT = "remoteConnect";

    public final String SET_INFORMATION = "setInformation";

    public final String REGISTER_EX = "registerEx";

    public final String SET_SOFTWARE_EX = "setSoftwareEx";

    public final String SET_REMOVED_SOFTWARE_EX = "setRemovedSoftwareEx";
}
