/*
 * Uses an ImageView as a two-state tilt switch whose state is whichever of two cached drawables it
 * shows. The switch starts off. Each tap flips the image and passes the new state to the Listener,
 * if one is set.
 */
package com.garvovex.mydolphin.views;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.garvovex.mydolphin.R;

public class ViewTiltModeSwitch {
    private ImageView mTiltSwitch;
    private Drawable mSwitchOnDrawable;
    private Drawable mSwitchOffDrawable;
    private Listener mListener;

    public ViewTiltModeSwitch(View view) {
        mSwitchOnDrawable = view.getResources().getDrawable(R.drawable.tilt_switch_on);
        mSwitchOffDrawable = view.getResources().getDrawable(R.drawable.tilt_switch_off);
        mTiltSwitch = (ImageView) view.findViewById(R.id.tilt_switch);
        setTiltSwitchOn(false);

        mTiltSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean newValue = !isTiltSwitchOn();
                setTiltSwitchOn(newValue);
                if (mListener != null)
                    mListener.onTiltSwitchClicked(newValue);
            }
        });

    }

    public void setTiltSwitchOn(boolean on) {
        mTiltSwitch.setImageDrawable(on?mSwitchOnDrawable:mSwitchOffDrawable);
    }

    public boolean isTiltSwitchOn() {
        // Compares drawable identity, so only images set through setTiltSwitchOn count as on.
        return mTiltSwitch.getDrawable() == mSwitchOnDrawable;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public static interface Listener {
        void onTiltSwitchClicked(boolean on);
    }
}
