/*
 * Builds SOAP request bodies for a device-management web service, sends them to an HTTPS endpoint
 * and records whether the last call succeeded. Each request method creates a result processor,
 * resets lastResult to FALSE, builds the message through SoapMessageFactory and runs a
 * TransportThread. It runs either on the calling thread with this object as callback, or on a new
 * thread with the caller's callback. On the synchronous path only process can turn lastResult
 * TRUE. The endpoint URL is shared state: init and the registration-address methods rebuild it,
 * and every other request reuses the last one built.
 */
package com.veltatia.android.api.impl;

import com.veltatia.android.adapter.IContext;
import com.veltatia.android.api.APIFactory;
import com.veltatia.android.api.IPhoneAPI;
import com.veltatia.android.api.ISoapConstants;
import com.veltatia.android.api.ITransportAPI;
import com.veltatia.android.api.SoapMessageFactory;
import com.veltatia.android.beans.SoftwareBean;
import com.veltatia.android.callback.ITransportCallback;
import com.veltatia.android.customproperties.CustomPropertiesHandler;
import com.veltatia.android.policyenforcement.api.impl.osupdate.OSUpdatePolicyHandler;
import com.veltatia.android.resultprocessor.IWebServiceResult;
import com.veltatia.android.resultprocessor.impl.DefaultServiceResult;
import com.veltatia.android.resultprocessor.impl.DownloadEULAResult;
import com.veltatia.android.resultprocessor.impl.DownloadLicenseKeyResult;
import com.veltatia.android.resultprocessor.impl.GetContentResult;
import com.veltatia.android.resultprocessor.impl.GetCustomPropertiesResult;
import com.veltatia.android.resultprocessor.impl.GetGoogleC2DMAccountResult;
import com.veltatia.android.resultprocessor.impl.PolicyResult;
import com.veltatia.android.resultprocessor.impl.RegistrationResult;
import com.veltatia.android.resultprocessor.impl.RemoteConnectResult;
import com.veltatia.android.resultprocessor.impl.SyncResult;
import com.veltatia.android.utils.Logger;
import com.veltatia.android.utils.Property;
import com.veltatia.android.webservices.SoapResponseDecoder;
import com.veltatia.android.webservices.TransportThread;

import java.util.List;
import java.util.Map;

/**
 * Serves both as the transport API and as the callback for its own synchronous requests, so their
 * outcomes land in lastResult and licenseNotFound on this instance.
 */
public class SoapTransportAPI implements ITransportAPI, ITransportCallback, ISoapConstants {

    private static Logger logger = Logger.getLogger(SoapTransportAPI.class);
    private static final String CUSTOM_PROPERTIES = "custom.a=1;"+"custom.b=2;"+"custom.c=3;"+"custom.d=4;";
    private static final String NAME_SPACE = "http://service.example";
    /**
     * Outcome of the most recent request: every request method sets it to FALSE before sending,
     * process sets it TRUE on success, and the boolean wrappers return it after a synchronous run.
     */
    Boolean lastResult;
    /**
     * Set FALSE at the start of registerEx and TRUE only by processLicenseNotFound; registerEx
     * reads it to decide on its single retry.
     */
    Boolean licenseNotFound;
    String url;
    private String serverAddress = "";
    private Integer port = 443;
    private String service = "axis/services/WAMService?wsdl";

    @Override
    public void close() {
    }

    /**
     * Stores the host and builds url from it with the fixed port and service path; it does no
     * network work and always returns true.
     */
    public boolean init(String newHostName) {
        serverAddress = newHostName;
        url = "https://" + serverAddress + ":" + port + "/" + service;
        return true;
    }

    @Override
    public void process(IContext newContext) {
        // Only a Status value equal to success changes anything; a missing, null or other status
        // leaves lastResult at the FALSE the request method set.
        Property prop = newContext.get("Status");
        if (prop != null) {
            if (prop.getValue() != null) {
                if (prop.getValue().equals("success")) {
                    lastResult = Boolean.TRUE;
                }
            }
        }
    }

    @Override
    public void processLicenseNotFound(IContext newContext) {
        // Only a statusLicense value of noLicense sets the flag; nothing here clears it, since
        // registerEx resets it before its first attempt.
        Property prop = newContext.get("statusLicense");
        if (prop != null) {
            if (prop.getValue() != null) {
                if (prop.getValue().equals("noLicense")) {
                    licenseNotFound = Boolean.TRUE;
                }
            }
        }
    }

