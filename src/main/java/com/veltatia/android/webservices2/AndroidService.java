/*
 * Declares the two HTTP calls, resolved against the base URL the client builds: a policy POST and
 * an action GET, both keyed by device UUID.
 */
package com.veltatia.android.webservices2;

import com.veltatia.android.webservices2.model.Action;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * Retrofit definition of the policy and action web service calls.
 */
public interface AndroidService {
    @POST("policies/{uuid}/{applied}/{needAction}")
    Call<PolicyResponse> getPoliciesAndActions(@Path("uuid") String uuid, @Path("applied")String applied, @Path("needAction")Boolean needAction);

    @GET("action/{uuid}")
    Call<List<Action>> getActionSync(@Path("uuid") String uuid);

}
