/*
 * Process-wide holder for an application Context and a Handler, plus shared request codes, result
 * codes and settings. create builds the single instance on its first call and ignores the context
 * passed on later calls. getInstance returns null until create has run. showToast posts through
 * the stored Handler, so a toast can be requested from any thread.
 */
package com.garvovex.mydolphin.data;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

public class GlobalData {

	private static GlobalData mInstance;
	private Context mContext;
	private Handler mHandler;

	public final static int MainActivity = 10;
	public final static int CycleTimeActivity = 20;
	public final static int DelayActivity = 30;
	public final static int WeeklyTimerActivity = 40;
	public final static int GeneralActivity = 50;
	public final static int ManualModeActivity = 60;
	public final static int DeviceActivity = 70;
	public final static int CleaningModeActivity = 80;
	public final static int EnableBluetoothRequestActivity = 90;
    public final static int FormActivity = 100;
	public final static int NotFoundActivity = 101;
    public final static int BackToMainResult = 1010;
    public final static int QuitAppResult =1020;
	public static int SELF_TEST_TIME_IN_SEC = 35;
	public final static int MoreInfoActivity = 900;

	public static boolean DEBUG_MODE = false;

    public static String AppAllowedToShare[] = {"facebook","com.android.mms","tweeter","com.google.android.talk","com.google.android.gm","com.whatsapp","sms","mail"};

	public static GlobalData create(Context context) {
		if (mInstance == null) {
            mInstance = new GlobalData();
			mInstance.mContext = context;
			// new Handler() binds to the Looper of the thread that calls create, so create must
			// run on a thread with a Looper, and toasts are shown on that thread.
			mInstance.mHandler = new Handler();
		}
		return mInstance;
	}

	public static GlobalData getInstance() {
		return mInstance;
	}

	private GlobalData() {}

	public Context getContext() {
		return mContext;
	}

	public Handler getHandler() {
		return mHandler;
	}

	public String getString(int resId) {
		return mContext.getString(resId);
	}
	
	public void showToast(final int resId) {
		getHandler().post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(mContext, resId, Toast.LENGTH_SHORT).show();
			}
		});
		
	}
}
