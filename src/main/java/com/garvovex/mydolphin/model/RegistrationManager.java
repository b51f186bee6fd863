/*
 * Holds one shared registration state: launching the form records that it is showing, keeps the
 * caller's listener for later retrieval through getListener, and starts the Splash activity. The
 * showing flag is cleared only through setShowingForm.
 */
package com.garvovex.mydolphin.model;

import android.content.Context;
import android.content.Intent;

import com.garvovex.mydolphin.activities.Splash;

public class RegistrationManager {

    private static RegistrationManager mInstance = null;
    private OnRegistrationScreenClosedListener mListener;
    private boolean mShowingForm = false;

    private RegistrationManager()
    {

    }

    public static RegistrationManager getInstance()
    {
        if(mInstance == null)
        {
            mInstance = new RegistrationManager();
        }
        return  mInstance;
    }

    /**
     * A new listener replaces any earlier one.
     */
    public void launchRegistrationForm(Context context, OnRegistrationScreenClosedListener listener)
    {
        mShowingForm = true;
        mListener = listener;
        Intent i = new Intent(context, Splash.class);
        // FLAG_ACTIVITY_NEW_TASK lets the activity start from a context that is not an Activity,
        // such as the application context.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    public boolean isShowingForm()
    {
        return mShowingForm;
    }

    public void setShowingForm(boolean value)
    {
        mShowingForm = value;
    }

    public interface OnRegistrationScreenClosedListener
    {
        void onRegistrationScreenClosed(boolean show);
    }

    public OnRegistrationScreenClosedListener getListener()
    {
        return  mListener;
    }

}
