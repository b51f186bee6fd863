/*
 * Holds one scanned device: its id, the model string it advertised and its signal strength, plus
 * data filled in later by validation. The constructor derives the MU serial from the model.
 * validate passes it to a new FeaturesValidation, which looks it up on Parse and writes back the
 * type, image, description, serial, part name and flags. getFeatures, save and setParseObject go
 * through that FeaturesValidation, so validate must run before any of them. Robots sort strongest
 * signal first.
 */
package com.garvovex.mydolphin.data;

import android.content.Context;

import com.parse.ParseObject;
import com.garvovex.mydolphin.R;

import java.io.Serializable;
import java.util.HashMap;

public class Robot implements Comparable<Robot>, Serializable {

	/**
	 * mType starts at 0, the same value as TYPE_HIDDEN.
	 */
	public static final int TYPE_CANT_CONNECT = -1;
	public static final int TYPE_HIDDEN = 0;
	public static final int TYPE_ROBOT = 1;
	public static final int TYPE_MU = 2;

	String mID = "";
	String mModel = "";
	String mRssi = "";
	private String mImageUrl = "";
	private String mPartName = "";
	private String mDescription = "";
	private int mRobotConnectionState = TYPE_CANT_CONNECT;
	private boolean mFilterBagEnabled;
	private boolean mLedAllowed;
	private boolean mWeeklyRepeater;
	private int mType;
	private FeaturesValidation mValidationManager;
	private String mSerial;
	private int mRssiNum;
	private String mMUSerial;

	/**
	 * rssi must be a decimal integer string such as "-60", or Integer.valueOf throws
	 * NumberFormatException.
	 */
	public Robot(String id, String model, String rssi) {
		mID = id;
		mModel = model;
		mRssi = rssi;
		mRssiNum = Integer.valueOf(rssi);

		// mMUSerial is still null here, so getMUSerial decodes the model; for models of 12 or more
		// characters, later calls return this cached value.
		mMUSerial = getMUSerial();
	}

	public String getID() {
		return mID;
	}

	public String getRssi() {
		return mRssi;
	}

	public String getModel() {
		return mModel;
	}

	public int getImageResource() {
		return R.drawable.m22_623_light;
	}

	public int getmRobotConnectionState() {
		return mRobotConnectionState;
	}

	public void setmRobotConnectionState(int mRobotConnectionState) {
		this.mRobotConnectionState = mRobotConnectionState;
	}

	/**
	 * A model under 12 characters yields the whole model or "". A null model or bad hex ends in
	 * the catch and yields "", which validate treats as hidden without any query.
	 */
	public String getMUSerial() {
		String retVal = "";
		if ((mModel != null) && (mModel.length() < 12) ) {
			// Short model names are used as the serial only for PWS units
			if (mModel.contains("_PWS")) retVal=mModel;

			return retVal;
		}else {
			if (mMUSerial != null ) return mMUSerial;
		}

		// Decode the six hex-encoded bytes of the model into the MU serial
		try {
			// Characters after the twelfth are ignored. For example, model "050B03124142" gives
			// "5", then "11", then "03" after padding, then "12" and then the characters A and B,
			// so the serial is "5110312AB".
			String firstByte = mModel.substring(0, 2);
			String secondByte = mModel.substring(2, 4);
			String thirdByte = mModel.substring(4, 6);
			String forthByte = mModel.substring(6, 8);
			String fifthByte = mModel.substring(8, 10);
			String sixthByte = mModel.substring(10, 12);

			String firstDigit = "";
			String secondDigit = String.valueOf(Integer.valueOf(secondByte, 16));
			String thirdDigit = String.valueOf(Integer.valueOf(thirdByte, 16));
			String forthDigit = forthByte + "";
			// The fourth pair is parsed as decimal, not hex, so "07" becomes "7", and a pair with
			// letters throws, which turns the whole serial into "".
			forthDigit = String.valueOf(Integer.valueOf(forthDigit));
			String fifthDigit = "";
			String sixthDigit = "";

			int firstInt = Integer.valueOf(firstByte, 16);

			if (firstInt <= 9) {
				firstDigit = String.valueOf(firstInt);
			} else {
				firstDigit = Character.toString((char) (48 + firstInt));
			}

			fifthDigit = Character.toString((char) (Integer.parseInt(fifthByte, 16)));
			sixthDigit = Character.toString((char) (Integer.parseInt(sixthByte, 16)));

			if (secondDigit.length() == 1) {
				secondDigit = "0" + secondDigit;
			}
			if (thirdDigit.length() == 1) {
				thirdDigit = "0" + thirdDigit;
			}

			retVal = firstDigit + secondDigit + thirdDigit + forthDigit + fifthDigit + sixthDigit;
		} catch (Exception e) {

		}
		return retVal;
	}

	public HashMap<String, Boolean> getFeatures() {
		return mValidationManager.getFeatures();
	}

	public void setSerial(String serial) {
		mSerial = serial;
	}

	public String getSerial() {
		return mSerial;
	}

	/**
	 * Replaces any earlier FeaturesValidation and reads connectivity once, before the query
	 * starts.
	 */
	public void validate(Context context, FeaturesValidation.RobotValidationListener listener) {
		mValidationManager = new FeaturesValidation(this);
		NetworkManager networkManager = NetworkManager.getInstance(context);
		boolean isConnected = networkManager.isNetworkConnected(context);
		mValidationManager.validate(isConnected, listener);
	}

	public String getImage() {
		return mImageUrl;
	}

	public void setImage(String imageUrl) {
		mImageUrl = imageUrl;
	}

	public void setType(int type) {
		mType = type;
	}

	public void setPartName(String partName) {
		this.mPartName = partName;
	}

	public String getPartName() {
		return mPartName;
	}

	public void save() {
		mValidationManager.saveObject();
	}

	public int getType() {
		return mType;
	}

	public void setDescription(String desc) {
		mDescription = desc;
	}

	public String getDescription() {
		return mDescription;
	}

	/**
	 * The filter bag is set on whatever the row holds. validate must have run first, because
	 * mValidationManager is assigned only there.
	 */
	public void setParseObject(ParseObject parseObject) {
		setPartName(parseObject.getString("PartName"));
		setFilterBagStatus(true);
		setWeeklyRepeaterStatus(parseObject.getBoolean("WeeklyRepeater"));
		mValidationManager.setParseObject(parseObject);
	}

	public void setModel(ParseObject parseObject) {
		if (parseObject != null) {
			setImage(parseObject.getString("Image"));
		}
	}

	public void setFilterBagStatus(boolean b) {
		mFilterBagEnabled = b;
	}

	/**
	 * Sorts by RSSI in descending order, so -40 comes before -70, and equal values compare as 0.
	 */
	@Override
	public int compareTo(Robot another) {
		if (mRssiNum > another.mRssiNum) {
			return -1;
		} else if (mRssiNum < another.mRssiNum) {
			return 1;
		} else {
			return 0;
		}
	}

	public boolean getFilterBagEnabled() {
		return mFilterBagEnabled;
	}

	public void setWeeklyRepeaterStatus(boolean b) {
		mWeeklyRepeater = b;
	}

	public boolean getWeeklyRepeaterEnabled() {
		return mWeeklyRepeater;
	}

	public void setIsLedAllowedStatus(boolean b) {
		mLedAllowed = b;
	}

	public boolean getIsLedAllowedEnabled() {
		return mLedAllowed;
	}
}
