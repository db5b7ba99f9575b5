/*
 * Wraps a Retrofit service built over an OkHttp client with logging, timeouts, per-host cookies
 * and the app's SSL socket factory and hostname verifier. The service is created by the URI
 * constructor or by init, which store it in mService; until then the fetch methods do nothing and
 * getPoliciesFull returns false. Both fetches run synchronously on the caller's thread and hand
 * decoded results to an IWebServiceResult processor. getPoliciesFull reports the device's stored
 * policy ids and revisions, passes changed policies on and collects returned actions into the
 * caller's list, falling back to the older transport when the server answers 404.
 */
package com.veltatia.android.webservices2;

import com.veltatia.android.FlavorHelper;
import com.veltatia.android.api.APIFactory;
import com.veltatia.android.callback.ITransportCallback;
import com.veltatia.android.policy.IPolicy;
import com.veltatia.android.resultprocessor.IWebServiceResult;
import com.veltatia.android.utils.Logger;
import com.veltatia.android.webservices.AndroidHTTPClient;
import com.veltatia.android.webservices.AndroidSSLSocketFactory;
import com.veltatia.android.webservices2.model.Action;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Retrofit based client for the policy and action web services.
 */
public class SDSAPIClient {
    private Logger logger = Logger.getLogger(SDSAPIClient.class);

    /**
     * Status code taken to mean the server lacks the combined policy-and-action call, which
     * triggers the fallback in getPoliciesFull.
     */
    private static final int NEW_INTERFACE_NOT_FOUND = 404;
    // Full request/response logging (headers and bodies) only when enabled.
    static boolean IS_DEV = false;
    /**
     * Null until createService succeeds; a failed rebuild leaves the previous service in place,
     * since the assignment is its last step.
     */
    private AndroidService mService = null;

    /**
     * Leaves mService null, so init must be called before any fetch has an effect.
     */
    public SDSAPIClient() {

    }

    /**
     * Takes a full base URL; a failure is logged and mService stays null.
     */
    public SDSAPIClient(String uri) {
        try {
            createService(uri);
        } catch(Exception e) {
            logger.error("Create service failed: " + e.getLocalizedMessage());
        }
    }

    /**
     * Rebuilds the service for a new server name.
     *
     * @param newHostName The new server name for the Retrofit client.
     * @return Returns false if no server name was given, otherwise true.
     */
    public boolean init(String newHostName) {
        if (newHostName == null) {
            return false;
        } else {
            String uri = "https://" + newHostName + ":443/wam2/";
            try {
                createService(uri);
            } catch(Exception e) {
                logger.error("Create service failed: " + e.getLocalizedMessage());
            }
        }

        return true;
    }

    /**
     *
     * @param baseUrl The new base url for the service.
     * @throws Exception If the HTTP client cannot be created.
     */
    private void createService(String baseUrl) throws Exception {
        // Gson decodes response bodies into the PolicyResponse and Action list types declared in
        // AndroidService.
        Retrofit.Builder builder = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create());
        OkHttpClient okClient = getClient();
        builder.client(okClient);

