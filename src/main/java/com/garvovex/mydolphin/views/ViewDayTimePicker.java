/*
 * Binds an inflated layout with an hour wheel, a minute wheel, a day label and set and cancel
 * buttons, so a caller can pick the time for one day. The caller loads a day with setData and
 * registers a Listener. Both buttons report through onSetClicked with the stored day index: set
 * passes the wheel values as a Time, and cancel passes null.
 */
package com.garvovex.mydolphin.views;

import android.view.View;
import android.widget.TextView;

import com.garvovex.mydolphin.R;
import com.garvovex.mydolphin.data.GlobalData;
import com.garvovex.mydolphin.data.NetworkManager;
import com.garvovex.mydolphin.data.Time;
import com.garvovex.mydolphin.numberpicker.NumberPicker;
import com.garvovex.mydolphin.util.Analytics;

public class ViewDayTimePicker {

	private NumberPicker mHoursPicker, mMinutesPicker;
	private TextView mDayTextView;
	private Listener mListener;
	private int mDayIndex;

	/**
	 * Pads single digits with a leading zero, so 7 shows as "07" while 12 stays "12"; negative
	 * values pass through unpadded.
	 */
	private NumberPicker.Formatter formatter = new NumberPicker.Formatter() {
		@Override
		public String format(int value) {
			String out;
			if (value >= 0 && value < 10)
				out = "0" + value;
			else
				out = "" + value;
			return out;
		}
	};

	public ViewDayTimePicker(View view) {

		mHoursPicker = (NumberPicker) view.findViewById(R.id.hours_picker);
		// Hours run from 0 to 23 and minutes from 0 to 59, so any value read back fits a clock
		// time.
		mHoursPicker.setMaxValue(23);
		mHoursPicker.setMinValue(0);

		setNumberPickerViewParams(mHoursPicker);

		mMinutesPicker = (NumberPicker) view.findViewById(R.id.minutes_picker);
		mMinutesPicker.setMaxValue(59);
		mMinutesPicker.setMinValue(0);

		setNumberPickerViewParams(mMinutesPicker);

		mDayTextView = (TextView) view.findViewById(R.id.day_text);

		view.findViewById(R.id.set_btn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (mListener != null) {
					// The Time is built and the analytics event logged only when a listener is
					// registered; without one, the click does nothing.
					Time time = new Time(mHoursPicker.getValue(), mMinutesPicker.getValue());
					mListener.onSetClicked(mDayIndex, time);
					Analytics.setWeeklyTimerEvent(getClass().getName().toString(), time.toString());
				}

			}
		});

		view.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mListener != null) {
					// The same callback serves cancel, with a null time as the signal.
					mListener.onSetClicked(mDayIndex, null);
				}
			}
		});

	}

	private void setNumberPickerViewParams(NumberPicker picker) {
		picker.setFocusable(true);
		picker.setFocusableInTouchMode(true);
		picker.setFormatter(formatter);
		// With wrapping off, scrolling stops at the ends instead of jumping from 23 back to 0.
		picker.setWrapSelectorWheel(false);
	}

	public void setData(int dayIndex, String dayName, Time time) {
		mDayIndex = dayIndex;
		// The index is kept for the button callbacks, and the day name is translated before it is
		// shown.
		mDayTextView.setText(NetworkManager.getInstance(GlobalData.getInstance().getContext()).translateString(dayName));

		// With no stored time, both wheels start at 12:00.
		if (time == null) {
			// default
			mHoursPicker.setValue(12);
			mMinutesPicker.setValue(0);
		} else {
			mHoursPicker.setValue(time.getHour());
			mMinutesPicker.setValue(time.getMinute());
		}
	}

	public interface Listener {
		void onSetClicked(int dayIndex, Time time);
	}

	public void setListener(Listener listener) {
		mListener = listener;
	}

}
