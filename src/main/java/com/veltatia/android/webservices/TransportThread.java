package com.veltatia.android.webservices;

import com.veltatia.android.api.APIFactory;
import com.veltatia.android.api.ISoapConstants;
import com.veltatia.android.callback.ITransportCallback;
import com.veltatia.android.resultprocessor.IWebServiceResult;
import com.veltatia.android.resultprocessor.impl.InstallCertResult;
import com.veltatia.android.tasks.BroadcastDiscoverServerTask;
import com.veltatia.android.utils.Logger;

import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * Main class responsible for performing web service communication. Threaded to keep the UI
 * responsive, provides callback method.
 * 
 */
public class TransportThread implements Runnable, ISoapConstants {
	private static Logger logger = Logger.getLogger(TransportThread.class);

	private IWebServiceResult serviceResult;
	private String serviceMethod;
	private ITransportCallback callback;
	private String postRequest;
	private String url;

	/**
	 * Constructor.
	 * 
	 * @param newServiceResult
	 *            result of the webservice, success or failure object containing appropriate
	 *            response data.
	 * @param newServiceMethod
	 *            web service method being called, SOAP requires this, for convenience set to null
	 *            if not used.
	 * @param newUrl
	 *            URL of the web service.
	 * @param newCallback
	 *            interface to be called after processing the web service call.
	 * @param newPostRequest
	 *            body of the web service HTTP request as XML.
	 */
	public TransportThread(IWebServiceResult newServiceResult, String newServiceMethod, String newUrl,
			ITransportCallback newCallback, String newPostRequest) {

		serviceResult = newServiceResult;
		serviceMethod = newServiceMethod;
		callback = newCallback;
		postRequest = newPostRequest;
		url = newUrl;
	}

	/**
	 * Runs the webservice.
	 * 
	 * A call to the web service is made on this thread. The webservice result is sent to an
	 * instance of the callback to processResponse() and the web service result (success, failure).
	 * Web service call result has been processed and used to return a Success or Failure object.
	 */
	@Override
	public void run() {
		logger.info("serviceMethod : " + serviceMethod);
		boolean retrySetInfo;
		int retryCnt = 0;
		String response = null;

		do {
			retrySetInfo = false;
			response = httpPost();

			if (response == null) {
				if (url.startsWith("https")) {
					if (response == null && BroadcastDiscoverServerTask.isBroadcastEnabled()) {
						//if not able to connect
						APIFactory.getPhoneApi().setConnectStatus("0");
						retryCnt++;
						if (serviceMethod.equals("setInformation") && retryCnt <= 3) {
							retrySetInfo = true;
							try {
								Thread.sleep(30000L);
								logger.error("Retry setinformation on connect failure : " + retryCnt);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				}
			} else if (response.contains("installCert")) {
				serviceResult = new InstallCertResult();
			}
		} while (retrySetInfo);

		callback.processResponse(serviceResult, response);
	}

	private String httpPost() {
		String response = null;
		try {
			logger.info("serviceMethod: " + serviceMethod);
			StringBuilder sb = new StringBuilder(postRequest);
			if (serviceMethod.equals("enroll")) {
				removeXmlItem(sb, "xsd:args2");
				removeXmlItem(sb, "xsd:args4");
				removeXmlItem(sb, "xsd:args5");
			}
			logger.info("Webservice call: " + sb.toString());
			response = AndroidHTTPClient.performSOAPPost(url, serviceMethod, postRequest, true);
		} catch (final Exception e) {
			Throwable innerCause;
			Throwable cause = e.getCause();
			if (cause == null) {
				innerCause = null;
			} else {
				innerCause = cause.getCause();
			}

			// Certificate validation failures are reported as an installCert response
			if (e instanceof SSLPeerUnverifiedException) {
				response = "installCert|{description=Invalid cert.; error=-21;}";
			} else if (e instanceof SSLHandshakeException) {
				if (cause != null) {
					if ((cause instanceof CertificateException) && (innerCause != null)) {
						if (innerCause instanceof CertPathValidatorException) {
							response = "installCert|{description=Invalid cert.; error=-21;}";
						}
					}
				}
			}
			logger.error(response, e);
		}

		logger.debug("Webservice call: " + response);
		return response;
	}

	private void removeXmlItem(StringBuilder sb, String match) {
		int start = sb.indexOf(match);
		if (start != -1) {
			start += match.length();

			int end = sb.indexOf(match, start);
			if (end != -1) {
				start += 1;
				end += -2;

				if (end > start) {
					sb.replace(start, end, "******");
				}
			}
		}
	}
}
