/*
 * Binds the weekly timer screen's on/off switch and repeat checkbox, two ImageViews whose only
 * state is which cached drawable they show. Each click reads that state, flips it, redraws, and
 * then passes the new value to the optional listener. The switch always starts on, and the
 * checkbox starts from DolphinDataManager's weekly repeat setting. The title and repeat labels are
 * replaced with networkManager translations.
 */
package com.garvovex.mydolphin.views;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvovex.mydolphin.R;
import com.garvovex.mydolphin.data.DolphinDataManager;
import com.garvovex.mydolphin.data.NetworkManager;

public class ViewWeeklyTimerStatus {
	
	private Listener mListener;
	
	private ImageView mTimerSwitch,
					mRepeatCheckbox;
	private TextView mRepeatTxt, weeklyScreenTitle;
	/**
	 * Loaded once and reused so that isTimerSwitchOn and isRepeatCheckboxOn can compare by
	 * reference.
	 */
	private Drawable mSwitchOnDrawable,
					mSwitchOffDrawable,
					mCheckboxOnDrawable,
					mCheckboxOffDrawable;

	private View mView;
	private NetworkManager networkManager;
	
	// Public functions
	
	public interface Listener {
		public void onTimerSwitchClicked(boolean on);
		public void onRepeatCheckboxClicked(boolean on);
	}

	public ViewWeeklyTimerStatus(View mainView) {
		
		networkManager = NetworkManager.getInstance(mainView.getContext());
		
		mView = mainView;
		
		mSwitchOnDrawable = mainView.getResources().getDrawable(R.drawable.switch_on);
		mSwitchOffDrawable = mainView.getResources().getDrawable(R.drawable.switch_off);
		
		mCheckboxOnDrawable = mainView.getResources().getDrawable(R.drawable.check_box_v);
		mCheckboxOffDrawable = mainView.getResources().getDrawable(R.drawable.check_box_x);
		
		mRepeatTxt = (TextView) (mainView.findViewById(R.id.repeat_text));
		mRepeatTxt.setText(networkManager.translateString(mRepeatTxt.getText().toString()));

        weeklyScreenTitle = (TextView) (mainView.findViewById(R.id.weekly_screen_title));
        weeklyScreenTitle.setText(networkManager.translateString(weeklyScreenTitle.getText().toString()));

        mTimerSwitch = (ImageView) (mainView.findViewById(R.id.timer_switch));
		// Set before the click listener is attached, so this initial state is not reported to the
		// listener.
		setTimerSwitchOn(true);
		mTimerSwitch.setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v) {
					// The current state comes from the drawable shown, so it flips relative to
					// whatever was last set, by code or by a click.
					boolean on = !isTimerSwitchOn();
					setTimerSwitchOn(on);
					if (mListener != null) {
						mListener.onTimerSwitchClicked(on);
					}
				}
			}
		);
		
		mRepeatCheckbox = (ImageView) (mainView.findViewById(R.id.repeat_checkbox));
		setRepeatCheckbox( DolphinDataManager.getInstance().isWeeklyTimerRepeatEnabled() );
		
		mRepeatCheckbox.setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v) {
					boolean on = !isRepeatCheckboxOn();
					setRepeatCheckbox(on);
					if (mListener != null) {
						mListener.onRepeatCheckboxClicked(on);
					}
				}
			}
		);
		
	}

	public void setTimerSwitchOn(boolean on) {
		mTimerSwitch.setImageDrawable(on ? mSwitchOnDrawable : mSwitchOffDrawable);
	}

	public void setRepeatCheckbox(boolean on) {
		mRepeatCheckbox.setImageDrawable(on ? mCheckboxOnDrawable : mCheckboxOffDrawable);
	}

	public boolean isTimerSwitchOn() {
		// True only if this exact cached instance is shown; an image set any other way reads as
		// off.
		return mTimerSwitch.getDrawable() == mSwitchOnDrawable;
	}
	
	public boolean isRepeatCheckboxOn() {
		return mRepeatCheckbox.getDrawable() == mCheckboxOnDrawable;
	}
	
	public void setListener(Listener listener) {
		mListener = listener;
	}
	
	/**
	 * Disabling also unchecks the box, but enabling does not recheck it; the listener is not
	 * called here.
	 */
	public void setRepeatEnabled(boolean enabled) {
		
		mRepeatTxt.setEnabled(enabled);
		mRepeatCheckbox.setEnabled(enabled);
		
		if (!enabled) {
			setRepeatCheckbox(false);
		}
		
	}
	
	public void setVisibility(int visibility) {
		// Applies to the whole root view passed to the constructor, not just the two controls.
		mView.setVisibility(visibility);
	}

}
