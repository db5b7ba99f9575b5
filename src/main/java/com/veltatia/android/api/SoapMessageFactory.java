/*
 * Builds the SOAP request bodies sent to the service, each as a single string. Every builder puts
 * together the same shell: the envelope prefix, a call element in the service namespace, its argN
 * children in a fixed order, then the closing call element and the envelope postfix. Some values
 * pass through EscapeChars.forXML and others are copied in as given, so callers must follow each
 * builder's escaping rules. The class holds no state, and its private constructor leaves only the
 * static methods to call.
 */
package com.veltatia.android.api;

import android.util.Log;

import com.veltatia.android.beans.SoftwareBean;
import com.veltatia.android.utils.EscapeChars;

import java.util.List;

/**
 * Each PREFIX/POSTFIX pair below is the opening and closing tag of one remote call, and the two
 * must be appended in that order around the arguments.
 */
public class SoapMessageFactory {
    private static final String SOAP_PREFIX = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>";
    private static final String SOAP_POSTFIX = "</soapenv:Body></soapenv:Envelope>";

    private static final String SETINFORMATION_PREFIX = "<xsd:setInformation xmlns:xsd=\"http://service.axis.wam.veltatia.com\">";
    private static final String SETINFORMATION_POSTFIX = "</xsd:setInformation>";

    private static final String ENROLL_PREFIX = "<xsd:enroll xmlns:xsd=\"http://service.axis.wam.veltatia.com\">";
    private static final String ENROLL_POSTFIX = "</xsd:enroll>";

    private static final String GETCONTENT_PREFIX = "<xsd:getContent xmlns:xsd=\"http://service.axis.wam.veltatia.com\">";
    private static final String GETCONTENT_POSTFIX = "</xsd:getContent>";

    private static final String GETPOLICY_PREFIX = "<xsd:getPolicies xmlns:xsd=\"http://service.axis.wam.veltatia.com\">";
    private static final String GETPOLICY_POSTFIX = "</xsd:getPolicies>";

    private static final String POLICY_AVAILABLE_PREFIX = "<xsd:isPolicyAvailable xmlns:xsd=\"http://service.axis.wam.veltatia.com\">";
    private static final String POLICY_AVAILABLE_POSTFIX = "</xsd:isPolicyAvailable>";

    private static final String GETCUSTOMPROPERTIES_PREFIX = "<xsd:getCustomProperties xmlns:xsd=\"http://service.axis.wam.veltatia.com\">";
    private static final String GETCUSTOMPROPERTIES_POSTFIX = "</xsd:getCustomProperties>";

    private static final String GETEULA_PREFIX = "<xsd:getEULA xmlns:xsd=\"http://service.axis.wam.veltatia.com\">";
    private static final String GETEULA_POSTFIX = "</xsd:getEULA>";

    private static final String GETLICENSE_KEY_PREFIX = "<xsd:getELMLicenseKey xmlns:xsd=\"http://service.axis.wam.veltatia.com\">";
    private static final String GETLICENSE_KEY_POSTFIX = "</xsd:getELMLicenseKey>";

    private static final String GETGOOGLEC2DMACCOUNT_PREFIX = "<xsd:getGoogleC2DMAccount xmlns:xsd=\"http://service.axis.wam.veltatia.com\">";
    private static final String GETGOOGLEC2DMACCOUNT_POSTFIX = "</xsd:getGoogleC2DMAccount>";

    private static final String SETSOFTWARE_PREFIX = "<xsd:setSoftwareEx xmlns:xsd=\"http://service.axis.wam.veltatia.com\">";
    private static final String SETSOFTWARE_POSTFIX = "</xsd:setSoftwareEx>";

    private static final String SETREMOVEDSOFTWARE_PREFIX = "<xsd:setRemovedSoftwareEx xmlns:xsd=\"http://service.axis.wam.veltatia.com\">";
    private static final String SETREMOVEDSOFTWARE_POSTFIX = "</xsd:setRemovedSoftwareEx>";

    private static final String REMOTE_CONNECT_PREFIX = "<xsd:remoteConnect xmlns:xsd=\"http://service.axis.wam.veltatia.com\">";
    private static final String REMOTE_CONNECT_POSTFIX = "</xsd:remoteConnect>";

    private static final String REGISTEREX_PREFIX = "<xsd:registerEx xmlns:xsd=\"http://service.axis.wam.veltatia.com\">";
    private static final String REGISTEREX_POSTFIX = "</xsd:registerEx>";

    /**
     * Private so the class is never instantiated; every builder is static.
     */
    private SoapMessageFactory() {
    }