        mService = builder.build().create(AndroidService.class);
    }

    /**
     * A blocking call that fetches the actions for a device.
     *
     * @param uuid The UUID of the device.
     * @param result The processor for the returned actions.
     */
    public void getActions(String uuid, IWebServiceResult result) {
        logger.debug("call getActions");
        try {
            if (mService != null) {
                Call<List<Action>> actionCall = mService.getActionSync(uuid);
                // execute blocks until the response arrives or the 70-second read timeout passes,
                // so the caller's thread must be allowed to block on network I/O.
                Response<List<Action>> response = actionCall.execute();
                // errorBody is non-null only for unsuccessful status codes; in that case the
                // processor is never called.
                ResponseBody responseBody = response.errorBody();
                if (responseBody != null) {
                    logger.debug(responseBody.toString());
                } else {
                    List<Action> actions = response.body();
                    // No transport callback is passed for action results.
                    result.processResult(actions, null);
                }
            }
        } catch (Exception e) {
            // Network and decoding errors are only logged; the caller receives no signal of
            // failure.
            logger.debug("getActions meet error:" + e.getMessage());
        }
    }

    /**
     * Returns true when policies and actions were processed, or when the 404 fallback reports
     * success; false on other errors or when no service exists. actionLists is an output parameter
     * that gains one list per successful call.
     */
    public boolean getPoliciesFull(IWebServiceResult resultProcessor, ITransportCallback transportCallback, List<List<Action>> actionLists) {
        boolean success = false;
        logger.debug("Webservice call: getPoliciesAndActions");
        if (mService != null) {
            String uuid = APIFactory.getPhoneApi().getUUID();
            // The applied segment is the JSON array of immutableId and revision pairs, sent in the
            // path, so the server can tell which policies the device already holds.
            Call<PolicyResponse> call = mService.getPoliciesAndActions(uuid, generatePoliciesToJson(), FlavorHelper.needsPolicyAction());
            try {
                Response<PolicyResponse> response = call.execute();
                ResponseBody responseBody = response.errorBody();
                // Falls back to the old transport when the server lacks this interface.
                if (responseBody != null) {
                    logger.debug(" getPoliciesAndActions error: " + responseBody.toString());

                    // Any other error status leaves success false.
                    if(response.code() == NEW_INTERFACE_NOT_FOUND) {
                        success = APIFactory.getTransportApi().getPolicies();
                    }

                } else {
                    PolicyResponse policyResponse = response.body();
                    Object policies = policyResponse.getPolicyList();
                    // Boolean.FALSE in place of the list tells the processor nothing changed;
                    // transportCallback is passed through unchanged.
                    resultProcessor.processResult(policyResponse.isChanged() ? policies : Boolean.FALSE, transportCallback);

                    List<Action> actions = policyResponse.getActions();
                    // The caller processes these actions after this method returns.
                    actionLists.add(actions);
                    success = true;
                }
            } catch (Exception e) {
                logger.debug("getPoliciesAndActions Exception" + e.getMessage());
                e.printStackTrace();
            }
        }
        return success;
    }

    /**
     * Builds, for example, [{"immutableId":...,"revision":...}] with one object per stored policy;
     * no policies gives []. A JSONException stops the loop and returns the entries built so far.
     */
    private String generatePoliciesToJson() {
        JSONArray json_array = new JSONArray();
        try {
            List<IPolicy> pis = APIFactory.getPolicyApi().getAllPolicies();
            for (IPolicy pi: pis) {
                JSONObject p = new JSONObject();
                p.put("immutableId", pi.getImmutableId());
                p.put("revision", pi.getRevision());
                json_array.put(p);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        logger.debug(json_array.toString());
        return json_array.toString();
    }

    /**
     * Builds the OkHttpClient with logging, timeouts, a per-host cookie store and the app's SSL setup.
     *
     * @return The OkHttpClient for Retrofit.
     * @throws Exception If the SSL setup fails.
     */
    private static OkHttpClient getClient() throws Exception {
        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
        // BODY logs full headers and bodies; BASIC logs only the request and response lines.
        if (IS_DEV) {
            httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        } else {
            httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
        }

        okhttp3.OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .addInterceptor(httpLoggingInterceptor)
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(70, TimeUnit.SECONDS)
                .cookieJar(new CookieJar() {
                    // Keyed by host only, so cookies are shared across ports and paths of a host,
                    // and they live only as long as this client, which each createService
                    // replaces.
                    private final HashMap<String, List<Cookie>> cookieStore = new HashMap<>();

                    @Override
                    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
                        // Replaces the host's whole list with each response's cookies rather than
                        // merging, and does not check expiry.
                        cookieStore.put(url.host(), cookies);
                    }

                    @Override
                    public List<Cookie> loadForRequest(HttpUrl url) {
                        List<Cookie> cookies = cookieStore.get(url.host());
                        // An empty list sends no cookies.
                        return cookies != null ? cookies : new ArrayList<Cookie>();
                    }
                })
                .sslSocketFactory(AndroidHTTPClient.getSSLSocketFactory(), ((AndroidSSLSocketFactory)AndroidHTTPClient.getSSLSocketFactory()).getTrustManager())
                .hostnameVerifier(AndroidHTTPClient.getHostnameVerifier());

        return builder.build();
    }
}
