/*
 * Holds one shared, in-memory record of the connected robot and its settings: power-supply state,
 * weekly timer, delay and cycle times, clean mode, status reads, UI flags and the current Robot.
 * Setters for some values also raise a matching "received" flag, so callers can tell a value that
 * has arrived from one still at its default. setWeeklyTimerData, setDelayTime and
 * setConnectedDeviceAddress persist immediately through save(), which takes its context from
 * GlobalData. clear() resets session fields and then calls load(). copy() merges another instance
 * into this one, taking only its non-null fields and the serial of its current robot.
 */
package com.garvovex.mydolphin.data;

import com.garvovex.mydolphin.listeners.OnErrorIn128Listener;
import com.garvovex.mydolphin.listeners.OnUpdateBTConnectionStatus;
import com.garvovex.mydolphin.model.data.ConfigParamsRead;
import com.garvovex.mydolphin.model.data.GetStatusRead;
import com.garvovex.mydolphin.util.Analytics;
import com.garvovex.mydolphin.util.LogUtil;
import com.garvovex.mydolphin.util.PersistentObject;
import com.garvovex.mydolphin.views.ViewTopBar;

public class DolphinDataManager extends PersistentObject<DolphinDataManager> {
    /**
     * The single shared instance, created on the first getInstance() call and returned by every
     * later call.
     */
    private static DolphinDataManager mInstance = null;
    private static final long serialVersionUID = -5267180159393695801L;
    private boolean isInTestMode = false;
    private int mPCBHours;
    private int mPCBMinutes;
    private OnErrorIn128Listener on128ErrorListener;
    private ConfigParamsRead.PS_state mPS_state = null;
    private int mRobotUsageCounter;
	/**
	 * Mutated in place by setWeeklyTimerData through setData and clear, so a reference from
	 * getWeeklyTimerData sees later updates, but copy() swaps in another instance's object.
	 */
	private WeeklyTimerData mWeeklyTimerData = new WeeklyTimerData();
	private boolean mWeeklyTimerEnabled = false;
	private boolean mWeeklyTimerRepeatEnabled = false;
	private int mRssi = 0;
    private String mDolphinError;
	private GetStatusRead mGetStatusRead = new GetStatusRead();
	/**
	 * Boxed so that copy() can skip a null value from the other instance instead of overwriting
	 * with it.
	 */
	private Integer mDelayTime = 0;
	private Integer mCycleTime = 0;
	private boolean isProMode = false;
    private boolean waitForCallback = true;
	private boolean isTranslateDownloaded = false;
	private boolean isSendBLECommand = true;
	private OnUpdateBTConnectionStatus mBTDeviceDisconnectListener = null;
	private boolean stopServiceCommands = false;
	private boolean mRtcUpdated = false;

	private boolean mOwnerReceived = false;

	/**
	 * Raised only by setPS_state; setmPS_state writes the same field without touching this flag.
	 */
	private boolean mPSStateReceived = false;
	private boolean isBagIconHide = false;
	private boolean isErrorIconHide = false;
	private boolean mServicesDiscoveredFinished = false;
	private String mConnectedDeviceAddress = null;
	private boolean mDelayTimeReceived = false;
	/**
	 * Tracks whether a delay was set (non-zero), separately from mDelayTimeReceived, which only
	 * records that some value arrived.
	 */
	private boolean mExistsDelayTime = false;
	/**
	 * True only when real weekly timer data was given, while mWeeklyReceived is raised even when
	 * the data was null or absent.
	 */
	private boolean mExistsWeekly = false;
	private boolean mWeeklyReceived = false;
	private boolean mLedAllowed = false;
	private boolean mHasInternetConnection = true;
    private boolean mIsMyDolphine = true;
    private boolean mShouldScan = false;
    private ConfigParamsRead.Owner_of_Weekly_Timer_and_Delay mOwnerOfWeeklyTimer;
    private ConfigParamsRead.Owner_of_Weekly_Timer_and_Delay mOwner;
    private ConfigParamsRead.CleanMode mCleanMode;
    private Robot mRobot;
    private boolean mIsFilterBagFull=false;
    private ViewTopBar topBar;
    private String mProgramCS;
    private String mLedState;
    /**
     * Stored and returned by reference, so changes the caller makes to the array afterwards show
     * up here.
     */
    private boolean[] paramsStatus;
    private String mSerial;
    private int mDolType;
    private boolean check128=true;
    private boolean checkCharacteristicsServiceUpdater=true;
    private boolean isReading128FromOffLine=false;
    private boolean isUnbindService=false;

