/*
 * Retrofit description of two JSON POST endpoints, resolved against the base URL set in
 * NetworkManager; every call sends fixed api_key and api_user headers.
 */
package com.garvovex.mydolphin.data;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface GarvovexApi {
    @POST("customerCustomerLogin")
    @Headers({
            "Content-Type: application/json", "api_key: YOUR_API_KEY", "api_user: YOUR_API_USER"
    })
    Call<LoginResponse> login(@Body LoginRequest loginRequest);

    /**
     * The reply body is read as a String through the Gson converter.
     */
    @POST("customerCustomerCreate")
    @Headers({
            "Content-Type: application/json", "api_key: YOUR_API_KEY", "api_user: YOUR_API_USER"
    })
    Call<String> register(@Body RegisterRequestRetardedWrapper registerRequestWrapper);
}