    /**
     * Passes null straight through, so the caller's string concatenation then writes the four
     * characters null into the element instead of throwing.
     */
    private static String escapeValue(String value) {
        return null == value ? null : EscapeChars.forXML(value);
    }

    /**
     * The uuid goes in as given, with no escaping. xmlData sits inside a CDATA section, so it is
     * not escaped either and must not itself contain the sequence that closes CDATA.
     */
    public static String createInformationMessage(String uuid, String xmlData) {
        String strRetVal = SoapMessageFactory.SOAP_PREFIX;
        strRetVal += SoapMessageFactory.SETINFORMATION_PREFIX;
        strRetVal += "<xsd:args0>";
        strRetVal += uuid;
        strRetVal += "</xsd:args0><xsd:args1><![CDATA[";
        strRetVal += xmlData;
        strRetVal += "]]></xsd:args1>";
        strRetVal += SoapMessageFactory.SETINFORMATION_POSTFIX;
        strRetVal += SoapMessageFactory.SOAP_POSTFIX;
        return strRetVal;
    }

    /**
     * Only the four credential values are escaped. For example, a userName of a&b becomes a&amp;b
     * in args2 if forXML escapes ampersands, while the uuid is copied as is.
     */
    public static String createEnrollMessage(String uuid, String enrollmentId, String userName, String domain, String password) {
        String strRetVal = SoapMessageFactory.SOAP_PREFIX;
        strRetVal += SoapMessageFactory.ENROLL_PREFIX;
        strRetVal += "<xsd:args0>";
        strRetVal += uuid;
        strRetVal += "</xsd:args0><xsd:args1>";
        strRetVal += escapeValue(enrollmentId);
        strRetVal += "</xsd:args1><xsd:args2>";
        strRetVal += escapeValue(userName);
        strRetVal += "</xsd:args2><xsd:args3>";
        strRetVal += escapeValue(domain);
        strRetVal += "</xsd:args3><xsd:args4>";
        strRetVal += escapeValue(password);
        strRetVal += "</xsd:args4>";
        strRetVal += SoapMessageFactory.ENROLL_POSTFIX;
        strRetVal += SoapMessageFactory.SOAP_POSTFIX;
        return strRetVal;
    }

    /**
     * Uses the registerEx call. enrollmentId and password are escaped, but useANSNotification,
     * strSafeStatus and errorCodeLicense are appended raw into args3 to args5, so they must
     * already be valid XML text.
     */
    public static String createRegisterMessage(String uuid, String enrollmentId, String password, String useANSNotification, String strSafeStatus, String errorCodeLicense) {
        String strRetVal = SoapMessageFactory.SOAP_PREFIX;
        strRetVal += SoapMessageFactory.REGISTEREX_PREFIX;
        strRetVal += "<xsd:args0>";
        strRetVal += uuid;
        strRetVal += "</xsd:args0><xsd:args1>";
        strRetVal += escapeValue(enrollmentId);
        strRetVal += "</xsd:args1><xsd:args2>";
        strRetVal += escapeValue(password);
        strRetVal += "</xsd:args2><xsd:args3>";
        strRetVal += useANSNotification;
        strRetVal += "</xsd:args3><xsd:args4>";
        strRetVal += strSafeStatus;
        strRetVal += "</xsd:args4><xsd:args5>";
        strRetVal += errorCodeLicense;
        strRetVal += "</xsd:args5>";
        strRetVal += SoapMessageFactory.REGISTEREX_POSTFIX;
        strRetVal += SoapMessageFactory.SOAP_POSTFIX;
        return strRetVal;
    }

    /**
     * Sends the same enroll element as createEnrollMessage, not a separate call, and adds
     * useANSNotification as args5. The parameters take domain before username, yet args2 still
     * gets username and args3 domain, matching the other enroll builder.
     */
    public static String createEnrollExMessage(String uuid, String enrollmentId, String domain, String username, String password, String useANSNotification) {
        String strRetVal = SoapMessageFactory.SOAP_PREFIX;
        strRetVal += SoapMessageFactory.ENROLL_PREFIX;
        strRetVal += "<xsd:args0>";
        strRetVal += uuid;
        strRetVal += "</xsd:args0><xsd:args1>";
        strRetVal += escapeValue(enrollmentId);
        strRetVal += "</xsd:args1><xsd:args2>";
        strRetVal += escapeValue(username);
        strRetVal += "</xsd:args2><xsd:args3>";
        strRetVal += escapeValue(domain);
        strRetVal += "</xsd:args3><xsd:args4>";
        strRetVal += escapeValue(password);
        strRetVal += "</xsd:args4><xsd:args5>";
        strRetVal += useANSNotification;
        strRetVal += "</xsd:args5>";
        strRetVal += SoapMessageFactory.ENROLL_POSTFIX;
        strRetVal += SoapMessageFactory.SOAP_POSTFIX;
        return strRetVal;
    }