    private String mPSver;



    public boolean isStopServiceCommands() {
        return stopServiceCommands;
    }

    public void setStopServiceCommands(boolean stopServiceCommands) {
        this.stopServiceCommands = stopServiceCommands;
    }

    public boolean isWaitForCallback() {
        return waitForCallback;
    }

    public void setWaitForCallback(boolean waitForCallback) {
        this.waitForCallback = waitForCallback;
    }

    public boolean isProMode() {
        return isProMode;
    }


    public OnUpdateBTConnectionStatus getBTListener() {
        return mBTDeviceDisconnectListener;
    }

    public void setBTListener(OnUpdateBTConnectionStatus listener) {
        mBTDeviceDisconnectListener = listener;
    }

    public boolean isSendBLECommand() {
        return isSendBLECommand;
    }

    public void setSendBLECommand(boolean sendCommand) {
        this.isSendBLECommand = sendCommand;
    }

    public boolean isTranslateDownloaded() {
        return isTranslateDownloaded;
    }

    public void setTranslateDownloaded(boolean translateDownloaded) {
        this.isTranslateDownloaded = translateDownloaded;
    }

    public boolean isInTestMode() {
        return isInTestMode;
    }

    public void setInTestMode(boolean inTestMode) {
        this.isInTestMode = inTestMode;
    }

    public void setProMode(boolean setProMode) {
        this.isProMode = setProMode;
    }

    public int getPCBHours() {
        return mPCBHours;
    }

    public void setPCBHours(int mPCBHours) {
        this.mPCBHours = mPCBHours;
    }

    public int getmPCBMinutes() {
        return mPCBMinutes;
    }

    public void setmPCBMinutes(int mPCBMinutes) {
        this.mPCBMinutes = mPCBMinutes;
    }


    public OnErrorIn128Listener getOn128ErrorListener() {
        return on128ErrorListener;
    }

    public int getRobotUsageCounter() {
        return mRobotUsageCounter;
    }

    public void setRobotUsageCounter(int mRobotUsageCounter) {
        this.mRobotUsageCounter = mRobotUsageCounter;
    }

    public void setOn128ErrorListener(OnErrorIn128Listener on128ErrorListener) {
        this.on128ErrorListener = on128ErrorListener;
    }

    public boolean isCheckCharacteristicsServiceUpdater() {
        return checkCharacteristicsServiceUpdater;
    }

    public void setCheckCharacteristicsServiceUpdater(boolean checkCharacteristicsServiceUpdater) {
        this.checkCharacteristicsServiceUpdater = checkCharacteristicsServiceUpdater;
    }

    /**
     * Needs setTopBar to have been called first, because getTopBar() is dereferenced without a
     * null check.
     */
    public void setTopBarFilterShown(boolean isShown){
        getTopBar().hidePSIcon(isShown);
    }
    public ViewTopBar getTopBar() {
        return topBar;
    }

    public void setTopBar(ViewTopBar topBar) {
        this.topBar = topBar;
    }

    public boolean isUnbindService() {
        return isUnbindService;
    }

    public void setIsUnbindService(boolean isUnbindService) {
        this.isUnbindService = isUnbindService;
    }

    public boolean isReading128FromOffLine() {
        return isReading128FromOffLine;
    }

