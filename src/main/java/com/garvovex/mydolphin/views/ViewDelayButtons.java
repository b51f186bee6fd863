/*
 * Gathers seven delay buttons, an off button followed by 1 to 6 hours, into one list whose
 * positions act as indices for clicks and selection. Each button carries its position as a tag, so
 * one shared click listener reports that position to the Listener. The caller then calls
 * setSelectedButton to mark the chosen button. The off button at index 0 can be disabled and
 * re-enabled by detaching and reattaching the shared listener.
 */
package com.garvovex.mydolphin.views;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.garvovex.mydolphin.R;
import com.garvovex.mydolphin.data.NetworkManager;

import java.util.ArrayList;

public class ViewDelayButtons {

	private ArrayList<TextView> mButtons;
	private Listener mListener;
	private int mSelectedButtonPosition;
	private Context mContext;
	private View.OnClickListener onClickListener;

	public ViewDelayButtons(View view) {
		mContext = view.getContext();
		mButtons = new ArrayList<TextView>(7);

		// Add buttons in order:

		TextView oneHourBtn = (TextView) view.findViewById(R.id.one_hour_btn);
		TextView twoHoursBtn = (TextView) view.findViewById(R.id.two_hours_btn);
		TextView threeHoursBtn = (TextView) view.findViewById(R.id.three_hours_btn);
		TextView fourHoursBtn = (TextView) view.findViewById(R.id.four_hours_btn);
		TextView fiveHoursBtn = (TextView) view.findViewById(R.id.five_hours_btn);
		TextView sixHoursBtn = (TextView) view.findViewById(R.id.six_hours_btn);

		// The translated word is fetched once and prefixed with each count, for example "3 " plus
		// the word.
		String hours = NetworkManager.getInstance(mContext).translateString("Hours");

		oneHourBtn.setText("1 " + hours);
		twoHoursBtn.setText("2 " + hours);
		threeHoursBtn.setText("3 " + hours);
		fourHoursBtn.setText("4 " + hours);
		fiveHoursBtn.setText("5 " + hours);
		sixHoursBtn.setText("6 " + hours);

		// List order sets the meaning of an index: 0 is the off button and n is the n-hour button,
		// so index 2 means two hours.
		mButtons.add((TextView) view.findViewById(R.id.delay_off_btn));
		mButtons.add(oneHourBtn);
		mButtons.add(twoHoursBtn);
		mButtons.add(threeHoursBtn);
		mButtons.add(fourHoursBtn);
		mButtons.add(fiveHoursBtn);
		mButtons.add(sixHoursBtn);

		onClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mListener != null) {
					// The tag set in the loop below is an Integer, and it is unboxed here to the
					// button's position.
					mListener.onButtonClicked((Integer) v.getTag());
				}
			}

		};

		for (int i = 0; i < mButtons.size(); i++) {
			View btn = mButtons.get(i);
			btn.setTag(Integer.valueOf(i));
			btn.setOnClickListener(onClickListener);
		}
	}

	/**
	 * Starts at 0, the off button, until setSelectedButton is called.
	 */
	public int getSelctedButton() {
		return mSelectedButtonPosition;
	}

	public String getButtonText(int index) {
		return mButtons.get(index).getText().toString();
	}

	public String getSelctedButtonText() {
		return getButtonText(mSelectedButtonPosition);
	}

	public void setSelectedButton(int index) {
		// The previous button is reset to unpressed with white text before the new one is pressed
		// and set to black; index must lie in 0..6.
		mButtons.get(mSelectedButtonPosition).setPressed(false); // for background drawable
		mButtons.get(mSelectedButtonPosition).setTextColor(Color.WHITE);

		mSelectedButtonPosition = index;

		mButtons.get(mSelectedButtonPosition).setPressed(true); // for background drawable
		mButtons.get(mSelectedButtonPosition).setTextColor(Color.BLACK);
	}

	public interface Listener {
		void onButtonClicked(int index);
	}

	public void setListener(Listener listener) {
		mListener = listener;
	}

	public void disableDelayOff() {
		// Dims the off button to 20% opacity and removes its listener, so taps report nothing
		// until enableDelayOff reattaches the shared one.
		mButtons.get(0).setAlpha((float) 0.2);
		mButtons.get(0).setOnClickListener(null);
	}

	public void enableDelayOff() {
		mButtons.get(0).setAlpha(1);
		mButtons.get(0).setOnClickListener(onClickListener);
	}
}
