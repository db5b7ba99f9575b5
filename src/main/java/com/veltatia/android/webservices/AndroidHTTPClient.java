/*
 * Builds and sends HTTP and HTTPS requests for the app's web services. getConnection returns a
 * configured connection for callers to drive. sendPost writes a body, records the status, sets a
 * phone API status from the SDS-FAILURE header and reads the reply into a NetworkResponse.
 * performSOAPPost calls sendPost, parses a 200 reply with a SOAP 1.1 envelope and flattens it to
 * "action|value". All HTTPS connections made here share one lazily created SSL socket factory and
 * one hostname verifier, held in static fields.
 */
package com.veltatia.android.webservices;

import com.veltatia.android.api.APIFactory;
import com.veltatia.android.utils.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;

/**
 * HTTP client helper providing a reusable SSL socket factory and hostname
 * verifier.
 */
public class AndroidHTTPClient {

    /**
     * Result holder returned by sendPost; a caller sees its defaults of 400 and an empty string
     * when the URL cannot be parsed, because that path returns before any request is made.
     */
    public static class NetworkResponse {
        public int networkCode = HttpURLConnection.HTTP_BAD_REQUEST;
        public String response = "";
    }

    ////////////////////////////////
    // Static Constants
    ////////////////////////////////

    private static Logger LOGGER = Logger.getLogger(AndroidHTTPClient.class);

    // Content types supported by client
    public static final String CONTENT_TYPE_SOAP = "application/soap+xml;charset=UTF-8";
    public static final String CONTENT_TYPE_XML = "application/xml;charset=UTF-8";
    public static final String CONTENT_TYPE_JSON = "application/json;charset=UTF-8";
    private static final String CONTENT_TYPE_TAG = "Content-Type";

    public static final String REQUEST_PROPERTY_ACCEPT_CHARSET = "Accept-Charset";
    /**
     * Timeouts in milliseconds: reads may wait 70000 ms and connects 10000 ms on every connection
     * opened here.
     */
    public static final int HTTP_READ_TIMEOUT = (int) TimeUnit.SECONDS.toMillis(70);
    public static final int HTTP_CONNECT_TIMEOUT = (int) TimeUnit.SECONDS.toMillis(10);

    ////////////////////////////////
    // Data Members
    ////////////////////////////////
    private static SSLSocketFactory mSSLSocketFactory;
    /**
     * Both fields start null, are filled by the first call to their getters, and are then reused
     * for every HTTPS connection.
     */
    private static HostnameVerifier mHostNameVerifier;

    // Retry constants
    private static final boolean RETRY_ENABLED = false;
    /**
     * Retry schedule read by sendPost; because RETRY_ENABLED is false, maxTries is 1 and no delay
     * accrues, whatever the caller passes.
     */
    private static final int RETRY_DELAY = (int) TimeUnit.SECONDS.toMillis(10);
    private static final int RETRY_MULTIPLIER = 2;
    private static final int RETRY_ATTEMPTS = 5;

