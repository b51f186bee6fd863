/*
 * Shows the links-and-info screen: app and robot firmware versions, localized link rows, a contact
 * email, and an LED-settings entry whose visibility depends on the robot. onCreate fills the
 * static texts, wires the buttons in setupButtons, registers a BLE callback and requests the
 * firmware version. When the firmware reply arrives, the callback stores the version in the shared
 * DolphinDataManager and decides whether the LED-settings row is shown. The "search for another"
 * row clears the cached robot state, drops the GATT link and finishes with a result code for the
 * caller. onDestroy removes the BLE listener and unbinds the status service.
 */
package com.garvovex.mydolphin.activities;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.parse.ParseObject;
import com.garvovex.mydolphin.R;
import com.garvovex.mydolphin.data.Callback;
import com.garvovex.mydolphin.data.DolphinDataManager;
import com.garvovex.mydolphin.data.GlobalData;
import com.garvovex.mydolphin.data.NetworkManager;
import com.garvovex.mydolphin.model.BleCallback;
import com.garvovex.mydolphin.model.BluetoothLeService;
import com.garvovex.mydolphin.model.FeaturesValidationManager;
import com.garvovex.mydolphin.model.data.ConfigParamsRead;
import com.garvovex.mydolphin.model.data.GetStatusRead;
import com.garvovex.mydolphin.util.Analytics;
import com.garvovex.mydolphin.util.Constants;
import com.garvovex.mydolphin.util.LogUtil;
import com.garvovex.mydolphin.util.Utils;
import com.garvovex.mydolphin.views.DialogFactory;

public class GeneralActivity extends AppActivity {
	
	private TextView app_version, apptitle,ps_version,pstitle,screenTitle,searchtitle,rateTitle,guideTitle,troubleTitle,webTitle,contactTitle;
	private NetworkManager networkManager;
	private TextView button_led_status;
	/**
	 * The same instance is added in onCreate and removed in onDestroy, so removal matches the
	 * registration.
	 */
	private BleCallback mBleCallback = new BleCallbackInstnce();
	/**
	 * Created only in onBackPressed; it is dismissed on disconnect and in onDestroy if it exists.
	 */
	private ProgressDialog mProgressDialog;
	
	
	
	/**
	 * Chains a firmware-version request after each status read and turns the firmware reply into
	 * the LED row's visibility.
	 */
	private class BleCallbackInstnce extends BleCallback {
		@Override
		public void onGetStatusRead(GetStatusRead getStatusRead, Error error) {
			// Each status read asks for the firmware again, so the LED row visibility is
			// re-evaluated on every status refresh.
			mBLEManager.getFW_Version();
		}
		
		public void onGetFW_Version(final String fw) {
				ps_version.setText(fw);
				mDolphinDataManager.setmPSver(fw);
				Log.d("","Nexus, doltype = "+mDolphinDataManager.getmDolType()+"  FW: "+fw+"   mDolphinDataManager.getProgramCS() = "+mDolphinDataManager.getProgramCS());
				
				// Example: "8.5.2" splits into ["8","5","2"], so psVersion becomes "8.5"; any
				// other part count keeps the full string.
				String[] psVersionArray = fw.split("\\."); 
				
				String psVersion;
				if(psVersionArray.length == 3) {
				   psVersion = psVersionArray[0]+"."+psVersionArray[1];
				}else {
				   psVersion = fw;
				}
				
				
				// check4 starts true, so with no saved robot object only the firmware and checksum
				// checks decide.
				boolean check1 = false, check2 = false, check3 = false, check4 = true;
				if(psVersionArray!=null) {
					try {
						// check1 needs major 8 with minor at least 5, or any major above 8. A
						// single-part version such as "8" throws on index 1 and lands in the
						// catch, leaving check1 false.
						if(Integer.parseInt(psVersionArray[0])==8 && Integer.parseInt(psVersionArray[1])>=5) {
							check1 = true;
						}
						if(Integer.parseInt(psVersionArray[0])>8) {
							check1 = true;
						}
						// check2 accepts majors below 10, or exactly 10.0. Example: "10.1.0" gives
						// check1 true but check2 false.
						if(Integer.parseInt(psVersionArray[0])<10) {
							check2 = true;
						}
						else if(Integer.parseInt(psVersionArray[0])==10 && Integer.parseInt(psVersionArray[1])==0) {
							check2 = true;
						}
						
						
						// Runs inside the try, so a non-numeric version part throws first and
						// check3 stays false even when the checksum matches.
						if(mDolphinDataManager.getProgramCS() != null)
						{
							if(mDolphinDataManager.getProgramCS().equalsIgnoreCase("F9B4"))
							{
								check3 = true;
							}
						}
						
						}catch (Exception e){
							// Parse and index failures are only logged; any checks not yet reached
							// keep their earlier values.
							LogUtil.e(e.getMessage());
						}
				}
				
				// A saved robot overrides the default: check4 becomes the robot's CleanModePro
				// flag.
				ParseObject robotData = FeaturesValidationManager.getInstance().getSavedParseObject();
				if(robotData != null)
				{
					
					boolean limitedMode;

				    limitedMode = !robotData.getBoolean("CleanModePro");
				    if(!limitedMode)
				    {
				    	check4 = true;
				    }
				    else
				    {
				    	check4 = false;
				    }
					
				}

				
				boolean state = false;
				// Equivalent to check4 && ((check1 && check2) || check3). For example, "9.2" with
				// CleanModePro true shows the row; the same firmware with CleanModePro false hides
				// it.
				if((check1 && check2 && check4) || (check3 && check4)) {
					state = true;
				}
				
				Log.d("","Checks: "+psVersion+"  "+check1+"  "+check2+"  "+check3);

				
				if(state){
					button_led_status.setVisibility(View.VISIBLE);
				}else{
					button_led_status.setVisibility(View.GONE);
				}

			}
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_general);
        // Must be set before setupButtons and the title lookups, which all translate their text
        // through it.
        networkManager = NetworkManager.getInstance(this);
        checkIsBagIconHide();
        getTopBar().hidePSIcon(mDolphinDataManager.isBagIconHide());
        getTopBar().setBagFilterStatus(mDolphinDataManager.getGetStatusRead().getFilterStatus());
        bindToDataUpdateService();
        
