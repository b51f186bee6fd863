/*
 * Callback passing a success flag together with a ParseException from the Parse SDK.
 */
package com.garvovex.mydolphin.listeners;

import com.parse.ParseException;

public interface OnRegistrationCompletedListener {

    void onRegistrationCompleted(boolean isSuccess, ParseException e);

}
