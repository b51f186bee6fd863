/*
 * Shows the app version, the robot's firmware version and a set of info links, and lets the user
 * drop the current robot and search for another. onCreate translates each label through
 * NetworkManager and binds the data update service. It then registers mBleCallback and asks the
 * robot for its firmware version and enabled features. The firmware reply is shown, cached in the
 * data manager and used to decide whether the LED settings button appears. onDestroy removes the
 * listener and unbinds.
 */
package com.cymeria.mydolphin.activities;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.cymeria.mydolphin.BuildConfig;
import com.cymeria.mydolphin.R;
import com.cymeria.mydolphin.data.Callback;
import com.cymeria.mydolphin.data.DolphinDataManager;
import com.cymeria.mydolphin.data.NetworkManager;
import com.cymeria.mydolphin.model.BleCallback;
import com.cymeria.mydolphin.model.BluetoothLeService;
import com.cymeria.mydolphin.model.FeaturesValidationManager;
import com.cymeria.mydolphin.model.data.ConfigParamsRead;
import com.cymeria.mydolphin.model.data.GetStatusRead;
import com.cymeria.mydolphin.util.Analytics;
import com.cymeria.mydolphin.util.LogUtil;
import com.cymeria.mydolphin.util.Utils;
import com.cymeria.mydolphin.views.DialogFactory;
import com.parse.ParseObject;

public class GeneralActivity extends AppActivity {

