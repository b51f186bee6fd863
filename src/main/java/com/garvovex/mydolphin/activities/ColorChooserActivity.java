/*
 * Shows a list of colors and returns the tapped position to the caller as the "Color" extra, or no
 * extra when Cancel is tapped. Both paths go through finish, which sets RESULT_OK either way, so
 * the caller tells a cancel apart by the missing extra.
 */
package com.garvovex.mydolphin.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.garvovex.mydolphin.R;
import com.garvovex.mydolphin.adapters.ColorChooserAdapter;
import com.garvovex.mydolphin.model.BleCallback;
import com.garvovex.mydolphin.model.StatusUpdaterService;

public class ColorChooserActivity extends AppActivity {
	private ListView listColors;
	private ProgressDialog mProgressBar;
	private TextView cancel;
	/**
	 * Set by Cancel so that finish leaves out the Color extra.
	 */
	boolean isCancelPressed=false;
	/**
	 * Absolute list position of the tapped row, which is 0 until a row is tapped.
	 */
	private int selectedPos;
	private BleCallback mBleCallback = new BleCallbackInstnce();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_color_chooser);
		checkIsBagIconHide();
		bindToDataUpdateService();
		cancel = (TextView) findViewById(R.id.cancel_button);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isCancelPressed=true;
				finish();
			}
		});

		listColors = (ListView) findViewById(R.id.list_colors);
		final ColorChooserAdapter adapter= new ColorChooserAdapter(getActivity());
		listColors.setAdapter(adapter);

		listColors.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Goes over the children of the ListView, which are the currently laid-out rows
				// from the first visible position on. The tapped row turns black and the rest gray,
				// then the screen closes with that position.
				for(int i=0; i<listColors.getChildCount();i++){
					if(i + listColors.getFirstVisiblePosition()==position){
						((TextView)(listColors.getChildAt(i)).findViewById(R.id.row_color)).setTextColor(Color.BLACK);
						selectedPos=position;
					}else{
						((TextView)listColors.getChildAt(i).findViewById(R.id.row_color)).setTextColor(getResources().getColor(R.color.disabled_gray));
					}
				}
                adapter.notifyDataSetChanged();
				finish();
			}
		});
	}

	@Override
	public void finish() {
		Intent intent=new Intent();
		if(!isCancelPressed){
			intent.putExtra("Color", selectedPos);
		}
		// RESULT_OK is set even on cancel; the Color extra is what marks a real choice.
		setResult(RESULT_OK, intent);
		super.finish();
	}

	/**
	 * Nested listener that declares its own bindToDataUpdateService. That method binds the status
	 * service with this callback cast to ServiceConnection and adds the activity's listener to the
	 * BLE manager.
	 */
	private class BleCallbackInstnce extends BleCallback {



		public void bindToDataUpdateService() {
			Intent serviceIntent = new Intent(getActivity(), StatusUpdaterService.class);
			bindService(serviceIntent, (ServiceConnection) this, Context.BIND_AUTO_CREATE);
			AppActivity.mBLEManager.addBleListener(mBleCallback);
		}

	}
}