    public void setReading128FromOffLine(boolean isReading128FromOffLine) {
        this.isReading128FromOffLine = isReading128FromOffLine;
    }

    public boolean isCheck128() {
        return check128;
    }

    public void setCheck128(boolean check128) {
        this.check128 = check128;
        // Logs only when the flag is turned on; turning it off is silent.
        if(isCheck128()){
            LogUtil.e("get 128 ready");
        }
    }

    public boolean[] getParamsStatus() {
        return paramsStatus;
    }

    public void setParamsStatus(boolean[] paramsStatus) {
        this.paramsStatus = paramsStatus;
    }

    public String getmPSver() {
        return mPSver;
    }

    public void setmPSver(String mPSver) {
        this.mPSver = mPSver;
    }

    /**
     * Reads the same field as getPS_state.
     */
    public ConfigParamsRead.PS_state getmPS_state() {
        return mPS_state;
    }

    public void setmPS_state(ConfigParamsRead.PS_state mPS_state) {
        this.mPS_state = mPS_state;
    }

    public int getmDolType() {
        return mDolType;
    }

    public void setmDolType(int mDolType) {
        // Zero is ignored, so for example setmDolType(0) after setmDolType(3) leaves the type at
        // 3.
        if(mDolType!=0)
            this.mDolType = mDolType;
    }

    public boolean isShouldScan() {
        return mShouldScan;
    }

    public void setShouldScan(boolean mShouldScan) {
        this.mShouldScan = mShouldScan;
    }

    /**
     * One-way switch: no method in this class sets mIsMyDolphine back to true.
     */
    public void setIsDolphineTech() {
        mIsMyDolphine = false;
    }

    public boolean isMyDolphine() {
        return mIsMyDolphine;
    }

    /**
     * The Boolean is unboxed into a primitive field, so passing null throws a
     * NullPointerException.
     */
    public void setHasInternetConnection(Boolean hasConnection) {
        mHasInternetConnection = hasConnection;
    }

    public String getLedState() {
        return mLedState;
    }

    public void setLedState(String mLedState) {
        this.mLedState = mLedState;
    }

    public String getProgramCS() {
        return mProgramCS;
    }

    public void setProgramCS(String mProgramCS) {
        this.mProgramCS = mProgramCS;
    }

    public boolean hasInternetConnnection() {
        return mHasInternetConnection;
    }

    public static DolphinDataManager getInstance() {
		// Lazy creation on first access; the private constructor prevents any other instance from
		// being made.
		if (mInstance == null) {
			mInstance = new DolphinDataManager();
		}
		return mInstance;
	}

	private DolphinDataManager() {

	}

    public ConfigParamsRead.PS_state getPS_state() {
        return mPS_state;
    }

    /**
     * Sets the value and marks it received, which isPS_StateRecieved reports.
     */
    public void setPS_state(ConfigParamsRead.PS_state ps_state) {
        mPS_state = ps_state;
		mPSStateReceived = true;
    }

	public boolean isErrorIconHide() {
		return isErrorIconHide;
	}

	public void setErrorIconHide(boolean errorIconHide) {
		isErrorIconHide = errorIconHide;
	}

	public boolean isBagIconHide() {
		return isBagIconHide;
	}

	public void setIsBagIconHide(boolean isBagIconHide) {
		this.isBagIconHide = isBagIconHide;
	}

	public WeeklyTimerData getWeeklyTimerData() {
		return mWeeklyTimerData;
	}

	public boolean isWeeklyExists() {
		return mExistsWeekly;
	}

	public boolean isWeeklyReceived() {
		return mWeeklyReceived;
	}

	public boolean isLedAllowed() {
		return mLedAllowed;
	}
	public String getSerial(){
		return mSerial;
	}

