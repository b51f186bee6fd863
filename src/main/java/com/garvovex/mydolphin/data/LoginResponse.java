/*
 * Login reply filled by Gson from the status, request and data JSON keys and exposed read-only.
 */
package com.garvovex.mydolphin.data;

public class LoginResponse {
	private String status;
	private Request request;
	private Data data;

	public String getStatus() {
		return status;
	}

	public Request getRequest() {
		return request;
	}

	public Data getData() {
		return data;
	}
}
