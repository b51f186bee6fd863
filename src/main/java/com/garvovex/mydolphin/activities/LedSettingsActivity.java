/*
 * Lets the user switch the robot's LEDs on or off and pick a mode and colors, starting from the
 * LED code cached in DolphinDataManager. The switch holder is built in bindToDataUpdateService,
 * which onCreate calls before it seeds the switch, so that order must hold. Color choices come
 * back from ColorChooserActivity through onActivityResult, using request code 0 for constant and 1
 * for blinking. On back, a yes/no dialog decides whether the current code is sent over BLE and
 * cached; the activity finishes either way.
 */
package com.garvovex.mydolphin.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.garvovex.mydolphin.R;
import com.garvovex.mydolphin.data.Callback;
import com.garvovex.mydolphin.data.DolphinDataManager;
import com.garvovex.mydolphin.data.NetworkManager;
import com.garvovex.mydolphin.model.StatusUpdaterService;
import com.garvovex.mydolphin.views.DialogFactory;
import com.garvovex.mydolphin.views.ViewLedButtons;
import com.garvovex.mydolphin.views.ViewLedSettingsStatus;

public class LedSettingsActivity extends AppActivity {

	private ViewLedSettingsStatus mViewLedSettingsStatus;
	private LedSettingsStatusListener mLedSettingsStatusListener;
	/**
	 * Mirrors the switch: true means the LEDs are on. It selects between sending "00" and the
	 * buttons' color code on save.
	 */
	private boolean repeaterState;
	private ViewLedButtons mViewLedButtons;
	private NetworkManager networkManager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_led_settings);
		networkManager = NetworkManager.getInstance(this);
		checkIsBagIconHide();
		// Must run before the LED-code block, because it creates mViewLedSettingsStatus, which
		// that block uses.
		bindToDataUpdateService();
		mViewLedButtons = new ViewLedButtons(this);
		mViewLedButtons.setListener(ViewLedButtonsListener);
		String ledCodFromRobot = DolphinDataManager.getInstance().getLedState();
		Log.d(getClass().getSimpleName(), "Nexus, Code from robot: " + ledCodFromRobot);
		// A missing code, "0" or "00" count as off: mode buttons are disabled and the color
		// pickers and their labels are hidden.
		if(ledCodFromRobot == null || ledCodFromRobot.equals("0") || ledCodFromRobot.equals("00")){
			findViewById(R.id.constant_light_button).setEnabled(false);
			findViewById(R.id.blinking_light_button).setEnabled(false);
			findViewById(R.id.multi_color_light_button).setEnabled(false);
			findViewById(R.id.button_color_choose_constant).setEnabled(false);
			findViewById(R.id.button_color_choose_blinking).setEnabled(false);
			findViewById(R.id.txtColorTextBlinking).setVisibility(View.GONE);
			findViewById(R.id.txtColorTextConstant).setVisibility(View.GONE);
			findViewById(R.id.button_color_choose_constant).setVisibility(View.GONE);
			findViewById(R.id.button_color_choose_blinking).setVisibility(View.GONE);
			mViewLedSettingsStatus.setLedStatusSwitchOn(false);
			repeaterState = false;
			}else{
				mViewLedSettingsStatus.setLedStatusSwitchOn(true);
				repeaterState = true;
				
			}
        // Buttons are preset only when the robot reported a code, including the off codes.
        if(ledCodFromRobot != null)
        	mViewLedButtons.setButtonsFromCode(ledCodFromRobot);
		
	}
	
	@Override
	public void bindToDataUpdateService() {
		Intent statusUpdaterIntent = new Intent(getActivity(), StatusUpdaterService.class);
        bindService(statusUpdaterIntent, this, BIND_AUTO_CREATE);
        // AppActivity binds again on every status refresh; the switch keeps its first holder, whose
        // images tell its state.
        if (mViewLedSettingsStatus == null) {
            mViewLedSettingsStatus = new ViewLedSettingsStatus(findViewById(R.id.led_switch));
            mLedSettingsStatusListener = new LedSettingsStatusListener();
            mViewLedSettingsStatus.setListener(mLedSettingsStatusListener);
        }
        
        // Asks for the firmware version on every bind; this activity registers no BLE callback of
        // its own.
        mBLEManager.getFW_Version();

    }
	
	@Override
	public void finish() {
		Log.d("","");
		super.finish();
	}
	
	@Override
	public void backOnClick(View v) {
		// The yes answer saves the LED state before finishing, and a no answer just finishes.
		DialogFactory.getInstance().createYesNoDialog(this, 
				networkManager.translateString(getString(R.string.led_settings_save_data)), new Callback() {
			
			@Override
			public void onComplete(Object answer, Error error) {
				if ((Boolean) answer) {
					Log.d("LedSettingsActivity","Nexus, repeaterState: "+repeaterState);
					// With the switch off, "00" is sent and cached; otherwise the code built by
					// ViewLedButtons is sent and cached.
					if(!repeaterState){
						mBLEManager.sendLedState("00");
						Log.d("LedSettingsActivity","Nexus, Sending Led statud: "+ "00");
						mDolphinDataManager.setLedState("00");
						finish();
					}else{
						mBLEManager.sendLedState(mViewLedButtons.getColorCode());
						Log.d("LedSettingsActivity","Nexus, Sending Led statud: "+ mViewLedButtons.getColorCode());
						mDolphinDataManager.setLedState(mViewLedButtons.getColorCode());
						finish();
					}
				}
				finish();
			}
		}).show();
	}

	/**
	 * Switching off disables and hides the color controls. Switching on only re-enables them, and
	 * the color labels reappear once a color is picked.
	 */
	private class LedSettingsStatusListener implements ViewLedSettingsStatus.Listener {

		@Override
		public void onLedSettingsSwitchClicked(boolean isOn) {
			repeaterState = isOn;
			if(!repeaterState){
				findViewById(R.id.constant_light_button).setEnabled(false);
				findViewById(R.id.blinking_light_button).setEnabled(false);
				findViewById(R.id.multi_color_light_button).setEnabled(false);
				findViewById(R.id.button_color_choose_constant).setEnabled(false);
				findViewById(R.id.button_color_choose_blinking).setEnabled(false);
				findViewById(R.id.txtColorTextBlinking).setVisibility(View.GONE);
				findViewById(R.id.txtColorTextConstant).setVisibility(View.GONE);
				findViewById(R.id.button_color_choose_constant).setVisibility(View.GONE);
				findViewById(R.id.button_color_choose_blinking).setVisibility(View.GONE);
				}else{
					findViewById(R.id.constant_light_button).setEnabled(true);
					findViewById(R.id.blinking_light_button).setEnabled(true);
					findViewById(R.id.multi_color_light_button).setEnabled(true);
					findViewById(R.id.button_color_choose_constant).setEnabled(true);
					findViewById(R.id.button_color_choose_blinking).setEnabled(true);
			}
			
		}
	}
	
	/**
	 * Mode presses update ViewLedButtons' pressed state, and each color press opens the chooser
	 * with a request code that onActivityResult maps back.
	 */
	ViewLedButtons.Listener ViewLedButtonsListener = new ViewLedButtons.Listener() {
		
		@Override
		public void onDiscoSelect() {
			mViewLedButtons.setDiscoPressed();
			Log.d("LedSettingsActivity","Nexus, pressed onDiscoSelect button");
		}
		
		@Override
		public void onConstantSelect() {
			mViewLedButtons.setConstantPressed();
			Log.d("LedSettingsActivity","Nexus, pressed onConstantSelect button");
		}
		
		@Override
		public void onColorConstantChoosing() {
			startActivityForResult(new Intent(getActivity(), ColorChooserActivity.class), 0);
			
		}
		
		@Override
		public void onBlinkingSelect() {
			mViewLedButtons.setBlinkingPresses();
			Log.d("LedSettingsActivity","Nexus, pressed onBlinkingSelect button");
		}

		@Override
		public void onColorBlinkingChoosing() {
			startActivityForResult(new Intent(getActivity(), ColorChooserActivity.class), 1);
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
	Intent extras = getIntent(); 
	int targetColor;
		// A null result changes nothing. A missing Color extra yields -1, which is still passed to
		// ViewLedButtons.
		if(data != null){
			targetColor = data.getIntExtra("Color", -1);
			
			if(requestCode == 0) {
			mViewLedButtons.setConstantColorOfLed(targetColor);
			findViewById(R.id.txtColorTextConstant).setVisibility(View.VISIBLE);
			findViewById(R.id.button_color_choose_constant).setVisibility(View.VISIBLE);
			}
				
			 if (requestCode == 1) {
				 mViewLedButtons.setBlinkingColorOfLed(targetColor);
				 findViewById(R.id.txtColorTextBlinking).setVisibility(View.VISIBLE);
				 findViewById(R.id.button_color_choose_blinking).setVisibility(View.VISIBLE);
				 
			 	}
			}
		}
	
	@Override
	public void onBackPressed() {
		// Routes the hardware back key through the same save dialog as the on-screen back button.
		backOnClick(null);
	}

	@Override
	protected void onDestroy() {
		// unbindService throws if the binding is gone, so the failure is ignored and
		// super.onDestroy still runs.
		try {unbindService(this);} catch (Exception e){}
		super.onDestroy();
	}
	
}