    /**
     * Retrieves a string data stream from an input stream object and converts
     * it to string
     *
     * @param is - Input stream object to convert into String
     * @return - The string data with the contents of the stream
     */
    private static String convertStreamToString(InputStream is) {
        // Reads 8196-byte chunks until read returns -1 and decodes the bytes as UTF-8 once at the
        // end, so a character split between two reads stays whole. Any exception is logged and the
        // text gathered so far is returned, so an empty stream or an immediate failure gives "".
        final ByteArrayOutputStream total = new ByteArrayOutputStream();
        byte[] buffer = new byte[8196];
        int cnt;
        try {
            while ((cnt = is.read(buffer)) != -1)
                total.write(buffer, 0, cnt);
        } catch (Exception e) {
            LOGGER.error(e);
        }
        return new String(total.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Creates a new SSLSocketFactory if one does not exist, then returns the SSLSocketFactory.
     */
    public static final SSLSocketFactory getSSLSocketFactory() throws KeyManagementException,
            NoSuchAlgorithmException {
        // The first call builds the factory and stores it, and later calls return that same
        // object; if the constructor throws, nothing is stored and the exception reaches the
        // caller.
        if (mSSLSocketFactory == null) {
            mSSLSocketFactory = new AndroidSSLSocketFactory();
        }
        return mSSLSocketFactory;
    }

    /**
     * Creates a new hostname verifier if one does not exist, then returns the hostname
     * verifier.
     */
    public static final HostnameVerifier getHostnameVerifier() {
        // Uses the same lazy pattern as the socket factory, so one verifier instance serves every
        // HTTPS connection.
        if (mHostNameVerifier == null) {
            mHostNameVerifier = new SelfSignedHostNameVerifier();
        }
        return mHostNameVerifier;
    }

    /**
     * Get a connection to a url supporting https and handling self-signed
     * certificates
     *
     * @param URL         - The URL to target a connection for.
     * @return - An connection object to the target URL specified; or null if URL cannot be
     * accessed/malformed
     */
    public static HttpURLConnection getConnection(String URL) {
        // Left null when any step throws, including a malformed URL or a failure to build the
        // socket factory, so callers must check for null.
        HttpURLConnection conn = null;
        try {
            URL url = new URL(URL);
            if (URL.toLowerCase().startsWith("https")) {
                final HttpsURLConnection httpsConn = (HttpsURLConnection) url
                        .openConnection();
                httpsConn.setSSLSocketFactory(AndroidHTTPClient
                        .getSSLSocketFactory());
                httpsConn.setHostnameVerifier(AndroidHTTPClient
                        .getHostnameVerifier());
                httpsConn.setConnectTimeout(HTTP_CONNECT_TIMEOUT);
                httpsConn.setReadTimeout(HTTP_READ_TIMEOUT);
                httpsConn.setRequestProperty(REQUEST_PROPERTY_ACCEPT_CHARSET,
                        StandardCharsets.UTF_8.name());
                conn = httpsConn;
            } else {
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(HTTP_CONNECT_TIMEOUT);
                conn.setReadTimeout(HTTP_READ_TIMEOUT);
                conn.setRequestProperty(REQUEST_PROPERTY_ACCEPT_CHARSET,
                        StandardCharsets.UTF_8.name());
            }
        } catch (Exception e) {
            LOGGER.error(e);
            conn = null;
        }
        return conn;
    }

    /**
     * A HostnameVerifier that verifies against the default verifier for the
     * platform and logs failures.
     */
    public static class SelfSignedHostNameVerifier implements HostnameVerifier {

        /**
         * Captured when the verifier is built; since getHostnameVerifier builds only one, a later
         * change to the platform default is not picked up.
         */
        HostnameVerifier defaultHostnameVerifier = HttpsURLConnection
                .getDefaultHostnameVerifier();

        @Override
        public boolean verify(String host, SSLSession session) {
            // Returns the default verifier's decision unchanged; the only added behaviour is
            // logging the host when it fails.
            boolean verified = defaultHostnameVerifier.verify(host, session);
            if (verified == false) {
                //Log the fact the verification failed
                LOGGER.error(String.format("SSL Host name verification failed for: %s", host));
            }
            return verified;
        }
    }

    /**
     * Send the request to the host specified.
     *
     * @param URL         - The URL to connect to
     * @param contentType - The content type of the information being sent
     * @param data        - The data string being sent. SOAP / JSON string.
     * @param retryEnabled - Flag to indicate whether retry should be used 
     * @return Returns NetworkResponse containing the response code (as supported by
     * HttpURLConnection) and the response from the server, if successful. If
     * the URL is malformed, the response code is 400.
     */
    public static NetworkResponse sendPost(String URL, String contentType, String data, boolean retryEnabled) throws Exception {
        final NetworkResponse networkResponse = new NetworkResponse();
        URL url;
        try {
            url = new URL(URL);
        } catch (MalformedURLException e) {
            LOGGER.error(e.getLocalizedMessage(),e);
            networkResponse.networkCode = HttpURLConnection.HTTP_BAD_REQUEST;
            return networkResponse;
        }

        //Declare the output stream. Must be declared out of try block to properly close it for retries
        HttpURLConnection conn = null;
        int retryDelay = 0;
        int count = 0;
        // Retries are only attempted when globally enabled
        int maxTries = RETRY_ENABLED ? RETRY_ATTEMPTS : 1;
        boolean success = false;
        
        while (!success && count++ < maxTries) {
          // Sleep for caller as needed using bit shifting to quickly apply
          // multiplier
          if (retryEnabled){
            // The delay is RETRY_DELAY shifted left by 2*count, so attempt 1 would add 10000 << 2
            // = 40000 ms. With RETRY_ENABLED false the added term is 0, and a caller passing true
            // sleeps 0 ms. An interrupt during the sleep is swallowed and the attempt goes ahead.
            retryDelay += RETRY_ENABLED ? RETRY_DELAY << (count * RETRY_MULTIPLIER) : 0;
            try {
                Thread.sleep(retryDelay);
            } catch (InterruptedException e) {
            }
          }
          // There is no catch here, so any I/O or SSL exception leaves the loop and reaches the
          // caller after the finally block disconnects.
          try {
            LOGGER.info(String.format("Performing POST attempt #%d to %s", count, URL));
            //Create the connection for the POST
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(HTTP_CONNECT_TIMEOUT);
            conn.setReadTimeout(HTTP_READ_TIMEOUT);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);

            //If this is SSL we need to set the SSLSocketFactory to get the certification information.
            if (conn instanceof HttpsURLConnection) {
              ((HttpsURLConnection) conn).setSSLSocketFactory(getSSLSocketFactory());
              ((HttpsURLConnection) conn).setHostnameVerifier(getHostnameVerifier());
            }

            //Set the output stream. We are using the data passed in the method signature for our POST data. 
            // Convert to byte array of UTF-8 characters to correctly handle non-ASCII characters
            final byte[] dataBytes = data.getBytes(StandardCharsets.UTF_8);

            conn.setRequestProperty(CONTENT_TYPE_TAG, contentType);

            // The length is the UTF-8 byte count, not the character count: "é" is one character
            // but two bytes.
            conn.setRequestProperty("Content-Length", String.valueOf(dataBytes.length));
            //Now create the output stream to pass the data. This will perform the POST
            final DataOutputStream output = new DataOutputStream(conn.getOutputStream());
            // Writing the body sends the request, and the stream is closed before the response
            // code is asked for.
            output.write(dataBytes);
            output.flush();
            output.close();

            // The status is stored before the body is read. For error statuses (400 and up)
            // HttpURLConnection throws from getInputStream, so their body is not read and the
            // caller gets the status with an empty response.
            networkResponse.networkCode = conn.getResponseCode();
            LOGGER.info("Check setInformation header value : " +conn.getHeaderField("SDS-FAILURE"));
            // If an SDS-FAILURE header is present, whatever its value, the phone API status is set
            // to "0"; if it is absent, the status is set to "1". This runs for every response that
            // gets this far, before the body is read.
            if(conn.getHeaderField("SDS-FAILURE") != null){
              APIFactory.getPhoneApi().setSetInformationStatus("0");
            }
            else {
              APIFactory.getPhoneApi().setSetInformationStatus("1");
            }
            if (networkResponse.networkCode < HttpURLConnection.HTTP_BAD_REQUEST) {
              final DataInputStream input = new DataInputStream(conn.getInputStream());
              //If we successfully posted the data read the stream from the server
              networkResponse.response = convertStreamToString(input);
              input.close();
            }
            //Request was a success we can stop attempting retries.
            success = true;
          } finally {
            //Disconnect the connection
            if (conn != null) {
              // Runs both after success and after a thrown exception, so the connection is
              // released on either path.
              conn.disconnect();
            }
          }
        }
        //Return the response
        return networkResponse;
    }

    /**
     * Send the request to the host specified.
     *
     * @param URL         - The URL to connect to
     * @param action      - A string describing a key for this action. This is returned in
     *                    the key:value pair
     * @param data        - The SOAP string being sent.
     * @param retryEnabled - Flag to indicate whether retry should be used 
     * @return Returns the SOAP response, or null if the request did not succeed.
     * @throws Exception 
     */
    public static String performSOAPPost(String URL, String action, String data, boolean retryEnabled) throws Exception {
        final NetworkResponse response = 
                sendPost(URL, CONTENT_TYPE_SOAP, data, retryEnabled);
        String result = null;
        // Any code other than 200 skips parsing and returns null.
        if (response.networkCode == HttpURLConnection.HTTP_OK) {
            // The reply text is turned back into bytes and passed with a SOAP 1.1 envelope to ht,
            // after which bodyIn holds the parsed body.
            final HttpTransportSE ht = new HttpTransportSE("nada");
            final SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            final InputStream is = new ByteArrayInputStream(response.response.getBytes());
            ht.myParseResponse(envelope, is);
            final SoapObject so = (SoapObject) envelope.bodyIn;
            if (so != null) {
                // Each object or primitive property overwrites result, so only the last one
                // counts. For action "sync" with properties [object, "42"], the result is
                // "sync|42". Properties of other types are ignored, and if none match, result
                // stays null.
                for (int i = 0; i < so.getPropertyCount(); i++) {
                    final Object obj = so.getProperty(i);
                    if (obj instanceof SoapObject) {
                        final SoapObject objSoap = (SoapObject) obj;
                        result = action + "|";
                        result += objSoap.toString();
                    } else if (obj instanceof SoapPrimitive) {
                        final SoapPrimitive soapPrimitive = (SoapPrimitive) obj;
                        result = action + "|";
                        result += soapPrimitive.toString();
                    }
                }
            }
        }
        return result;
    }
}