    @Override
    public void processResponse(final IWebServiceResult serviceResult, final String response) {
        // The decoded object goes to the request's result processor, with this object passed as
        // the callback argument; a null processor only gets an error logged and the decoded
        // response is dropped.
        Object decodedResponse = SoapResponseDecoder.decodeResponse(response);
        if (serviceResult != null) {
            serviceResult.processResult(decodedResponse, this);
        } else {
            logger.error("Error decoding response");
        }
    }

    public void sync(ITransportCallback newCallback) {
        IPhoneAPI phoneApi = APIFactory.getPhoneApi();
        IWebServiceResult serviceResult = new SyncResult();
        // Reset before sending so the synchronous wrapper returns false unless process sees a
        // success.
        lastResult = Boolean.FALSE;
        String serviceMethod = "setInformation";

        // When ANS is not in use, the C2DM account request runs first, synchronously on this
        // thread, before the report is built.
        if (!APIFactory.useANS()) {
            APIFactory.getTransportApi().getGoogleC2DMAccount();
        }
        // The report body is a run of name=value; entries: generateInformation adds the context
        // properties and the steps below append status entries.
        String data = generateInformation(phoneApi.getContext());
        String uuid = phoneApi.getUUID();
        String osUpdateErrorCode = "";
        // The OS update error code entry is appended only when the store holds one.
        if (APIFactory.getPropertyStoreApi().getItem("osupdate.status.errorcode") != null) {
            osUpdateErrorCode = APIFactory.getPropertyStoreApi().getItem("osupdate.status.errorcode");
            data = data + "OSUpdate.errorcode=" + osUpdateErrorCode + ";";
        }
        // Report POD blackout status
        String blackoutStatus = APIFactory.getPropertyStoreApi().getItem("blackout.status");
        if (blackoutStatus != null) {
            data = data + "blackout.status=" + blackoutStatus + ";";
        }
        //Report POD SAFE status
        String safeStatus = "";
        String safeErrorCode = "";
        // Both SAFE entries are always sent; without SAFE_LICENCE both values are empty, giving
        // SafeEnabled=;SafeErrorCode=;, and if only the status code is missing, string
        // concatenation writes it as null.
        if (APIFactory.getPropertyStoreApi().getItem("SAFE_LICENCE") != null) {
        safeStatus = APIFactory.getPropertyStoreApi().getItem("SAFE_LICENCE");
        safeErrorCode = APIFactory.getPropertyStoreApi().getItem("SAFE_STATUS_CODE_LICENCE");
        }
        data = data + "SafeEnabled=" + safeStatus + ";" + "SafeErrorCode=" + safeErrorCode + ";";
        
        //Report POD OS update policy data
        data = data + OSUpdatePolicyHandler.getReportData();
        //Report POD custom properties
        data = data + generateCustomPropertyReport();
        String strPost = SoapMessageFactory.createInformationMessage(uuid, data);
        TransportThread t;
        //create a new thread an pass in the callback
        if (newCallback != null) {
            t = new TransportThread(serviceResult, serviceMethod, url, newCallback, strPost);
            Thread thread = new Thread(t);
            thread.start();
        } else {
            t = new TransportThread(serviceResult, serviceMethod, this.url, this, strPost);
            t.run();
        }
    }

    public boolean sync() {
        // Passing no callback makes the request run on this thread, so the flag returned is the
        // one set during that run.
        sync(null);
        return lastResult;
    }