	/**
	 * The parameter is the existence flag, not the received flag; the received flag is always set
	 * to true here.
	 */
	public void setWeeklyReceived(boolean exitsWeekly) {
		mExistsWeekly = exitsWeekly;
		mWeeklyReceived = true;
	}

	public void setLedAllowed(boolean isAllowed) {
		mLedAllowed = isAllowed;
	}

	public void setWeeklyTimerData(WeeklyTimerData weeklyTimerData) {
		// Passes null for the repeat flag, so the stored repeat setting stays unchanged.
		setWeeklyTimerData(weeklyTimerData, null);
	}

	public void setWeeklyTimerData(WeeklyTimerData weeklyTimerData, Boolean isWeeklyRepeatEnabled) {
		// Null means no timer: the stored data is emptied and marked absent, but still counted as
		// received.
		if (weeklyTimerData == null) {
			mWeeklyTimerData.clear();
			mExistsWeekly = false;
			mWeeklyReceived = true;
		} else {
			mWeeklyTimerData.setData(weeklyTimerData);
			mExistsWeekly = true;
			mWeeklyReceived = true;
		}

		if ( isWeeklyRepeatEnabled != null ) {
			setWeeklyTimerRepeatEnabled(isWeeklyRepeatEnabled);
		}

		// Persists after every call, whether data was given or cleared.
		save();
	}

	/**
	 * Resets the per-connection fields, including the services-discovered flag, and then reads
	 * persisted state back through load().
	 */
	public void clear() {
		mPS_state = null;
		mServicesDiscoveredFinished = false;
		mWeeklyTimerData.clear();
		mCleanMode = null;
		load();
	}

	public int getRssi() {
		return mRssi;
	}

	public void setRssi(int rssi) {
		mRssi = rssi;
	}

	public void setCleanMode(ConfigParamsRead.CleanMode cleanMode) {
		mCleanMode = cleanMode;
	}

	public ConfigParamsRead.CleanMode getCleanMode() {
		return mCleanMode;
	}

	public GetStatusRead getGetStatusRead() {
		return mGetStatusRead;
	}

	public void setGetStatusRead(GetStatusRead getStatusRead) {
		if (getStatusRead != null){
			mGetStatusRead = getStatusRead;
		}
	}

	/**
	 * Merges selectively: a null field in the other instance keeps this one's value, and the
	 * weekly timer object is adopted by reference, not copied.
	 */
	@Override
	public void copy(DolphinDataManager object) {
		if (object != null) {
			if (object.mWeeklyTimerData != null) {
				mWeeklyTimerData = object.mWeeklyTimerData;
			}

			if (object.mDelayTime != null) {
				mDelayTime = object.mDelayTime;
			}

			if (object.mConnectedDeviceAddress != null) {
				mConnectedDeviceAddress = object.mConnectedDeviceAddress;
			}
			if(object!=null) {
                // Takes the serial from the other instance's current robot, which setCurrentRobot
                // later uses as a fallback.
                if (object.getCurrentRobot() != null && object.getCurrentRobot().getSerial() != null) {
                    mSerial = object.getCurrentRobot().getSerial();
                }
            }
		}
	}

	/**
	 * Depends on GlobalData already holding a context when this is called.
	 */
	public void save() {
		save(GlobalData.getInstance().getContext());
	}

	public void load() {
		load(GlobalData.getInstance().getContext());
	}

	public boolean isWeeklyTimerEnabled() {
		return mWeeklyTimerEnabled;
	}

	public void setWeeklyTimerEnabled(boolean weeklyTimerDataEnabled) {
		// Enabling or disabling the timer also counts as having received weekly timer information.
		mWeeklyTimerEnabled = weeklyTimerDataEnabled;
		mWeeklyReceived = true;
	}

	public boolean isWeeklyTimerRepeatEnabled() {
		return mWeeklyTimerRepeatEnabled;
	}

	public void setWeeklyTimerRepeatEnabled(boolean weeklyTimerRepeatEnabled) {
		mWeeklyTimerRepeatEnabled = weeklyTimerRepeatEnabled;
	}

