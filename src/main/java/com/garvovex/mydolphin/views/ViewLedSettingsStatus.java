/*
 * Drives an LED settings view that shows an on/off switch and a checkbox as images, reading each
 * one's state back from which drawable is currently displayed. Tapping the switch flips its image
 * first and then reports the new state to the Listener, if one is set.
 */
package com.garvovex.mydolphin.views;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.garvovex.mydolphin.R;

public class ViewLedSettingsStatus {

	private View mView;
	private ImageView mLedStatusSwitch;
	private ImageView mLedStatusCheckbox;
	private Drawable mSwitchOnDrawable;
	private Drawable mSwitchOffDrawable;
	private Drawable mCheckboxOnDrawable;
	private Drawable mCheckboxOffDrawable;
	private Listener mListener;
	private View mRepeatTxt;

	public ViewLedSettingsStatus(View view) {
		mView = view;
		// Loaded once and kept, so the state checks can compare drawable references.
		mSwitchOnDrawable = view.getResources().getDrawable(R.drawable.switch_on);
		mSwitchOffDrawable = view.getResources().getDrawable(R.drawable.switch_off);
		mCheckboxOnDrawable = view.getResources().getDrawable(R.drawable.checkbox_on);
		mCheckboxOffDrawable = view.getResources().getDrawable(R.drawable.checkbox_off);
		mLedStatusSwitch = (ImageView)view.findViewById(R.id.led_switch);
		mLedStatusSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The current state is read from the image itself, so no separate flag is kept.
				boolean newState = !isLedStatusSwitchOn();
				setLedStatusSwitchOn(newState);
				if (mListener != null) {
					mListener.onLedSettingsSwitchClicked(newState);
				}
			}
		});
	}
	
	public void setLedStatusSwitchOn(boolean value) {
		mLedStatusSwitch.setImageDrawable(value ? mSwitchOnDrawable : mSwitchOffDrawable);
	}
	
	public void setLedStatusCheckbox(boolean value) {
		mLedStatusCheckbox.setImageDrawable(value ? mCheckboxOnDrawable : mCheckboxOffDrawable);
	}
	
	public boolean isLedStatusSwitchOn() {
		// Compares references with the cached drawable, so any other drawable set on the view
		// reads as off.
		return mLedStatusSwitch.getDrawable() == mSwitchOnDrawable;
	}
	
	public boolean isLedStatusCheckboxOn() {
		return mLedStatusCheckbox.getDrawable() == mCheckboxOnDrawable;
	}
	
	public void setListener(Listener listener) {
		mListener = listener;
	}
	
	public void setLedStatusEnabled(boolean value) {
		mRepeatTxt.setEnabled(value);
		mLedStatusCheckbox.setEnabled(value);
		// Disabling also clears the checkbox image, while enabling leaves it as it was.
		if (!value) {
			setLedStatusCheckbox(false);
		}
	}

	public void setVisibility(int visibility) {
		mView.setVisibility(visibility);
	}
	
	public interface Listener {

		public void onLedSettingsSwitchClicked(boolean value);
	}
	
}