    /**
     * The single-argument builders that follow differ only in their call element; each wraps one
     * raw value in args0.
     */
    public static String createIsPolicyAvailableMessage(String uuid) {
        String strRetVal = SoapMessageFactory.SOAP_PREFIX;
        strRetVal += SoapMessageFactory.POLICY_AVAILABLE_PREFIX;
        strRetVal += "<xsd:args0>";
        strRetVal += uuid;
        strRetVal += "</xsd:args0>";
        strRetVal += SoapMessageFactory.POLICY_AVAILABLE_POSTFIX;
        strRetVal += SoapMessageFactory.SOAP_POSTFIX;
        return strRetVal;
    }

    public static String createGetPoliciesMessage(String uuid) {
        String strRetVal = SoapMessageFactory.SOAP_PREFIX;
        strRetVal += SoapMessageFactory.GETPOLICY_PREFIX;
        strRetVal += "<xsd:args0>";
        strRetVal += uuid;
        strRetVal += "</xsd:args0>";
        strRetVal += SoapMessageFactory.GETPOLICY_POSTFIX;
        strRetVal += SoapMessageFactory.SOAP_POSTFIX;
        return strRetVal;
    }

    /**
     * The filename goes in unescaped as args1, after the uuid in args0.
     */
    public static String createGetContentMessage(String uuid, String filename) {
        String strRetVal = SoapMessageFactory.SOAP_PREFIX;
        strRetVal += SoapMessageFactory.GETCONTENT_PREFIX;
        strRetVal += "<xsd:args0>";
        strRetVal += uuid;
        strRetVal += "</xsd:args0>";
        strRetVal += "<xsd:args1>";
        strRetVal += filename;
        strRetVal += "</xsd:args1>";
        strRetVal += SoapMessageFactory.GETCONTENT_POSTFIX;
        strRetVal += SoapMessageFactory.SOAP_POSTFIX;
        return strRetVal;
    }

    public static String createGetCustomPropertiesMessage(String uuid) {
        String strRetVal = SoapMessageFactory.SOAP_PREFIX;
        strRetVal += SoapMessageFactory.GETCUSTOMPROPERTIES_PREFIX;
        strRetVal += "<xsd:args0>";
        strRetVal += uuid;
        strRetVal += "</xsd:args0>";
        strRetVal += SoapMessageFactory.GETCUSTOMPROPERTIES_POSTFIX;
        strRetVal += SoapMessageFactory.SOAP_POSTFIX;
        return strRetVal;
    }

    /**
     * args0 here carries the enrollmentId, not a uuid, and it is not escaped.
     */
    public static String createGetEULAMessage(String enrollmentId) {
        String strRetVal = SoapMessageFactory.SOAP_PREFIX;
        strRetVal += SoapMessageFactory.GETEULA_PREFIX;
        strRetVal += "<xsd:args0>";
        strRetVal += enrollmentId;
        strRetVal += "</xsd:args0>";
        strRetVal += SoapMessageFactory.GETEULA_POSTFIX;
        strRetVal += SoapMessageFactory.SOAP_POSTFIX;
        return strRetVal;
    }

    public static String createGetLicenseKeyMessage(String enrollmentId) {
        String strRetVal = SoapMessageFactory.SOAP_PREFIX;
        strRetVal += SoapMessageFactory.GETLICENSE_KEY_PREFIX;
        strRetVal += "<xsd:args0>";
        strRetVal += enrollmentId;
        strRetVal += "</xsd:args0>";
        strRetVal += SoapMessageFactory.GETLICENSE_KEY_POSTFIX;
        strRetVal += SoapMessageFactory.SOAP_POSTFIX;
        return strRetVal;
    }

    public static String createGetGoogleC2DMAccountMessage(String uuid) {
        String strRetVal = SoapMessageFactory.SOAP_PREFIX;
        strRetVal += SoapMessageFactory.GETGOOGLEC2DMACCOUNT_PREFIX;
        strRetVal += "<xsd:args0>";
        strRetVal += uuid;
        strRetVal += "</xsd:args0>";
        strRetVal += SoapMessageFactory.GETGOOGLEC2DMACCOUNT_POSTFIX;
        strRetVal += SoapMessageFactory.SOAP_POSTFIX;
        return strRetVal;
    }