	private TextView ps_version;
	private TextView pstitle;
	private TextView apptitle;
	private TextView app_version;
	private TextView button_led_status;
	private TextView searchtitle;
	private TextView rateTitle;
	private TextView webTitle;
	private TextView contactTitle;
	private TextView guideTitle;
	private TextView troubleTitle;
	private TextView screenTitle;
	private String PNNumber;
	private String custNumber;
	private ProgressDialog mProgressDialog;
   private NetworkManager networkManager;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_general);
	   networkManager = NetworkManager.getInstance(this);

		checkIsBagIconHide();
		getTopBar().hidePSIcon(mDolphinDataManager.isBagIconHide());
		getTopBar().setBagFilterStatus(
				mDolphinDataManager.getGetStatusRead().getFilterStatus());
		bindToDataUpdateService();
		app_version = (TextView) findViewById(R.id.appversion);
		apptitle = (TextView) findViewById(R.id.app_title);
		// Each label's layout text is passed to translateString and written back, so the text in
		// the layout acts as the lookup key; the same pattern repeats for every label below.
		apptitle.setText(networkManager.translateString(apptitle.getText().toString()));

		ps_version = (TextView) findViewById(R.id.psversion);

		pstitle = (TextView) findViewById(R.id.ps_version_title);
		pstitle.setText(networkManager.translateString(pstitle.getText().toString()));

		screenTitle = (TextView) findViewById(R.id.general_screen_title);
		screenTitle.setText(networkManager.translateString(screenTitle.getText().toString()));

		// The app version comes from the build constants, while the firmware version is filled in
		// later by the BLE callback.
		app_version.setText(BuildConfig.VERSION_NAME);
		setupButtons();

 		// The listener is added before the two requests so that the firmware reply reaches
 		// mBleCallback.
 		mBLEManager.addBleListener(mBleCallback);
		mBLEManager.getFW_Version();
		mBLEManager.getEnabledFeatures();

		try {
			Analytics.enterLinksAndInfoScreenEvent( this.getClass().getName());
		}catch (Exception e){}
	}

	/**
	 * Each call looks the views up again, re-translates their text and replaces every click
	 * listener. The LED button's enabled state reflects the PS state at the time of the call.
	 */
	public void setupButtons() {

		getTopBar().hidePSIcon(mDolphinDataManager.isBagIconHide());
		button_led_status = (TextView) findViewById(R.id.led_settings);
		button_led_status.setText(networkManager.translateString(button_led_status.getText().toString()));

		// A null PS state also counts as not on, so after the search-again reset the button stays
		// disabled.
		if (mDolphinDataManager.getmPS_state() != ConfigParamsRead.PS_state.on){
			button_led_status.setEnabled(false);
			button_led_status.setAlpha(0.5f);
		} else {
			button_led_status.setEnabled(true);
			button_led_status.setAlpha(1);
			}

		button_led_status.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intentToLight = new Intent(getActivity(),
						LedSettingsActivity.class);
				startActivity(intentToLight);
			}
		});

		searchtitle = (TextView) findViewById(R.id.search_for_another_dolphin);
		searchtitle.setText(networkManager.translateString(searchtitle.getText().toString()));
		searchtitle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Inside the anonymous listener, this.getClass() is the listener's class, so that
				// class name is what the analytics event receives.
				Analytics.linksAndInfoButtonPressedEvent( this.getClass().getName(),""+getResources().getResourceName(R.id.search_for_another_dolphin));
				// The dialog reports a Boolean in the callback; the reset below runs only when it
				// is true.
				DialogFactory
						.getInstance()
						.createYesNoDialog(
								getActivity(),
								networkManager.translateString(getActivity()
										.getResources().getString(
												R.string.connect_to_other_are_you_sure_message)),
								new Callback() {
									@Override
									public void onComplete(Object result,
											Error error) {
										if ((Boolean) result) {
											// Clears every piece of stored connection state so the
											// next screen starts without a robot: device address,
											// saved robot profile, pro mode, BT listener, LED,
											// program and PS caches, and dol type 0.
											mDolphinDataManager.setCheck128(true);
											mDolphinDataManager
													.setRtcUpdated(false);
											// Setting 1010 before finish() lets the calling
											// activity read that result code when this screen
											// closes.
											setResult(1010);
											DolphinDataManager.getInstance()
													.setConnectedDeviceAddress(
															null);
											FeaturesValidationManager
													.getInstance()
													.removeSavedRobot();
											DolphinDataManager.getInstance()
													.setProMode(false);
											DolphinDataManager.getInstance()
													.setBTListener(null);
											mDolphinDataManager.setLedState(null);
											mDolphinDataManager.setProgramCS(null);
											mDolphinDataManager.setmPS_state(null);
											mDolphinDataManager.setmPSver(null);
											mDolphinDataManager.setmDolType(0);

											// Resets the "skipped" flag in the app-wide
											// preferences.
											DolphinApp.getSharedPreferences().edit().putBoolean("skipped", false).apply();
											if (mProgressDialog != null) {
												mProgressDialog.dismiss();
											}
											// Any exception from fetching or disconnecting the
											// GATT connection is swallowed so that finish() still
											// runs.
											try {
												BluetoothLeService
														.getBtGatt()
														.disconnect();
											} catch (final Exception e) {
											}
											finish();

										}
									}
								}).show();
			}
		});

		rateTitle = (TextView) findViewById(R.id.rate);
		rateTitle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Analytics.linksAndInfoButtonPressedEvent( this.getClass().getName(),""+getResources().getResourceName(v.getId()));
				final String appPackageName = getPackageName();
				try {
					// The market: scheme opens the store app. When no activity handles it, the
					// browser store URL is used with the same package name.
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
				} catch (ActivityNotFoundException anfe) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
				}
			}
		});
		rateTitle.setText(networkManager.translateString(rateTitle.getText().toString()));

		guideTitle = (TextView) findViewById(R.id.quick_guide);
		guideTitle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Analytics.linksAndInfoButtonPressedEvent( this.getClass().getName(),""+getResources().getResourceName(v.getId()));
				// The guide and troubleshooting links open inside WebViewActivity through its
				// "url" extra, whereas the website link goes to an external browser.
				String url = getString(R.string.guide_link);
				Intent intent = new Intent(GeneralActivity.this, WebViewActivity.class);
				intent.putExtra("url", url);
				startActivity(intent);
			}
		});
		guideTitle.setText(networkManager.translateString(guideTitle.getText().toString()));

		troubleTitle = (TextView) findViewById(R.id.troubleshoot_guide);
		troubleTitle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Analytics.linksAndInfoButtonPressedEvent( this.getClass().getName(),""+getResources().getResourceName(v.getId()));
				String url = getString(R.string.troubleshoot_link);
				Intent intent = new Intent(GeneralActivity.this, WebViewActivity.class);
				intent.putExtra("url", url);
				startActivity(intent);			}
		});
		troubleTitle.setText(networkManager.translateString(troubleTitle.getText().toString()));

		webTitle = (TextView) findViewById(R.id.website);
		webTitle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Analytics.linksAndInfoButtonPressedEvent( this.getClass().getName(),""+getResources().getResourceName(v.getId()));
				openExternalBrowser(getString(R.string.website));
			}
		});
		webTitle.setText(networkManager.translateString(webTitle.getText().toString()));

		contactTitle = (TextView) findViewById(R.id.contact_us);
		contactTitle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Analytics.linksAndInfoButtonPressedEvent( this.getClass().getName(),""+getResources().getResourceName(v.getId()));
				// Contact both sends the contact mail through Utils and opens the contact web
				// page.
				Utils.sendContactUsMail(getContext(), networkManager, "jordan", "jordan1");
				Utils.intentToWeb(getContext(), getResources().getString(R.string.contact_us_link));

			}
		});
		contactTitle.setText(networkManager.translateString(contactTitle.getText().toString()));
	}

	private void openExternalBrowser(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(intent);
	}


	private BleCallback mBleCallback = new BleCallbackInstnce();

	private class BleCallbackInstnce extends BleCallback {
		@Override
		public void onGetStatusRead(final GetStatusRead status, final Error error) {
			// Every status read triggers a new firmware request, so the version label and the LED
			// button visibility refresh with each status update.
			mBLEManager.getFW_Version();
		}

        @Override
        public void onGetFW_Version(final String mFW_ver ) {
            ps_version.setText(mFW_ver);
			mDolphinDataManager.setmPSver(mFW_ver);

            Log.d("", "Nexus, doltype = "+mDolphinDataManager.getmDolType() + "  FW: "+mFW_ver+"   mDolphinDataManager.getProgramCS() = "+mDolphinDataManager.getProgramCS());
            // The dot is escaped because split takes a regex; for example, "8.5.3" gives
            // ["8","5","3"].
            String[] microArray = mFW_ver.split("\\.");
            String mVer = "";


            // mVer is used only in the log line below.
            if(microArray.length==3){
                mVer = microArray[0]+"."+microArray[1];
            } else {
                mVer = mFW_ver;
            }

			boolean is8_point_5 = false;
			boolean is_10_point_or_up = false;
			boolean isProgramF5B4 = false;
			if (microArray != null) {
				// A non-numeric part or a missing minor part throws and is logged. The flags keep
				// the values already set, so "8" (no minor) leaves all three false.
				try {
					// For "8.5.3", major 8 with minor 5 sets is8_point_5. For "9" the first test
					// fails, but the major > 8 test sets it anyway.
					if(Integer.parseInt(microArray[0]) == 8 && Integer.parseInt(microArray[1])>=5){
						is8_point_5 = true;
					} else
						is8_point_5 = false;

					if(Integer.parseInt(microArray[0]) > 8){
						is8_point_5 = true;
					}

					// True when the major is below 10 or the version is exactly 10.0. "10.0.2"
					// gives true and "10.1.0" gives false.
					if(Integer.parseInt(microArray[0]) < 10 || (Integer.parseInt(microArray[0]) ==10 && Integer.parseInt(microArray[1])==0)){
						is_10_point_or_up = true;
					}
					else is_10_point_or_up = false;

					// The flag is set when the cached program CS equals "F9B4", ignoring case.
					if (mDolphinDataManager.getProgramCS() != null && mDolphinDataManager.getProgramCS().equalsIgnoreCase("F9B4")) {
						isProgramF5B4 = true;
					}
				} catch (Exception e) {
					LogUtil.e(e.getMessage());
				}
			}
			ParseObject profile = FeaturesValidationManager.getInstance().getSavedParseObject();
			// Without a saved profile the CleanModePro requirement counts as met; otherwise the
			// profile's boolean decides.
			boolean isCleanModePro = true;


			if (profile != null) {
				isCleanModePro = profile.getBoolean("CleanModePro");
			}

			// For "8.5.3" with no profile the button is visible. For "10.1.0" it shows only if the
			// program CS is F9B4 and CleanModePro holds.
			final boolean isVisible = (is8_point_5 && is_10_point_or_up && isCleanModePro) || (isProgramF5B4 && isCleanModePro);
			Log.d("", "Checks: " + mVer + "  " + is8_point_5 + "  " + is_10_point_or_up + "  " + isProgramF5B4 );

			if (isVisible) {
				button_led_status.setVisibility(View.VISIBLE);
			} else {
				button_led_status.setVisibility(View.GONE);
			}
        }
	};

	@Override
	protected void onDestroy() {
		// Removing the listener stops firmware replies from touching this activity's views after
		// destruction. An unbind failure, such as when not bound, is ignored.
		mBLEManager.removeBleListener(mBleCallback);
		try {
			unbindService(this);
		}catch (Exception e){}
		super.onDestroy();
	}
	/**
	 * commit() writes the removal synchronously to the "com.cymeria.mydolphin" preferences file.
	 */
	private void removeRobotUsageCounter(){
		SharedPreferences newPrefs = getSharedPreferences("com.cymeria.mydolphin", MODE_PRIVATE);
		newPrefs.edit().remove("robot_usage_counter_name").commit();

	}
}
