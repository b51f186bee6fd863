/*
 * Process-wide holder for robot parameters decoded from replies, kept mostly as display strings,
 * plus an accumulating list of error-log items and a single listener. getInstance lazily creates
 * the one instance. A reader such as InternalParamsRead fills it through setters, then calls
 * notifyRecevier so the registered listener can read the values back. The serial-valid flag also
 * gates checkIfValid.
 */
package com.garvovex.mydolphin.model.data;

import android.util.Log;

import com.garvovex.mydolphin.data.ErrorLogItem;

import java.util.ArrayList;
import java.util.List;

public class ParametersData {

    private String mCleanMode;
    private String mClimbEvery;
    private String mDolCycle;
    private String mDolType;
    private String mFilterState;
    private String mMotor;
    private String mPartCycles;
    private String mPCB;
    private String mPoolLength;
    private String mProgramCS;
    private String mRobotName;
    private String mSN;
    private String mTurnNo;

    private String mLedState;
    private int mLastErrorCode;
    private String mErrorsStr;

    /**
     * Starts true; while false, checkIfValid rejects every value and InternalParamsRead writes
     * "Error" as the serial.
     */
    private boolean mSerialValid = true;

    private OnParametersReceviedListener mListener;
    private List<ErrorLogItem> mErrors = new ArrayList<ErrorLogItem>();
    private static ParametersData mInstance;

    private ParametersData()
    {
        cleanData();
    }

    /**
     * Synchronized so concurrent first calls create only one instance; the setters themselves take
     * no lock.
     */
    public static synchronized ParametersData getInstance() {
        if (mInstance == null) {
            mInstance = new ParametersData();
        }
        return mInstance;
    }

    public String getmRobotName() {
        return mRobotName;
    }

    public void setmRobotName(String mRobotName) {
        this.mRobotName = mRobotName;
    }

    public String getSN() {
        return mSN;
    }

    public void setSN(String mSN) {
        this.mSN = mSN;
    }

    public String getLedState() {
        return mLedState;
    }

    public void setLedState(String mLedState) {
        this.mLedState = mLedState;
    }

    public String getDolType() {
        return mDolType;
    }

    public void setDolType(String mDolType) {
        this.mDolType = mDolType;
    }

    public String getPoolLength() {
        return mPoolLength;
    }

    public void setPoolLength(String mPoolLength) {
        this.mPoolLength = mPoolLength;
    }

    public String getClimbEvery() {
        return mClimbEvery;
    }

    public void setClimbEvery(String mClimbEvery) {
        this.mClimbEvery = mClimbEvery;
    }

    public String getMotor() {
        return mMotor;
    }

    public void setMotor(String mMotor) {
        this.mMotor = mMotor;
    }

    public String getPartCycles() {
        return mPartCycles;
    }

    public void setPartCycles(String mPartCycles) {
        this.mPartCycles = mPartCycles;
    }

    public String getProgramCS() {
        return mProgramCS;
    }

    public void setProgramCS(String mProgramCS) {
        this.mProgramCS = mProgramCS;
    }

    public String getDolCycle() {
        return mDolCycle;
    }

    public void setDolCycle(String dolCycle) {
        mDolCycle = dolCycle;
    }

    public String getCleanMode() {
        return mCleanMode;
    }

    public void setCleanMode(String mCleanMode) {
        this.mCleanMode = mCleanMode;
    }

    public String getPCB() {
        return mPCB;
    }

    public void setPCB(String mPCB) {
        this.mPCB = mPCB;
    }

    public String getTurnNo() {
        return mTurnNo;
    }

    public void setTurnNo(String mTurnNo) {
        this.mTurnNo = mTurnNo;
    }

    public String getFilterState() {
        return mFilterState;
    }

    public void setFilterState(String mFilterState) {
        this.mFilterState = mFilterState;
    }

    public void setSerialValid(boolean valid) {
        mSerialValid = valid;
    }

    public boolean isSerialValid() {
        return mSerialValid;
    }

    /**
     * Empties only the error-log list; the string fields, error summary and last error code are
     * untouched.
     */
    public void clear() {
        mErrors.clear();

    }

    /**
     * Resets the thirteen string parameters to empty; LED state, error summary, last error code,
     * serial flag, error list and listener are kept.
     */
    public void cleanData()
    {
        mCleanMode = "";
        mClimbEvery = "";
        mDolCycle = "";
        mDolType = "";
        mFilterState = "";
        mMotor = "";
        mPartCycles = "";
        mPCB = "";
        mPoolLength = "";
        mProgramCS = "";
        mRobotName = "";
        mSN = "";
        mTurnNo = "";
    }
    /**
     * Only one listener is kept: a new one replaces the previous, and null removes it.
     */
    public void setOnParametersReceviedListener(OnParametersReceviedListener listener)
    {
        mListener = listener;
    }

    public interface OnParametersReceviedListener
    {
        public void onParametersRecevied();
    }

    /**
     * Does nothing when no listener is set; otherwise calls it on the caller's thread.
     */
    public void notifyRecevier()
    {
        Log.d("DevTest", "...Done");
        if(mListener != null)
        {
            mListener.onParametersRecevied();
        }
    }

    /**
     * True only for ASCII letters A to Z (65 to 90) and a to z (97 to 122), and only while the
     * serial flag is set; e.g. 75 ('K') passes and 48 ('0') fails.
     */
    public boolean checkIfValid(int number)
    {
        return mSerialValid && ((number >= 65 && number <= 90) || (number >= 97 && number <= 122));
    }

    public void addErrorItem(ErrorLogItem errorLogItem)
    {
        mErrors.add(errorLogItem);
    }

    /**
     * Returns the live list, so callers see later additions and can change its contents.
     */
    public List<ErrorLogItem> getErrors()
    {
        return mErrors;
    }

    public void setErrorsString(String str)
    {
        mErrorsStr = str;
    }

    public String getErrorsString()
    {
        return mErrorsStr;
    }

    public void setLastErrorCode(int code)
    {
        mLastErrorCode = code;
    }

    public int getLastErrorcode() {
        return  mLastErrorCode;
    }

}
