/*
 * Builds one styled, clickable TextView per TitleValuePair and appends them to the given
 * LinearLayout. Taps are reported to one Listener with the tapped index and its pair. Selection
 * works like a single-choice group: the selected button is disabled and the previously selected
 * one is re-enabled. The value list must not be empty before setSelectedButton is called.
 */
package com.garvovex.mydolphin.views;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvovex.mydolphin.R;
import com.garvovex.mydolphin.data.TitleValuePair;

import java.util.ArrayList;

public class ViewCycleTimeButtons {

	// //////////////////////////////////////////////////////////////////////////////////////
	// Event listener for the class - implementer of this interface should handle all user's actions
	// //////////////////////////////////////////////////////////////////////////////////////

	public interface Listener {
		public void onButtonClicked(int buttonIndex, TitleValuePair cycleTimeValue);
	}

	// //////////////////////////////////////////////////////////////////////////////////////
	// Private Data Members
	// //////////////////////////////////////////////////////////////////////////////////////

	ArrayList<View> mButtons = null;
	ArrayList<TitleValuePair> mCycleTimeValues = null;
	/**
	 * Starts at 0, so the first setSelectedButton call re-enables button 0; this requires at least
	 * one button.
	 */
	int mSelectedButtonPosition = 0;
	private Listener mListener = null;
	
	// //////////////////////////////////////////////////////////////////////////////////////
	// Public Methods
	// //////////////////////////////////////////////////////////////////////////////////////
	
	public ViewCycleTimeButtons(LinearLayout view, ArrayList<TitleValuePair> cycleTimeValues) {
		this.mCycleTimeValues = cycleTimeValues;
		mButtons = new ArrayList<View>(mCycleTimeValues.size());

	    Resources res = view.getContext().getResources();

	    // Stays null if the selector XML cannot be parsed; the error is only printed.
	    ColorStateList textColors = null;
	    try {
	    XmlResourceParser parser = res.getXml(R.drawable.selector_turquoise_btn_text);
	        textColors = ColorStateList.createFromXml(res, parser);
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	    
	    // This one LayoutParams object is shared by every button.
	    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)res.getDimension(R.dimen.cycle_times_buttons_height));
	    int margins = (int)res.getDimension(R.dimen.cycle_times_buttons_margins);
	    layoutParams.setMargins(margins, margins, margins, margins);
        
        // getDimension already returns pixels, which is why COMPLEX_UNIT_PX is used when applying
        // the size.
        float textSize = res.getDimension(R.dimen.cycle_times_buttons_text_size);
       
		for (int i=0 ; i<cycleTimeValues.size() ; i++) {
			TitleValuePair cycleTime = cycleTimeValues.get(i);			
			TextView button = new TextView(view.getContext());
			button.setLayoutParams(layoutParams);
			button.setText(cycleTime.getTitle());
			button.setBackgroundResource(R.drawable.selector_turquoise_single_choice_bg);
			button.setTextColor(textColors);
			button.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			button.setGravity(Gravity.CENTER);
		    view.addView(button);
		    mButtons.add(button);
		    
			// A final copy of i lets each button's listener report its own index.
			final int position = i;
			android.view.View.OnClickListener onClickListener = new android.view.View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (mListener != null) {
						// The pair is looked up by position in the stored list at click time.
						mListener.onButtonClicked(position, mCycleTimeValues.get(position));
					}
				}
			};
		    
		    button.setOnClickListener(onClickListener);
		}
	}
	
	/**
	 * pos must be a valid button index; the old selection is re-enabled first.
	 */
	public void setSelectedButton(int pos) {
		mButtons.get(mSelectedButtonPosition).setEnabled(true);
		mSelectedButtonPosition = pos;
		mButtons.get(mSelectedButtonPosition).setEnabled(false);
	}
	
	/**
	 * Disables all buttons; a later setSelectedButton call re-enables only the previously selected
	 * one.
	 */
	public void disableButtons() {
		for (View view : mButtons) {
			view.setEnabled(false);
		}
	}	
	
	public void setListener(Listener listener) {
		mListener = listener;
	}

}