    /**
     * Each bean becomes one item1 element holding packageName, appName, version and size, in that
     * order. An empty list yields a body with only args0.
     */
    public static String createSetSoftwareMessage(String uuid, List<SoftwareBean> softwareBeans) {
        // Any exception in building, such as the NullPointerException a null list throws at the
        // loop, is logged and turns into a null return, so callers must check for null.
        try {
            String strRetVal = SoapMessageFactory.SOAP_PREFIX;
            strRetVal += SoapMessageFactory.SETSOFTWARE_PREFIX;
            strRetVal += "<xsd:args0>";
            strRetVal += uuid;
            strRetVal += "</xsd:args0>";

            for (SoftwareBean softwareBean : softwareBeans) {
                strRetVal += "<item1>";
                strRetVal += "<packageName>";
                strRetVal += EscapeChars.forXML(softwareBean.getPackageName());
                strRetVal += "</packageName>";
                strRetVal += "<appName>";
                // A null app name becomes the literal text NULL, so the element is never left
                // empty.
                strRetVal += EscapeChars.forXML(null == softwareBean.getAppName() ? "NULL" : softwareBean.getAppName());
                strRetVal += "</appName>";
                strRetVal += "<version>";
                String strVal = softwareBean.getVersion();
                // A null version leaves the element empty. For example, a bean with package com.a,
                // app name null, version null and size 42 gives
                // <item1><packageName>com.a</packageName><appName>NULL</appName><version></version><size>42</size></item1>.
                if (null != strVal) {
                    strRetVal += EscapeChars.forXML(softwareBean.getVersion());
                }
                strRetVal += "</version>";
                strRetVal += "<size>";
                // The size is turned into its decimal text with String.valueOf before it is
                // escaped.
                strRetVal += EscapeChars.forXML(String.valueOf(softwareBean.getSize()));
                strRetVal += "</size>";
                strRetVal += "</item1>";
            }
            strRetVal += SoapMessageFactory.SETSOFTWARE_POSTFIX;
            strRetVal += SoapMessageFactory.SOAP_POSTFIX;
            return strRetVal;
        } catch (Exception e) {
            Log.e(SoapMessageFactory.class.getName(), "Error in createSetSoftwareMessage()", e);
            return null;
        }
    }

    /**
     * Unlike the installed-software builder, this one has no try/catch, so an exception from the
     * list or from forXML reaches the caller. Each item also has no size element.
     */
    public static String createSetRemovedSoftwareMessage(String uuid, List<SoftwareBean> softwareBeans) {
        String strRetVal = SoapMessageFactory.SOAP_PREFIX;
        strRetVal += SoapMessageFactory.SETREMOVEDSOFTWARE_PREFIX;
        strRetVal += "<xsd:args0>";
        strRetVal += uuid;
        strRetVal += "</xsd:args0>";

        for (SoftwareBean softwareBean : softwareBeans) {
            strRetVal += "<item1>";
            strRetVal += "<packageName>";
            strRetVal += EscapeChars.forXML(softwareBean.getPackageName());
            strRetVal += "</packageName>";
            strRetVal += "<appName>";
            // appName and version go to forXML with no null check here, unlike in
            // createSetSoftwareMessage.
            strRetVal += EscapeChars.forXML(softwareBean.getAppName());
            strRetVal += "</appName>";
            strRetVal += "<version>";
            strRetVal += EscapeChars.forXML(softwareBean.getVersion());
            strRetVal += "</version>";
            strRetVal += "</item1>";
        }
        strRetVal += SoapMessageFactory.SETREMOVEDSOFTWARE_POSTFIX;
        strRetVal += SoapMessageFactory.SOAP_POSTFIX;
        return strRetVal;
    }

    /**
     * Writes out the same text as SOAP_PREFIX and REMOTE_CONNECT_PREFIX instead of using the
     * constants, so a change to one does not change the other. connectionStatus comes first in the
     * parameters but is placed in args1, after uuid in args0. Neither value is escaped.
     */
    public static String createRemoteConnectAMessage(String connectionStatus, String uuid) {
        String strRetVal = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>";
        strRetVal += "<xsd:remoteConnect xmlns:xsd=\"http://service.axis.wam.veltatia.com\">";
        strRetVal += "<xsd:args0>";
        strRetVal += uuid;
        strRetVal += "</xsd:args0>";
        strRetVal += "<xsd:args1>";
        strRetVal += connectionStatus;
        strRetVal += "</xsd:args1>";
        strRetVal += "</xsd:remoteConnect>";
        strRetVal += "</soapenv:Body></soapenv:Envelope>";
        return strRetVal;
    }

}
