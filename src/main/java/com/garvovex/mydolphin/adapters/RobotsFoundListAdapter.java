/*
 * Backs a list of discovered robots. Each row shows a serial number, a description, an optional
 * image and a signal-strength icon chosen from the robot's RSSI. Callers replace the list with
 * setData or append to it with add, and both tell the list view to redraw. getView reuses rows
 * through the Holder stored as the view tag, and while binding a row it also writes a connection
 * level back into that Robot. The adapter also implements the scroll listener, keeping the latest
 * visible count and scroll state.
 */
package com.garvovex.mydolphin.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvovex.mydolphin.R;
import com.garvovex.mydolphin.data.DolphinDataManager;
import com.garvovex.mydolphin.data.GlobalData;
import com.garvovex.mydolphin.data.Robot;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

public class RobotsFoundListAdapter extends BaseAdapter implements AbsListView.OnScrollListener
{
    /**
     * Starts as an empty list so getCount returns 0 before any setData call.
     */
    private ArrayList<Robot> mData = new ArrayList<Robot>(0);
	HashMap<String, Robot> robotMap;
	public void setMap(HashMap<String, Robot> map)
	{
		this.robotMap = map;
	}
	Context mContext;

    public RobotsFoundListAdapter( final Context context )
    {
    	mContext = context;
    }

	public void setData( final ArrayList<Robot> data )
	{
		// Keeps the caller's list itself, so later changes to it appear here after the next
		// notify.
		mData = data;
		if( mData.size() == 0)
		{
			Log.w("Dolphin", "empty");
		}
		notifyDataSetChanged();
	}
	
	/**
	 * Inflates row_robots_found with the context from GlobalData rather than the constructor's
	 * context. It caches the four child views so getView skips findViewById on recycled rows.
	 */
	public class Holder
	{
        View mView;
        TextView mSerialNumber;
        TextView mName;
        ImageView mIcon;
        ImageView mRssiPict;
        
        public Holder()
        {
        	mView = LayoutInflater.from( GlobalData.getInstance().getContext() ).inflate( R.layout.row_robots_found, null );
        	mSerialNumber = (TextView)mView.findViewById( R.id.serial_number );
            mName = (TextView)mView.findViewById( R.id.name );
            mIcon = (ImageView)mView.findViewById( R.id.icon );
            mRssiPict = (ImageView)mView.findViewById(R.id.rssiPict);
        }
	}
        
	public int getCount()
	{
		return mData.size();
	}

	public Object getItem( int position )
	{
		return mData.get( position );
	}

	public long getItemId( int position )
	{
		return position;
	}
	
	private int mCurrentVisibleItemCount;
	 private int mCurrentScrollState;

	 @Override
	    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) 
	    {

	        this.mCurrentVisibleItemCount = firstVisibleItem;
	        this.mCurrentVisibleItemCount = visibleItemCount;
	    }


	    @Override
	    public void onScrollStateChanged(AbsListView view, int scrollState) 
	    {

	        this.mCurrentScrollState = scrollState;
	        this.isScrollCompleted();
	    }

	    private void isScrollCompleted() {
	        if (this.mCurrentVisibleItemCount > 0 && this.mCurrentScrollState == SCROLL_STATE_IDLE) 
	        {
	            // do whatever you need when a scroll is finished
	        }

	    }
	
	@Override
	public View getView( final int position, View convertView, final ViewGroup parent )
	{
		Robot item = mData.get( position );
		Holder holder = null;
		if ( convertView == null )
		{
			holder = new Holder();
			convertView = holder.mView;
			convertView.setTag( holder );
		}
		else
			holder = (Holder)convertView.getTag();

		String desc;
		desc = item.getDescription();
		// MU robots always show their MU serial. Others show their own serial, fall back to the
		// DolphinDataManager serial when theirs is null, and switch to the MU serial when
		// isMyDolphine is false.
		if( item.getType() == Robot.TYPE_MU )
			holder.mSerialNumber.setText( item.getMUSerial() );
		else 
		{
			if( item.getSerial() != null )
			{
				holder.mSerialNumber.setText(item.getSerial());
			}
			else
			{
				holder.mSerialNumber.setText( DolphinDataManager.getInstance().getSerial() );
			}
			if( DolphinDataManager.getInstance().isMyDolphine() == false )
				holder.mSerialNumber.setText(item.getMUSerial());
		}
		if(item.getImage() != null && !item.getImage().isEmpty())
		{
			Picasso.with(mContext).load(item.getImage()).noFade().into(holder.mIcon);
		}
		else if(item.getImage() != null || item.getType() != Robot.TYPE_HIDDEN)
		{
			if(item != null && item.getImage() != null && !item.getImage().equals(""))
			{
				Picasso.with(mContext).load(item.getImage()).noFade().into(holder.mIcon);
			}
		}
		
        // Maps RSSI in dBm to a connection level and an icon: -60 or above is 3 (blue), -61 to -75
        // is 2 and -76 to -86 is 1 (both yellow), and below -86 is 0 (red). For example, "-80"
        // gives level 1. parseInt throws NumberFormatException if the string is not an integer.
        if(Integer.parseInt(item.getRssi())>=-60){
        	item.setmRobotConnectionState(3);
        	holder.mRssiPict.setImageResource(R.drawable.ic_robot_ble_blue);
        }
        else if(Integer.parseInt(item.getRssi())<-60 && Integer.parseInt(item.getRssi())>=-75){
        	item.setmRobotConnectionState(2);
        	holder.mRssiPict.setImageResource(R.drawable.ic_robot_ble_yellow);
        }
        else if(Integer.parseInt(item.getRssi())<-75 && Integer.parseInt(item.getRssi())>=-86){
        	item.setmRobotConnectionState(1);
        	holder.mRssiPict.setImageResource(R.drawable.ic_robot_ble_yellow);
        }
        else{
        	item.setmRobotConnectionState(0);
        	holder.mRssiPict.setImageResource(R.drawable.ic_robot_ble_red);
        }
		

		holder.mName.setText( desc );
		return convertView;
	}

	/**
	 * Returns false at the first character outside the Basic Latin block, so an empty string
	 * yields true.
	 */
	public boolean isEnglish(String text)
	{
	    boolean res = true;
	    for(char c : text.toCharArray()) 
	    {
	        if(Character.UnicodeBlock.of(c) 
	                != Character.UnicodeBlock.BASIC_LATIN) {
	        		res = false;
	                break;
	        }
	    }
	    return res;
	}

	public void add( Robot robot )
	{
		if( mData == null )
			mData = new ArrayList<Robot>();
		mData.add( robot );
		notifyDataSetChanged();
	}

	
}
