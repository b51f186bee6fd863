/*
 * Turns the direct children of a given ViewGroup into a set of selectable mode buttons and
 * forwards taps to one Listener. The constructor tags each child and its optional info icon with
 * the child's index, and both click handlers read that tag back. Button indices therefore match
 * child order at construction time. The selected button is shown disabled, and selecting another
 * button re-enables the previous one. excludeItems and enableLimitedMode change only visibility
 * and leave the indices and the selection as they are.
 */
package com.garvovex.mydolphin.views;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvovex.mydolphin.R;
import com.garvovex.mydolphin.data.NetworkManager;

import java.util.ArrayList;
import java.util.List;

/**
 *  This class handles all clean mode buttons.
 *  The view passed to the ctor must be one of the clean mode tabs/views.
 *
 */
public class ViewCleanModeButtons {

	// //////////////////////////////////////////////////////////////////////////////////////
	// Event listener for the class - implementer of this interface should handle all user's actions
	// //////////////////////////////////////////////////////////////////////////////////////

	public interface Listener {
		/**
		 * buttonLabel is the button's label after translateString, not the raw text.
		 */
		public void onButtonClicked(int buttonIndex, String buttonLabel);

		public void onInfoClicked(int buttonIndex);
	}

	// //////////////////////////////////////////////////////////////////////////////////////
	// Private Data Members
	// //////////////////////////////////////////////////////////////////////////////////////

	private ViewGroup mViewGroup = null;
	/**
	 * Holds the children in their original order, so index i is the child tagged i.
	 */
	private ArrayList<View> mButtons = null;
	/**
	 * -1 means nothing has been selected yet.
	 */
	private int mSelectedButtonPosition = -1;
	private Listener mListener = null;

	// //////////////////////////////////////////////////////////////////////////////////////
	// Public Methods
	// //////////////////////////////////////////////////////////////////////////////////////

	public ViewCleanModeButtons(ViewGroup viewGroup) {
		this.mViewGroup = viewGroup;
		int numOfButtons = viewGroup.getChildCount();
		mButtons = new ArrayList<View>(numOfButtons);

		View.OnClickListener buttonOnClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The tag was set to the child's index in the constructor loop.
				int position = (Integer) v.getTag();
				if (mListener != null) {
					// Every button must contain a TextView with id lable for this lookup to work.
					TextView tv = (TextView)v.findViewById(R.id.lable);
					mListener.onButtonClicked(position, NetworkManager.getInstance(v.getContext()).translateString(tv.getText().toString()));
				}
			}
		};

		View.OnClickListener infoOnClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int position = (Integer) v.getTag();
				if (mListener != null) {
					mListener.onInfoClicked(position);
				}
			}
		};

		for (int i=0 ; i<numOfButtons ; i++) {
			View view = viewGroup.getChildAt(i);
			view.setTag(Integer.valueOf(i));
			view.setOnClickListener(buttonOnClickListener);
			// Info icons are optional; when one is present it gets the same index tag as its
			// button.
			View info = view.findViewById(R.id.info);
			if (info != null) {
			    info.setOnClickListener(infoOnClickListener);
			    info.setTag(Integer.valueOf(i));
			}
			mButtons.add(view);
		}
	}
	
	/**
	 * pos must be a valid child index; the previous selection is re-enabled before the new one is
	 * disabled, so this method leaves at most one button disabled.
	 */
	public void setSelectedButton(int pos) {
		if (mSelectedButtonPosition >= 0) {
			setButtonEnabled((ViewGroup) mButtons.get(mSelectedButtonPosition), true);
		}
		mSelectedButtonPosition = pos;
		setButtonEnabled((ViewGroup) mButtons.get(mSelectedButtonPosition), false);
	}

	/**
	 * Returns the raw label text without translation, unlike the label passed to onButtonClicked;
	 * returns an empty string before any selection.
	 */
	public String getSelectedButtonText() {
		if (mSelectedButtonPosition < 0) {
			return "";
		} else {
			View v = mButtons.get(mSelectedButtonPosition);
			TextView buttonLable = (TextView) v.findViewById(R.id.lable);
			return buttonLable.getText().toString();
		}
	}
	
	public void setListener(Listener listener) {
		mListener = listener;
	}
	
	/**
	 * Indices in excludeList are 1-based: [1, 3] hides children 0 and 2. Values outside the child
	 * range give a null child and are skipped. Hidden buttons stay in mButtons and keep their
	 * index.
	 */
	public void excludeItems(List<Integer> excludeList) {
		for (Integer i : excludeList) {
			View view = mViewGroup.getChildAt(i.intValue() - 1);
			if (view != null) view.setVisibility(View.GONE);
		}
	}

	// //////////////////////////////////////////////////////////////////////////////////////
	// Private Methods
	// //////////////////////////////////////////////////////////////////////////////////////
	
	private void setButtonEnabled(ViewGroup viewGroup, boolean enabled) {
		viewGroup.setEnabled(enabled);
		int numOfButtons = viewGroup.getChildCount();
		// Every button needs lable and icon views; only the info view may be absent.
		TextView labelText = (TextView) viewGroup.findViewById(R.id.lable);
		labelText.setEnabled(enabled);
		ImageView modeImage = (ImageView) viewGroup.findViewById(R.id.icon);
		modeImage.setEnabled(enabled);
		ImageView infoImage = (ImageView) viewGroup.findViewById(R.id.info);
		// not every button has an info icon
		if (infoImage != null) {
			infoImage.setEnabled(enabled);
		}

		for (int i=0 ; i<numOfButtons ; i++) {
			View v = viewGroup.getChildAt(i);
			// The info icon carries a tag and is handled above, so only untagged children are
			// toggled here.
			if (v.getTag() == null) {
				// If no tag is set its not a button
				v.setEnabled(enabled);
			}
		}
	}
	
	/**
	 * Keeps children 0 and 1 visible and makes the rest INVISIBLE, which keeps their layout space;
	 * nothing in this class makes them visible again.
	 */
	public void enableLimitedMode(){
		for (int i=0 ; i<mViewGroup.getChildCount() ; i++) {
			View view = mViewGroup.getChildAt(i);
			if(i > 1){
				view.setVisibility(View.INVISIBLE);
			}
		}
	}
	
}
