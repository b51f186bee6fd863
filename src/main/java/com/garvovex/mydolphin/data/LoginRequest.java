/*
 * Login body serialized by Gson; the plain converter built in NetworkManager writes both fields,
 * whether or not they carry @Expose.
 */
package com.garvovex.mydolphin.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class LoginRequest {
    private String username;
    @Expose
    @SerializedName("password")
    private String password;

    public LoginRequest(String username, String password) {
        this.username = username;
        this.password = password;
    }
}
