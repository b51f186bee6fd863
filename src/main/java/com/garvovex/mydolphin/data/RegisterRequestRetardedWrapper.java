/*
 * Registration body in which Gson writes the list under the key registerRequests; the constructor
 * argument replaces the one-element default list.
 */
package com.garvovex.mydolphin.data;

import java.util.ArrayList;

public class RegisterRequestRetardedWrapper {
    private ArrayList<RegisterRequest> registerRequests = new ArrayList<RegisterRequest>(1);

    public RegisterRequestRetardedWrapper(ArrayList<RegisterRequest> registerRequests) {
        this.registerRequests = registerRequests;
    }
}
