/*
 * Shows the seven weekdays of a weekly timer, starting from today, each row labelled with a
 * translated day name. Row positions map to device day numbers through mDaysOrder, which the
 * constructor builds once. Both getItem and getView read the WeeklyTimerData through that mapping.
 * A day with a stored time is drawn as selected, with its time and a cancel label; a day without
 * one shows a set label instead.
 */
package com.garvovex.mydolphin.adapters;

import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garvovex.mydolphin.R;
import com.garvovex.mydolphin.data.GlobalData;
import com.garvovex.mydolphin.data.NetworkManager;
import com.garvovex.mydolphin.data.WeeklyTimerData;

import java.util.Calendar;

public class WeeklyDelayDaysAdapter extends BaseAdapter
{
	private String TAG = getClass().getSimpleName();
	private WeeklyTimerData mData = new WeeklyTimerData();
	private int[] mDaysOrder;
	/**
	 * A plain color is used for days that have a time. The unselected text uses a ColorStateList
	 * from a selector, so its color can change with the view's state.
	 */
	private int mSelectedTextColor;
	private ColorStateList mUnselectedTextColor;

	/**
	 * A null argument is ignored, so the previous data, initially an empty WeeklyTimerData, stays
	 * in place.
	 */
	public void setData(WeeklyTimerData mData) {
		if (mData != null) {
			this.mData = mData;
		}
	}

	public WeeklyDelayDaysAdapter() {
		
		createDaysOrder();
		
		mSelectedTextColor = GlobalData.getInstance().getContext()
				.getResources().getColor(R.color.dark_gray_bg);
		mUnselectedTextColor = GlobalData.getInstance().getContext()
				.getResources()
				.getColorStateList(R.drawable.selector_turquoise_btn_text);

	}

	private void createDaysOrder() {
		
		// create order of days that in each row there will be the current day and the following days:
		// for example: if today is wednesday the order of the items in the list will be:
		// wednesday, thursday, friday, saturday, sunday, monday and tuesday
				
		mDaysOrder = new int[7];
		
		mDaysOrder[0] = WeeklyTimerData.getDeviceDayFromCalendarDayOfTheWeek(Calendar.getInstance()
				.get(Calendar.DAY_OF_WEEK));
		
		for (int i = 1; i < 7 ; i++) {
			
			// Each next day is one more than the last, wrapping past 6 back to 0; if today maps to
			// 5, the order is 5, 6, 0, 1, 2, 3, 4. The order is fixed when the adapter is built.
			mDaysOrder[i] = (mDaysOrder[i-1] + 1) % 7;
		}
	}

	public int getDay(int position)
	{
		return mDaysOrder[position];
	}

	@Override
	public int getCount()
	{
		return 7;
	}

	@Override
	public Object getItem(int position)
	{
		// May return null for a day with no time set.
		return mData.getDayTime(mDaysOrder[position]);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}
	
	public class Holder
	{
        View mView;
        TextView mDayText;
        TextView mSetText;
        TextView mTime;

        public Holder()
        {
        	mView = LayoutInflater.from( GlobalData.getInstance().getContext() ).inflate( R.layout.row_weekly_timer_day, null );
            mDayText = (TextView)mView.findViewById( R.id.day_text );
            mSetText = (TextView)mView.findViewById( R.id.set_text );
            mTime = (TextView)mView.findViewById( R.id.time );
            
        }

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		Holder holder = null;
		if ( convertView == null )
		{
			holder = new Holder();
			convertView = holder.mView;
			convertView.setTag( holder );
		}
		else
			holder = (Holder)convertView.getTag();
		
		NetworkManager networkManager = NetworkManager.getInstance(holder.mView.getContext());
		
		int day = getDay(position);

		holder.mDayText.setText(networkManager.translateString(mData
				.getDayName(day)));

		if (mData.getDayTime(day) != null) {

			holder.mView.setBackgroundResource(R.drawable.framed_button_selected_bg);
			holder.mDayText.setTextColor(mSelectedTextColor);
			holder.mSetText.setTextColor(mSelectedTextColor);
			holder.mTime.setVisibility(View.VISIBLE);
			holder.mTime.setText(mData.getDayTime(day).toString());
			holder.mSetText.setText(networkManager.translateString(GlobalData
					.getInstance().getContext().getString(R.string.cancel)));
			
		}
		else
		{
			holder.mView
					.setBackgroundResource(R.drawable.selector_turquoise_single_choice_bg);
			holder.mDayText.setTextColor(mUnselectedTextColor);
			holder.mSetText.setTextColor(mUnselectedTextColor);
			// INVISIBLE rather than GONE keeps the time's space in the row, so the layout does not
			// shift between the two states.
			holder.mTime.setVisibility(View.INVISIBLE);
			holder.mSetText.setText(networkManager.translateString(GlobalData
					.getInstance().getContext().getString(R.string.set_capital)));
			
		}
		
		return convertView;
	}
}