		app_version = (TextView)findViewById(R.id.appversion);
		
		apptitle = (TextView)findViewById(R.id.app_title);
		apptitle.setText(networkManager.translateString(apptitle.getText().toString()));
		
		ps_version = (TextView)findViewById(R.id.psversion);
		
		pstitle = (TextView)findViewById(R.id.ps_version_title);
		pstitle.setText(networkManager.translateString(pstitle.getText().toString()));
		
		screenTitle = (TextView)findViewById(R.id.general_screen_title);
		screenTitle.setText(networkManager.translateString(screenTitle.getText().toString()));
		try {
			// Shows the installed package's versionName; a lookup failure only prints the stack
			// trace and leaves the view's text as it is.
			app_version.setText(this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		
		setupButtons();
		
		// The listener is added before the request so the firmware reply reaches onGetFW_Version.
		mBLEManager.addBleListener(mBleCallback);
		// Enabled features are requested after the firmware version.
		mBLEManager.getFW_Version();
		mBLEManager.getEnabledFeatures();
		try {Analytics.enterLinksAndInfoScreenEvent(GeneralActivity.this.getClass().getName());} catch (Exception e){}

	}

	public void setupButtons() {
		getTopBar().hidePSIcon(DolphinDataManager.getInstance().isBagIconHide());
		button_led_status = (TextView)findViewById(R.id.led_settings);
		button_led_status.setText(networkManager.translateString(button_led_status.getText().toString()));
		// The LED row is clickable only while the PS state is on; whether it is visible at all is
		// decided later by the firmware callback.
		if(mDolphinDataManager.getmPS_state()!=ConfigParamsRead.PS_state.on){
			button_led_status.setEnabled(false);
		}else{
			
			button_led_status.setEnabled(true);
		}
		
		button_led_status.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), LedSettingsActivity.class));
			}
		});

		searchtitle = (TextView)findViewById(R.id.search_for_another_dolphin);
		searchtitle.setText(networkManager.translateString(searchtitle.getText().toString()));
		searchtitle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Analytics.linksAndInfoButtonPressedEvent(getClass().getName(), "" + getResources().getResourceName(R.id.search_for_another_dolphin));
			
				// The dialog text is a string resource run through the translator; the callback
				// receives the user's choice as a Boolean.
				DialogFactory.getInstance().createYesNoDialog(getActivity(), networkManager.
						translateString(getActivity().getResources().getString(R.string.connect_to_other_are_you_sure_message)), new Callback() {
					
					@Override
					public void onComplete(Object answer, Error error) {
						// On yes, cached robot state is cleared and the GATT link is dropped.
						// BackToMainResult is set before finish so the calling activity receives it.
						if ((Boolean) answer) {
							mDolphinDataManager.setCheck128(true);
							mDolphinDataManager.setRtcUpdated(false);
							
							setResult(GlobalData.BackToMainResult);
							
							DolphinDataManager.getInstance().setConnectedDeviceAddress(null);
							FeaturesValidationManager.getInstance().removeSavedRobot();
							DolphinDataManager.getInstance().setProMode(false);
							
							DolphinDataManager.getInstance().setBTListener(null);
							
							mDolphinDataManager.setLedState(null);
							mDolphinDataManager.setProgramCS(null);
							mDolphinDataManager.setmPS_state(null);
							mDolphinDataManager.setmPSver(null);
							mDolphinDataManager.setmDolType(0);
							if(mProgressDialog!=null){
							mProgressDialog.dismiss();
							}
							// Disconnects through the static GATT handle kept by
							// BluetoothLeService, after all cached robot fields are reset.
							BluetoothLeService.getBtGatt().disconnect();
						finish();
						}
					}
				}).show();
			
			}
		});
		
		rateTitle = (TextView)findViewById(R.id.rate);
		rateTitle.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Analytics.linksAndInfoButtonPressedEvent(getClass().getName(), "" + getResources().getResourceName(v.getId()));

				final String appPackageName = getPackageName();
				try{
				    // Tries the market: scheme first. If no app handles it,
				    // ActivityNotFoundException falls back to the web store page for the same
				    // package name.
				    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
				}
				catch (ActivityNotFoundException anfe){
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
				}
			}
		});
		rateTitle.setText(networkManager.translateString(rateTitle.getText().toString()));

		guideTitle = (TextView)findViewById(R.id.quick_guide);
		guideTitle.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Analytics.linksAndInfoButtonPressedEvent(getClass().getName(), "" + getResources().getResourceName(v.getId()));

				// The guide URL is the string resource followed by the saved robot's PartName, when
				// a robot is saved.
				ParseObject savedRobot = FeaturesValidationManager.getInstance().getSavedParseObject();
				String url = getString(R.string.quickguide) + (savedRobot != null ? savedRobot.getString("PartName") : "");
				openExternalBrowser(url);
			}
		});
		guideTitle.setText(networkManager.translateString(guideTitle.getText().toString()));

		troubleTitle = (TextView)findViewById(R.id.troubleshoot_guide);
		troubleTitle.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Analytics.linksAndInfoButtonPressedEvent(getClass().getName(), "" + getResources().getResourceName(v.getId()));

				openExternalBrowser(getString(R.string.troubleshootingguid));
			}
		});
		troubleTitle.setText(networkManager.translateString(troubleTitle.getText().toString()));

		
		webTitle = (TextView)findViewById(R.id.website);
		webTitle.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Analytics.linksAndInfoButtonPressedEvent(getClass().getName(), "" + getResources().getResourceName(v.getId()));

				openExternalBrowser(getString(R.string.website));
			}
		});
		webTitle.setText(networkManager.translateString(webTitle.getText().toString()));

		
		contactTitle = (TextView)findViewById(R.id.contact_us);
		contactTitle.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Analytics.linksAndInfoButtonPressedEvent(getClass().getName(), "" + getResources().getResourceName(v.getId()));

				sendContactUsMail();
			}
		});
		contactTitle.setText(networkManager.translateString(contactTitle.getText().toString()));

		
		
	}
	
	private void openExternalBrowser(String url){
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(browserIntent);
	}
	
	public void sendContactUsMail() {
	    
	    // Builds a mailto URI whose subject and body are URL-encoded with Uri.encode. The body
	    // carries device manufacturer, model, SDK level, release string, the cached robot firmware
	    // and the saved motor unit.
	    String mailTo = "mailto:" + getString(R.string.suppurt_mail) +
			    " ?cc= " +
			    "&subject=" + Uri.encode(getString(R.string.suppurt_subject_db)) +
			    " &body=" + Uri.encode("Hey, I can't find my robot." +
			    "\nPlatform: " + "Android" +
			    "\nModel: " + Build.MANUFACTURER+" - " +Build.MODEL +
			    "\nVersion Number: " + Build.VERSION.SDK_INT +" "+Build.VERSION_CODES.class.getFields()[Build.VERSION.SDK_INT].getName()+
			    "\nApp Version: " + Build.VERSION.RELEASE +
			    "\nPS Version: " + mDolphinDataManager.getmPSver() +
			    "\nMotor Unit: " + Utils.getSavedMU(this));
	    // ACTION_SENDTO with a mailto: URI limits the candidates to mail handlers, and the chooser
	    // lets the user pick one.
	    Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
	    emailIntent.setData(Uri.parse(mailTo));
	    startActivity(Intent.createChooser(emailIntent, getString(R.string.contact_us)));
	}
	
	@Override
	protected void onDestroy() {
		// Removing the callback stops firmware replies from updating views of a destroyed
		// activity.
		mBLEManager.removeBleListener(mBleCallback);
		if (mProgressDialog != null)
			mProgressDialog.dismiss();
		// unbindService throws when no binding is active, so the failure is swallowed and
		// super.onDestroy still runs.
		try {unbindService(this);} catch (Exception e){}
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed(){
		// The progress dialog is shown before super.onBackPressed finishes the activity, and
		// onDestroy dismisses it.
		mProgressDialog = DialogFactory.getInstance().createProgressDialog(getContext());
		mProgressDialog.show();
		super.onBackPressed();
	}
	
	private void removeRobotUsageCounter(){
		// Removes only the usage-counter key from the private preferences file. apply writes it
		// asynchronously.
		final SharedPreferences prefs = getSharedPreferences("com.cymeria.mydolphin", MODE_PRIVATE);
		prefs.edit()
		        .remove(Constants.ROBOT_USAGE_COUNTER_NAME)
		        .apply();
	}
}
