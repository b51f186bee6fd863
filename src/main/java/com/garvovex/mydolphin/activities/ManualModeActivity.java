/*
 * Runs a manual remote-control screen that drives the device over BLE with an on-screen joystick
 * or, in tilt mode, with the phone's accelerometer. On create it shows a progress dialog and asks
 * the BLE manager to turn autoclean off. When that is acknowledged, a background thread sends the
 * latest joystick command every 200 ms until canSendJoystickCommands is cleared. Joystick and tilt
 * input only write mNextCommand, which the sender reads and resets to null after a zero command.
 * An inactivity timer and the back path both end the session by showing the dialog and sending
 * quitRcMode once a second until the device confirms or quitRCCounter reaches zero.
 */
package com.garvovex.mydolphin.activities;

import android.app.ProgressDialog;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.garvovex.mydolphin.R;
import com.garvovex.mydolphin.data.GlobalData;
import com.garvovex.mydolphin.data.NetworkManager;
import com.garvovex.mydolphin.model.BleCallback;
import com.garvovex.mydolphin.model.data.ConfigParamsRead;
import com.garvovex.mydolphin.util.Analytics;
import com.garvovex.mydolphin.views.DialogFactory;
import com.garvovex.mydolphin.views.ViewJoystick;
import com.garvovex.mydolphin.views.ViewTiltModeSwitch;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class ManualModeActivity extends AppActivity {

	/**
	 * Joystick range per axis: full deflection gives a track value of plus or minus 25, and this
	 * value also marks the full reversal that triggers vibration.
	 */
	public static final int ENGINE_MOVEMENT_MAX_VALUE = 25;
	private static final long SET_AUTOCLEAN_OFF_TIMEOUT = 1 * 60 * 1000L;
	private static final long ACK_TIMEOUT = 300L;
	private static final long REPEAT_SEND_COMMAND_TIMER = 3000L;
	/**
	 * Loop flag of the sender thread, cleared by finish, stopRepeatingTask and the quit
	 * confirmation; being static, it is one value for all instances of this activity.
	 */
	private static boolean canSendJoystickCommands = true;
	private static final long STOP_COMMAND_TIME = 2 * 1000L;
	private static final long INACTIVITY_CHECK_TIMER = 1 * 1000L;
	private static final long INACTIVITY_BEFORE_FINISH = 1 * 60 * 1000L;
	private NetworkManager networkManager;
	private Timer mInactivityTimer;
	/**
	 * Inactivity limit in ms: 30 s until the first zero command sets it to one minute, while any
	 * nonzero command sets Long.MAX_VALUE so the timer cannot fire during movement.
	 */
	private long mInActiveBeforeFinish = 30000L;
	private long mLastCommandTime;

	private ProgressDialog mProgressDialog;
	private ViewTiltModeSwitch mViewTiltModeSwitch;
	private ViewJoystick mJoystickView;
	private TextView tiltText;
	private TextView titleScreen;

	private Vibrator mVibrator;

	// Set once the Ack of setAutoclean was received; after that joystick
	// releases reset the pending command
	private boolean ACKED = false;
	private SensorListener mSensorListener = new SensorListener();
	private SensorManager mSensorManager;
	private BleCallbackInstance mBleCallback = new BleCallbackInstance();
	private boolean mReadyToSend = true;
	private CommandTimeoutHandler mCommandTimeoutHandler = new CommandTimeoutHandler();
	private Timer centerTimer;
	/**
	 * Static count of sent commands, used only in the log line.
	 */
	static int counterSendCommand = 0;
	private Handler mHandler = GlobalData.getInstance().getHandler();
	private DialogTimeoutDismisser mDialogTimeoutDismisser;
	private boolean mIsDestroyed = false;
	/**
	 * Pending {left, right} track values; null means nothing pending, and the sender then sends
	 * 0,0.
	 */
	private int[] mNextCommand;
	private Timer mRepeatSentCommandTimer;

	private int counter = 0;
	private boolean isInactiveForTimer3Sec = false;
	/**
	 * Sleep between sends in ms; 200 gives about five commands a second.
	 */
	private int mInterval = 200;
	private Handler handler;
	private static Timer rcQuitTimerTask;
	/**
	 * Decremented once a second by the quit timer; from 1000 the ticks reach 999 down to 1, so at
	 * most 999 quitRcMode sends. Paths that finish set it to 0 so the next tick cancels the timer.
	 */
	private int quitRCCounter = 1000;

	Runnable mStatusChecker = new Runnable() {
		@Override
		public void run() {

			// Each pass sends the current command and then sleeps; the loop ends only once the
			// flag is cleared.
			while (canSendJoystickCommands) {
				Log.i("Manual ", "Running loop");
				sendCommand();

				try {
					Thread.sleep(mInterval);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

		}
	};

	/**
	 * A Thread object can be started only once, so stopRepeatingTask builds a fresh one for any
	 * later start.
	 */
	Thread statusThread = new Thread(mStatusChecker);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_manual_mode);
		networkManager = NetworkManager.getInstance(this);
		// Translate screen title:
		titleScreen = (TextView) findViewById(R.id.title_screen_manual);
		titleScreen.setText(networkManager.translateString(titleScreen.getText()
				.toString()));
		// Translate tilt text:
		tiltText = (TextView) findViewById(R.id.tilt_mode_text);
		tiltText.setText(networkManager.translateString(tiltText.getText()
				.toString()));

		// The dialog stays up until autoclean is acknowledged, fails, or the 12 s dismisser fires.
		mProgressDialog = DialogFactory.getInstance().createProgressDialog(
				getContext());
		mProgressDialog.show();

		mDialogTimeoutDismisser = new DialogTimeoutDismisser();
		// If no reply comes within 12 s, the dismisser closes the dialog and takes the back path.
		GlobalData.getInstance()
				.getHandler()
				.postDelayed(mDialogTimeoutDismisser,
						12000L);

		// The reply arrives in onSetAutocleanEnableCmdComplete, which starts the sender thread on
		// success.
		mBLEManager.setAutocleanEnabled(false);

		handler = new Handler();

		checkIsBagIconHide();

		Analytics.enterManualDriveEvent(getClass().getName());

		mIsDestroyed = false;

		mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

		bindToDataUpdateService();

		mViewTiltModeSwitch = new ViewTiltModeSwitch(
				findViewById(R.id.tilt_mode_switch_ref));
		mViewTiltModeSwitch
				.setListener(new ViewTiltModeSwitch.Listener() {
					@Override
					public void onTiltSwitchClicked(boolean isOn) {
						useTiltMode(isOn);
					}
				});

		mJoystickView = (ViewJoystick) findViewById(R.id.joystickView);
		mJoystickView.setXAxisInverted(false);
		mJoystickView.setYAxisInverted(false);
		// With axis-only movement, at most one of pan and tilt is expected to be nonzero.
		mJoystickView.setMoveOnAxisOnly(true);
		mJoystickView.setMovementRange(ENGINE_MOVEMENT_MAX_VALUE); // set engine
																	// control
																	// to max
																	// power
		mJoystickView.setImage(R.drawable.handle, 80, 80, 1);
		mJoystickView
				.setOnJostickMovedListener(new ViewJoystick.JoystickMovedListener() {
					@Override
					public void OnMoved(int pan, int tilt) {
						// Canceling current timer at every event that may be a
						// center return indication
						if (centerTimer != null) {
							centerTimer.cancel();
						}

						int left = 0;
						int right = 0;
						// While not visible, every move becomes the stop command 0,0.
						if (isVisible()) // Translate the joystick movements
											// into a command array
						{
							// Pan turns the tracks in opposite directions and wins over tilt: pan
							// 10 gives {-10, 10}, while tilt -25 alone gives {-25, -25}.
							if (pan != 0) {
								left = -pan;
								right = pan;
							} else if (tilt != 0) {
								left = tilt;
								right = tilt;
							}
						}

						final int[] command = new int[] { left, right };

						// Vibrates only when both values change and both sit at full deflection,
						// e.g. {25,25} to {-25,-25}. A change to {-25,25} keeps the second value,
						// so it does not vibrate.
						if ((mNextCommand != null)
								&& (command[0] != mNextCommand[0])
								&& (command[1] != mNextCommand[1])
								&& (Math.abs(command[0]) == ENGINE_MOVEMENT_MAX_VALUE)
								&& (Math.abs(command[1]) == ENGINE_MOVEMENT_MAX_VALUE)) {
							mVibrator.vibrate(200L);
						}
						// A new array is assigned rather than the old one edited, so the sender
						// thread reads either the whole old or the whole new pair.
						mNextCommand = command;

					}

					@Override
					public void OnReleased() {
						Log.d("", "hoystick, Released");
						// Before the ack the release leaves the command as is; afterwards the pair
						// is zeroed in place so the next send is a stop.
						if (ACKED) {
							if (mNextCommand != null) {
								mNextCommand[0] = 0;
								mNextCommand[1] = 0;
							}
						}

					}

					@Override
					public void OnReturnedToCenter() {
						Log.d("", "hoystick, in center");
						if (ACKED) {
							if (mNextCommand != null) {
								mNextCommand[0] = 0;
								mNextCommand[1] = 0;
							}
						}

					}
				});

		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

		useTiltMode(false);
		mBLEManager.addBleListener(mBleCallback);

		Log.w(TAG, "sending hoystick command: setAutocleanEnabled(false)");

		if (mInactivityTimer == null)
			startInactivityTimer();

	}

	void startRepeatingTask() {
		canSendJoystickCommands = true;
		statusThread.start();
	}

	void stopRepeatingTask() {
		Log.d("", "ho stopRepeatingTask");
		canSendJoystickCommands = false;

		handler.removeCallbacks(statusThread);
		handler = null;

		// Replaces the thread object so a later startRepeatingTask starts a new Thread.
		if (statusThread != null) {
			statusThread = null;
			statusThread = new Thread(mStatusChecker);
		}

	}

	/**
	 * Synchronized so sends from the loop do not interleave. After a zero command,
	 * mLastCommandTime keeps the time of the last movement while the limit becomes one minute.
	 * Example: release at time t, then 0,0 repeats every 200 ms, and the inactivity check fires at
	 * about t+60 s.
	 */
	private synchronized void sendCommand() {

		if (mNextCommand == null) {
			int pan = 0;
			int tilt = 0;

			final int[] command = new int[] { pan, tilt };
			mNextCommand = command;
		}
        counterSendCommand++;
		Log.w(TAG, "sending hoystick command: " + mNextCommand[0] + ","
				+ mNextCommand[1] + "           Num: "+counterSendCommand);
		mBLEManager.sendJoystickCommand(mNextCommand[0], mNextCommand[1]);

		if ((mNextCommand != null) && (mNextCommand[0] == 0)
				&& (mNextCommand[1] == 0)) {

			mInActiveBeforeFinish = (INACTIVITY_BEFORE_FINISH);
			mNextCommand = null;

		} else {
			mLastCommandTime = new Date().getTime();
			mInActiveBeforeFinish = Long.MAX_VALUE;

		}

	}

	private void startInactivityTimer() {
		
		mInactivityTimer = new Timer();
		mLastCommandTime = new Date().getTime();

		// Checks once a second after a one-second delay on the Timer's own thread; onBackPressed
		// is posted to the UI thread because it touches views.
		mInactivityTimer.schedule(new TimerTask() { // inactivity timer
					@Override
					public void run() {
						long currentTime = (new Date()).getTime();
						if (currentTime - mLastCommandTime >= mInActiveBeforeFinish) {
							Log.d("FINISH", "startInactivityTimer");
							destroyFields();
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									onBackPressed();
								}
							});
						}
					}
				}, INACTIVITY_CHECK_TIMER, INACTIVITY_CHECK_TIMER);

	}
	
	
	@Override
    protected void onPause ()
    {
    	super.onPause();
        
    	// A pause that is not finishing turns tilt mode off so the accelerometer listener stops;
    	// otherwise the pending command is dropped.
    	if (!this.isFinishing() && !mIsDestroyed) {
            mViewTiltModeSwitch.setTiltSwitchOn(false);
            useTiltMode(false);
            Log.d("DIMKA", "ho onPause finish");
    	}
    	else {
    		if (!this.isFinishing())  
            Analytics.failedEnterManualDriveEvent(this.getClass().getName());
    		mNextCommand = null;
    	}
        
    }
	

	/**
	 * On, accelerometer readings move the handle and touch is disabled; off unregisters the
	 * listener, recenters the handle and re-enables touch.
	 */
	private void useTiltMode(boolean val) {
		mViewTiltModeSwitch.setTiltSwitchOn(val);
		if (val) {
			Analytics.tiltManualDriveEvent(this.getClass().getName());
			mSensorManager.registerListener(mSensorListener,
					mSensorManager
							.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_NORMAL);
			mJoystickView.setAlpha(200);
			mJoystickView.setTouchEnabled(false);
		} else {
			mSensorManager.unregisterListener(mSensorListener);
			mJoystickView.setAlpha(255);
			mJoystickView.returnHandleToCenter();
			mJoystickView.setTouchEnabled(true);
		}
	}

	private class SensorListener implements SensorEventListener {
		static final float ALPHA = 0.2f; // if ALPHA = 1, no filter applies.
		protected float[] accelVals;
	
	
		/**
		 * Exponential smoothing: each output moves ALPHA of the way toward the input, e.g. output
		 * 0 and input 5 give 1.
		 */
		protected float[] lowPass( float[] input, float[] output ) {
	        // The event's array is reused for later readings, so the output starts as a copy of it.
	        if( output == null ) return input.clone();
	     
	        for( int i=0; i<input.length; i++ ) {
	            output[i] = output[i] + ALPHA * (input[i] - output[i]);
	        }
	        return output;
	    }
		
		public void onSensorChanged(SensorEvent sensorEvent) {
			if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
		    {
				this.accelVals = lowPass(sensorEvent.values, accelVals);
				// Filtered readings are scaled by 10 and x is negated: filtered x 1.5 and y 2 give
				// pan -15 and tilt 20.
				float pan = -(this.accelVals[0] * 10);
		        float tilt = this.accelVals[1] * 10;
		        mJoystickView.setPosition(pan, tilt);
		      }
		}

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	}

	@Override
	public void onServiceUpdateStatus() {
		super.onServiceUpdateStatus();
		Log.d("", "ho mDolphinDataManager.getPS_state() = "+mDolphinDataManager.getPS_state());
		// Any power-supply state other than on ends the screen, and the zero counter stops a
		// running quit timer on its next tick.
		if (mDolphinDataManager.getPS_state() != ConfigParamsRead.PS_state.on) {
			Log.d("", "ho onServiceUpdateStatus finish");
			quitRCCounter  = 0;
			finish();
		}
	}

	@Override
	public void finish() {
		// Clears the loop flag first so the sender thread stops with the activity.
		canSendJoystickCommands = false;
		
		super.finish();
	}
	

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		
		if (centerTimer != null) {
			centerTimer.cancel();
		}
		if (mSensorManager != null) {
			mSensorManager.unregisterListener(mSensorListener);
		}
		mBLEManager.removeBleListener(mBleCallback);
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
			Log.w(TAG, "hoystick onBackPressed mProgressDialog closes");
		}
		// destroyFields cancels the timers; stopRepeatingTask then clears the loop flag.
		destroyFields();
		stopRepeatingTask();
		
	}

	private class BleCallbackInstance extends BleCallback {
		@Override
		public void onJoystickCmdComplete() {

		}
		
		

		@Override
		public void onSetAutocleanEnableCmdComplete(boolean success) {
			// A reply arrived, so the 12 s dismisser is no longer needed.
			if (mDialogTimeoutDismisser != null) {
				GlobalData.getInstance().getHandler()
						.removeCallbacks(mDialogTimeoutDismisser);
				mDialogTimeoutDismisser = null;
			}

			// Success sets ACKED and starts the sender; failure closes the dialog and finishes
			// with the quit counter at zero.
			if (success) {
				ACKED = true;
				startRepeatingTask();

				if (mProgressDialog == null) {
					Log.d("FINISH", "onSetAutocleanEnableCmdComplete + mProgressDialog");
				} else {
					Log.w(TAG,
							"hoystick dismiss onSetAutocleanEnableCmdComplete progress");
					if (mProgressDialog != null)
						mProgressDialog.dismiss();
				}
			} else {
				Log.w(TAG,
						"hoystick dismiss onSetAutocleanEnableCmdComplete else progress");
				if (mProgressDialog != null)
					mProgressDialog.dismiss();
				Log.d("", "ho onSetAutocleanEnableCmdComplete finish");
				quitRCCounter = 0;
				finish();
			}
		}

		@Override
		public void onQuiteRcModeCmdComplete() {
			// The device confirmed leaving remote mode, so sending, the quit timer and the dialog
			// all stop.
			canSendJoystickCommands = false;
			
			Log.d("DIMKA", "quitRcMode stoping timer");
			quitRCCounter = 0;
			if (rcQuitTimerTask != null)
				rcQuitTimerTask.cancel();
			finish();
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			
			Log.d("DIMKA", "onQuiteRcModeCmdComplete finish");
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		
		// Acts only while mProgressDialog is set; onDestroy and the quit confirmation null it. A
		// show that throws is ignored.
		if (mProgressDialog != null) {
			try{mProgressDialog.show();}catch(Exception e){}
			
			startQRCTimer();
		}
	}
	
	private void startQRCTimer() {
		// A new back press replaces the quit timer of the one before.
		if (rcQuitTimerTask != null)
			rcQuitTimerTask.cancel();
		rcQuitTimerTask = new Timer();
		rcQuitTimerTask.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				// Runs on the timer thread once a second, sending quitRcMode while the counter
				// stays above zero.
				quitRCCounter--;
				Log.d("DIMKA", "quitRCCounter = "+quitRCCounter);
				if (quitRCCounter > 0)   {
					mBLEManager.quitRcMode();
					Log.d("DIMKA", "trying to send quitRcMode");
				}
				else 
					rcQuitTimerTask.cancel();
			}
		}, 1000, 1000);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes every key; repeats of back are ignored so holding it starts the quit sequence
		// once.
		if ((keyCode == KeyEvent.KEYCODE_BACK) &&
				(event.getRepeatCount() == 0)) {
			onBackPressed();
		}
		return true;
	}

	private void destroyFields() {
		// The guard makes this run only once, whether the call comes from the inactivity timer or
		// from onDestroy.
		if (!mIsDestroyed) {
			mIsDestroyed = true;
			// Posted to the UI thread because the inactivity timer calls this from its own thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mViewTiltModeSwitch.setTiltSwitchOn(false);
					useTiltMode(false);
				}
			});
			mHandler.removeCallbacks(mCommandTimeoutHandler);

			if (mInactivityTimer != null) {
				mInactivityTimer.cancel();
				mInactivityTimer.purge();
				mInactivityTimer = null;
			}
			if (mRepeatSentCommandTimer != null) {
				mRepeatSentCommandTimer.cancel();
				mRepeatSentCommandTimer.purge();
				mRepeatSentCommandTimer = null;
			}
		}
	}

	private class DialogTimeoutDismisser implements Runnable {
		@Override
		public void run() {
			// Only acts if the dialog is still up, meaning no autoclean reply came.
			if (!isFinishing() && mProgressDialog != null
					&& mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
				Log.d("", "ho DialogTimeoutDismisser finish");
				onBackPressed();
			}
		}
	}

	@Override
	public void onStateClick(ConfigParamsRead.PS_state state) {
		super.onStateClick(state);
		Log.d("FINISH", "onStateClick + notNull");
		Log.d("", "ho onStateClick finish");
		// Zeroing the counter stops any running quit timer before the screen finishes.
		quitRCCounter = 0;
		finish();
	}

	@Override
	public void backOnClick(View v) {
		onBackPressed();
	}

	@Override
	protected void onStop() {
		// Leaving the screen also starts the quit sequence.
		onBackPressed();
		super.onStop();
	}

	private class CommandTimeoutHandler implements Runnable {
		@Override
		public void run() {
			Log.d("","");
		}
	}
}
