/*
 * Connects the device screen's action buttons to a Listener and greys buttons out or enables them
 * to match the flags the caller passes. In limited mode the cycle, timer and delay buttons are
 * never looked up, so their fields stay null. The clean button may be absent from the layout.
 * setUpButtons and setDownButtons store the flags and hand each button to setButtonEnabled, which
 * skips null buttons. The limited flag chosen at construction decides which listeners are
 * attached, and setLimitedMode later changes only which buttons the setters touch.
 */
package com.garvovex.mydolphin.views;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvovex.mydolphin.R;
import com.garvovex.mydolphin.data.NetworkManager;

public class ViewDeviceScreenActionButtons {

	private View mCleanBtn;
	private View mControlBtn;
	private View mCycleBtn;
	private View mTimerBtn;
	private View mGeneralBtn;
	private View mDelayBtn;
	private NetworkManager networkManager;
	private Listener mListener;
	private View mView;
	private boolean mLimited;
	/**
	 * Starting flags: delay and weekly timer begin enabled, cycle and clean begin disabled, until
	 * a setter overwrites them.
	 */
	private boolean mEnableDelayMode = true;
	private boolean mEnableWeeklyTimer = true;
	private boolean mEnableCycleTime = false;
	private boolean mEnableCleanMode = false;

	public ViewDeviceScreenActionButtons(View view, boolean limited) {

		networkManager = NetworkManager.getInstance(view.getContext());
		mLimited = limited;
		mView = view;

		mCleanBtn = view.findViewById(R.id.clean_btn);
		// The clean button is checked for null because the layout may lack it; the control and
		// general buttons are assumed present.
		if (mCleanBtn != null) {
			mCleanBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mListener != null) {
						mListener.cleanOnClick();
					}
				}
			});
		}

		mControlBtn = view.findViewById(R.id.control_btn);
		mControlBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.controlOnClick();
				}
			}
		});

		// Cycle, timer and delay buttons are bound only outside limited mode.
		if (!mLimited) {
			mCycleBtn = view.findViewById(R.id.cycle_btn);
			mCycleBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mListener != null) {
						mListener.cycleOnClick();
					}
				}
			});
		}

		if (!mLimited) {
			mTimerBtn = view.findViewById(R.id.timer_btn);
			mTimerBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mListener != null) {
						mListener.timerOnClick();
					}
				}
			});
		}

		mGeneralBtn = view.findViewById(R.id.general_btn);
		mGeneralBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.generalOnClick();
				}
			}
		});

		if (!mLimited) {
			mDelayBtn = view.findViewById(R.id.delay_btn);
			mDelayBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mListener != null) {
						mListener.delayOnClick();
					}
				}
			});
		}

	}

	public void setDownButtons(boolean weeklyMode, boolean delayMode) {

		// In limited mode this call changes neither the flags nor the buttons.
		if (!mLimited) {
			mEnableDelayMode = delayMode;
			mEnableWeeklyTimer = weeklyMode;

			setButtonEnabled(mDelayBtn, mEnableDelayMode);
			setButtonEnabled(mTimerBtn, mEnableWeeklyTimer);
		}
	}

	public void setUpButtons(boolean cycleMode, boolean controlMode, boolean cleanMode) {

		// Cycle and clean buttons are updated only outside limited mode.
		if (!mLimited) {
			mEnableCycleTime = cycleMode;
			mEnableCleanMode = cleanMode;

			setButtonEnabled(mCycleBtn, mEnableCycleTime);
			setButtonEnabled(mCleanBtn, mEnableCleanMode);
		}
		// The control button follows controlMode even in limited mode.
		setButtonEnabled(mControlBtn, controlMode);
	}

	public interface Listener {
		void cleanOnClick();

		void controlOnClick();

		void cycleOnClick();

		void delayOnClick();

		void generalOnClick();

		void timerOnClick();
	}

	public void setListener(Listener listener) {
		mListener = listener;
	}

	private void setButtonEnabled(View button, boolean enable) {
		if (button != null) {
			// Each button view must contain children with ids icon and button_text.
			ImageView imageView = (ImageView) button.findViewById(R.id.icon);
			TextView textView = (TextView) button.findViewById(R.id.button_text);
			// Enabling sets the button and icon enabled with black text; disabling greys the label
			// with a translucent colour.
			if (enable == true) {
				button.setEnabled(true);
				imageView.setEnabled(true);
				textView.setTextColor(Color.parseColor("#000000"));
			} else {
				button.setEnabled(false);
				imageView.setEnabled(false);
				textView.setTextColor(Color.parseColor("#90A7ABAE"));
			}

			// Translates the label's current text again on every call.
			textView.setText(networkManager.translateString(textView.getText().toString()));

		}
	}

	public void setLimitedMode() {
		// Affects only later calls to the setters; listeners attached in the constructor stay in
		// place.
		mLimited = true;
	}

	public void show() {
		mView.setVisibility(View.VISIBLE);
	}

}