        public String getDolphinError() {
            return mDolphinError;
        }

        public void setDolphinError(String error) {
           mDolphinError = error;
        }

	public int getDelayTime() {
		return mDelayTime;
	}

	public boolean isDelayTimeReceived() {
		return mDelayTimeReceived;
	}

	public boolean isDelayTimeExits() {
		return mExistsDelayTime;
	}

	public void setDelayTime(int mDelayTime) {
		// Reports the new delay to analytics as a string before storing it.
		Analytics.setDelayModeEvent(this.getClass().getName(), mDelayTime + "");
		this.mDelayTime = mDelayTime;
		this.mDelayTimeReceived = true;

		// Zero means no delay, e.g. setDelayTime(0) leaves received true and exists false, and
		// setDelayTime(2) makes exists true.
		if (mDelayTime == 0 ) {
			mExistsDelayTime = false;
		} else {
			mExistsDelayTime = true;
		}

		save();
	}

	public Integer getCycleTime() {
		return mCycleTime;
	}

	public void setCycleTime(Integer cycleTime) {
		// Zero is ignored and the previous cycle time is kept; a null argument throws a
		// NullPointerException on unboxing.
		if (cycleTime != 0) {
			this.mCycleTime = cycleTime;
		}
	}

	public boolean isRtcUpdated() {
		return mRtcUpdated;
	}

	public void setRtcUpdated(boolean rtcUpdated) {
		mRtcUpdated = rtcUpdated;
	}

	public void setServicesDiscoveredFinished(boolean b) {
		mServicesDiscoveredFinished = b;
	}

	public boolean isServicesDiscoveredFinished() {
		return mServicesDiscoveredFinished;
	}

	public String getConnectedDeviceAddress() {
		return mConnectedDeviceAddress;
	}

	/**
	 * Saved at once, so the address survives a restart and copy() can restore it.
	 */
	public void setConnectedDeviceAddress(String connectedDeviceAddress) {
		mConnectedDeviceAddress = connectedDeviceAddress;
		save();
	}

	public void setOwnerOfWeeklyTimer(ConfigParamsRead.Owner_of_Weekly_Timer_and_Delay owner) {
		mOwnerOfWeeklyTimer = owner;
		mOwnerReceived = true;
	}

	public ConfigParamsRead.Owner_of_Weekly_Timer_and_Delay getOwnerOfWeeklyTimer() {
		return mOwnerOfWeeklyTimer;
	}

	public boolean isOwnerRecieved() {
		return mOwnerReceived;
	}

	public boolean isPS_StateRecieved() {
		return mPSStateReceived;
	}

    public void setCurrentRobot(Robot robot) {
        // The robot must be non-null, because it is dereferenced for logging before it is stored.
        LogUtil.d("current robot = " + robot.getMUSerial());
        this.mRobot = robot;
        // A robot without a serial gets the one remembered through copy(), if there is one.
        if(mRobot.getSerial()==null){
            mRobot.setSerial(mSerial);
        }
    }

    public Robot getCurrentRobot() {
        return this.mRobot;
    }

    public boolean getFilterBagStatus() {
        return this.mIsFilterBagFull;
    }

    public void setFilterBagStatus(int status) {
        // Any non-zero status counts as full, e.g. 2 gives true and 0 gives false.
        if(status==0)
            this.mIsFilterBagFull=false;
        else
            this.mIsFilterBagFull=true;
    }

    /**
     * Kept separately from mOwnerOfWeeklyTimer and, unlike setOwnerOfWeeklyTimer, raises no
     * received flag.
     */
    public void setOwner(ConfigParamsRead.Owner_of_Weekly_Timer_and_Delay owner) {
        mOwner=owner;
    }

    public ConfigParamsRead.Owner_of_Weekly_Timer_and_Delay getOwner() {
        return mOwner;
    }
};