    public boolean registerEx() {
        IWebServiceResult serviceResult = new RegistrationResult();
        lastResult = Boolean.FALSE;
        licenseNotFound = Boolean.FALSE;
        String serviceMethod = "enroll";

        // Initialization
        serverAddress = APIFactory.getPropertyStoreApi().getItem("Regisration.Server.Address");

        // Registration builds url from the stored registration address instead of the host given
        // to init, and later requests on this instance reuse it.
        url = "https://" + serverAddress + ":" + port + "/" + service;

        String username = APIFactory.getPropertyStoreApi().getItem("Regisration.LDAP.UserName");
        String domain = APIFactory.getPropertyStoreApi().getItem("Regisration.LDAP.Domain");
        String pin = APIFactory.getPropertyStoreApi().getItem("Regisration.Enrollment.Id");
        String uuid = APIFactory.getPropertyStoreApi().getItem("SerialNumber");
        String password = APIFactory.getPropertyStoreApi().getItem("Regisration.Password");
        
        
		// Added all the parameter required for enroll.
		String useANS = null;
		// The ANS choice is sent as the string 1 or 0.
		if (APIFactory.useANS()) {
			useANS = "1";
		} else {
			useANS = "0";
		}

        
		// Set license status to false for license checking
		String statusLicense = "";
		String errorCodeLicense = "";
		String strPost;
        // Only a domain that is exactly empty selects the plain register message with empty
        // license status and error code; a null or non-empty domain selects the enroll-ex message
        // with domain and username.
        if(domain != null && domain.equals("")) {
        	strPost = SoapMessageFactory.createRegisterMessage(uuid, pin, password, useANS, statusLicense , errorCodeLicense);
        } else {
        	strPost = SoapMessageFactory.createEnrollExMessage(uuid, pin, domain, username, password, useANS);
        }

        // One TransportThread is reused for both attempts, so the retry sends the same message.
        TransportThread t = new TransportThread(serviceResult, serviceMethod, url, this, strPost);
        int retryCount = 0;
        // Sends at most twice: after the first run retryCount is 1, and a noLicense reply repeats
        // the request after a 5 s pause; after the second run retryCount is 2 and the loop ends
        // whatever the reply.
        do {
            t.run();
       
            retryCount++;
            if (licenseNotFound) {
                try {
                	// retry after 5s
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        } while (retryCount <= 1 && licenseNotFound);

        return lastResult;
    }
    
    public boolean isPolicyAvailable() {
    	// Synchronous form: no callback is passed, so the flag reflects this request.
    	isPolicyAvailable(null);
    	return lastResult;
    }
    
	public void isPolicyAvailable(ITransportCallback newCallback) {
		IWebServiceResult serviceResult = new DefaultServiceResult();
    	lastResult = Boolean.FALSE;
        String serviceMethod = "isPolicyAvailable";
        // Unlike most requests, this one reads the device id from the stored SerialNumber rather
        // than from the phone API.
        String uuid = APIFactory.getPropertyStoreApi().getItem("SerialNumber");
        String strPost = SoapMessageFactory.createIsPolicyAvailableMessage(uuid);
        
        TransportThread t;
        //create a new thread an pass in the callback
        if (newCallback != null) {
			t = new TransportThread(serviceResult, serviceMethod, this.url, newCallback, strPost);
			Thread thread = new Thread(t);
			thread.start();
		} else {
			t = new TransportThread(serviceResult, serviceMethod, this.url,
					this, strPost);
			t.run();
		}
    	
    }

    public boolean getPolicies() {
        // Delegates to the private variant with no callback, so policy retrieval always runs
        // synchronously here.
        getPolicies(null);
        return lastResult;
    }

    private void getPolicies(ITransportCallback newCallback) {
        IWebServiceResult serviceResult = new PolicyResult();
        lastResult = Boolean.FALSE;
        String serviceMethod = "getPolicies";

        String uuid = APIFactory.getPhoneApi().getUUID();
        String strPost = SoapMessageFactory.createGetPoliciesMessage(uuid);
        TransportThread t;
        //create a new thread an pass in the callback
        if (newCallback != null) {

            t = new TransportThread(serviceResult, serviceMethod, url, newCallback, strPost);
            Thread thread = new Thread(t);
            thread.start();
        } else {
            t = new TransportThread(serviceResult, serviceMethod, url, this, strPost);
            t.run();
        }
        
    }

    public void getGoogleC2DMAccount(ITransportCallback newCallback) {
        IWebServiceResult serviceResult = new GetGoogleC2DMAccountResult();
        lastResult = Boolean.FALSE;
        String serviceMethod = "getGoogleC2DMAccount";

        String uuid = APIFactory.getPhoneApi().getUUID();
        String strPost = SoapMessageFactory.createGetGoogleC2DMAccountMessage(uuid);
        TransportThread t;
        //create a new thread an pass in the callback
        if (newCallback != null) {

            t = new TransportThread(serviceResult, serviceMethod, url, newCallback, strPost);
            Thread thread = new Thread(t);
            thread.start();
        } else {
            t = new TransportThread(serviceResult, serviceMethod, url, this, strPost);
            t.run();
        }

    }

    /**
     * Synchronous form; sync calls this on the factory's transport instance when ANS is not used.
     */
    public boolean getGoogleC2DMAccount() {
        getGoogleC2DMAccount(null);
        return lastResult;
    }

    public boolean setSoftware(List<SoftwareBean> softwareBeans) {
        setSoftware(softwareBeans, null);
        return lastResult;
    }

    /**
     * Sends the whole software list in one setSoftwareEx message keyed by the phone UUID;
     * threading follows the same callback rule as sync.
     */
    public void setSoftware(List<SoftwareBean> softwareBeans, ITransportCallback newCallback) {    
        IWebServiceResult serviceResult = new DefaultServiceResult();
        lastResult = Boolean.FALSE;
        String serviceMethod = "setSoftwareEx";

        String uuid = APIFactory.getPhoneApi().getUUID();
        String strPost = SoapMessageFactory.createSetSoftwareMessage(uuid, softwareBeans);
        TransportThread t;
        //create a new thread an pass in the callback
        if (newCallback != null) {

            t = new TransportThread(serviceResult, serviceMethod, url, newCallback, strPost);
            Thread thread = new Thread(t);
            thread.start();

        } else {
            t = new TransportThread(serviceResult, serviceMethod, url, this, strPost);
            t.run();
        }
    }

    public boolean downloadEULA() {
        // Always synchronous; it rebuilds url from the stored registration address and identifies
        // the device by the enrollment id rather than a UUID.
        IWebServiceResult serviceResult = new DownloadEULAResult();
        lastResult = Boolean.FALSE;
        String serviceMethod = "getEULA";

        // Initialization
        serverAddress = APIFactory.getPropertyStoreApi().getItem("Regisration.Server.Address");
        url = "https://" + serverAddress + ":" + port + "/" + service;
        String pin = APIFactory.getPropertyStoreApi().getItem("Regisration.Enrollment.Id");
        String strPost = SoapMessageFactory.createGetEULAMessage(pin);

        TransportThread t = new TransportThread(serviceResult, serviceMethod, this.url, this, strPost);
        t.run();

        return lastResult;
    }

    public boolean downloadLicenseKey() {
        // Same flow as downloadEULA, but asks for the license key; always synchronous.
        IWebServiceResult serviceResult = new DownloadLicenseKeyResult();
        lastResult = Boolean.FALSE;
        String serviceMethod = "getELMLicenseKey";

        // Initialization
        serverAddress = APIFactory.getPropertyStoreApi().getItem("Regisration.Server.Address");
        url = "https://" + serverAddress + ":" + port + "/" + service;
        String pin = APIFactory.getPropertyStoreApi().getItem("Regisration.Enrollment.Id");

        String strPost = SoapMessageFactory.createGetLicenseKeyMessage(pin);

        TransportThread t = new TransportThread(serviceResult, serviceMethod, this.url, this, strPost);
        t.run();

        return lastResult;
    }

    public String generateInformation(IContext context) {
        //obtain the MDM token (if any) and add it to the context
        String info = "";

        // A non-empty stored MDM token is written into the caller's context, so the context keeps
        // it after this call and it is serialized with the other properties.
        String token = APIFactory.getPropertyStoreApi().getItem("mdm.token");
        if (token != null && !token.isEmpty()) {
            context.update(new Property("mdm.token", token));
        }

        // Properties with null or empty values are left out; each other property becomes
        // name=value; with the value passed through xmlEncode, so model with value A<1> becomes
        // model=A[1];.
        for (Property prop : context.getProperties()) {
            String value = prop.getValue();
            if (value == null || value.length() == 0) {
                continue; //skip if no value to send to server
            }
            info += prop.getName();
            info += "=";
            info += xmlEncode(value);
            info += ";";
        }
        return info;
    }

    public void getCustomProperties() {
        // Always synchronous and returns nothing; the result processor receives the decoded
        // properties.
        IWebServiceResult serviceResult = new GetCustomPropertiesResult();
        lastResult = Boolean.FALSE;
        String serviceMethod = "getCustomProperties";

        String uuid = APIFactory.getPhoneApi().getUUID();
        String strPost = SoapMessageFactory.createGetCustomPropertiesMessage(uuid);
        TransportThread t = new TransportThread(serviceResult, serviceMethod, url, this, strPost);
        t.run();

    }

    /*
     * Builds the sync report entries from the locally stored custom properties.
     * Returns an empty string if any property is invalid.
     */
    public String generateCustomPropertyReport() {
        Map<String, String> customProperties = null;
        try {
            // A failed read of the local properties is logged, with a NullPointerException
            // reported as file not found; the map stays null and the report comes back empty.
            customProperties = CustomPropertiesHandler.getInstance().getCustomProperties();
        } catch (Exception e) {
            logger.warn(String.format("Get local custom properties failed, %s",e instanceof NullPointerException? "file not found" : e.getMessage()));
        }
        StringBuffer appendStr = new StringBuffer("");
        if (customProperties != null) {
            logger.info("This device has some custom properties need to be reported.");
            // Each valid entry becomes CUSPROP_key=value;, so site=A1 gives CUSPROP_site=A1;.
            for (String key : customProperties.keySet()) {
                if (!checkCustomPropertyValidity(key, customProperties.get(key))) {
                    return "";
                }
                appendStr.append("CUSPROP_");
                appendStr.append(key);
                appendStr.append("=");
                appendStr.append(customProperties.get(key));
                appendStr.append(";");
            }
        }
        return appendStr.toString();
    }

    /**
     * Accepts a key of 1 to 256 characters and a value of 1 to 4000 characters; the first failing
     * check is logged and false is returned.
     */
    private boolean checkCustomPropertyValidity(String key, String value) {
        boolean result = false;

        if (key == null || key.length() == 0) {
            logger.warn("Get the custom properties fail,the key cannot be empty!");
        } else if (key.length() > 256) {
            logger.warn(String.format("Get the custom properties fail,the key exceeds the maxlength %s!",256));
        } else if (value == null || value.length() == 0) {
            logger.warn("Get the custom properties fail,the value cannot be empty!");
        } else if (value.length() > 4000) {
            logger.warn(String.format("Get the custom properties fail,the value exceeds the maxlength %s!",4000));
        } else {
            result = true;
        }

        return result;
    }

    /**
     * Replaces each < with [ and each > with ] and leaves every other character as is; null gives
     * an empty string, and a<b>c becomes a[b]c.
     */
    private String xmlEncode(String value) {
        if (value == null) return "";
        StringBuilder sbuf = new StringBuilder(value);

        for (int i = 0; i < sbuf.length(); i++) {
            char ch = sbuf.charAt(i);
            if (ch == '<') {
                sbuf.setCharAt(i, '[');
            } else if (ch == '>') {
                sbuf.setCharAt(i, ']');
            }
        }

        return sbuf.toString();
    }

    /**
     * Synchronous form of the removed-software report; it returns the flag set during the run.
     */
    public boolean setRemovedSoftware(List<SoftwareBean> softwareBeans) {
        setRemovedSoftware(softwareBeans, null);
        return lastResult;
    }

    public void setRemovedSoftware(List<SoftwareBean> softwareBeans, ITransportCallback newCallback) {
        IWebServiceResult serviceResult = new DefaultServiceResult();
        lastResult = Boolean.FALSE;
        String serviceMethod = "setRemovedSoftwareEx";
        String uuid = APIFactory.getPhoneApi().getUUID();
        String strPost = SoapMessageFactory.createSetRemovedSoftwareMessage(uuid, softwareBeans);

        TransportThread t;

        //create a new thread an pass in the callback
        if (newCallback != null) {

            t = new TransportThread(serviceResult, serviceMethod, url, newCallback, strPost);
            Thread thread = new Thread(t);
            thread.start();
        } else {
            t = new TransportThread(serviceResult, serviceMethod, url, this, strPost);
            t.run();
        }
    }

    /**
     * Rebuilds url from the stored registration address before asking for the content with this
     * id; always synchronous.
     */
    public boolean getContent(String contentID) {
        IWebServiceResult serviceResult = new GetContentResult();
        lastResult = Boolean.FALSE;

        serverAddress = APIFactory.getPropertyStoreApi().getItem("Regisration.Server.Address");
        url = "https://" + serverAddress + ":" + port + "/" + service;

        String serviceMethod = "getContent";
        String uuid = APIFactory.getPhoneApi().getUUID();
        String strPost = SoapMessageFactory.createGetContentMessage(uuid, contentID);

        TransportThread t = new TransportThread(serviceResult, serviceMethod, this.url, this, strPost);
        t.run();

        return lastResult;
    }
    /**
     * Uses url as last built and the UUID supplied by the caller rather than the phone API's;
     * always synchronous.
     */
    public boolean remoteConnect(String remoteStatus,String uuid)
    {
        // setup method variables
        IWebServiceResult serviceResult = new RemoteConnectResult();
        lastResult = Boolean.FALSE;

        String serviceMethod = "remoteConnect";

        String strPost = SoapMessageFactory.createRemoteConnectAMessage(remoteStatus,uuid);

        TransportThread t = new TransportThread(serviceResult, serviceMethod, this.url, this, strPost);
        t.run();

        return lastResult;

    }
}
