/*
 * Classifies a scanned robot by its serial against the Parse backend and writes what it finds onto
 * the Robot. validate first looks for a Dolphins1 row whose CurrentMUSerial equals the serial.
 * With no match it tries MotorUnits by MUSerial, and each outcome calls the listener once. A
 * Dolphins1 match that has a model image and the garvovex brand also copies the image,
 * description, serial, part name and flags onto the robot. The matched row stays in mParseObject,
 * which later feeds getFeatures and saveObject, so those need a completed match first.
 */
package com.garvovex.mydolphin.data;

import android.util.Log;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.garvovex.mydolphin.util.Analytics;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

/**
 * The class is Serializable, but both ParseObject fields are transient, so after deserialization
 * mParseObject and modelData are null and getFeatures returns an empty map.
 */
public class FeaturesValidation implements Serializable {
	
	/**
	 * Called once for each validate call; on the query paths the robot's type has already been set
	 * by then.
	 */
	public interface RobotValidationListener {
		void onValidationCompleted();
	}

	private String mImageUrl;
	private transient ParseObject mParseObject;
	private transient ParseObject modelData;
	private int mType = Robot.TYPE_HIDDEN;
	private Robot mRobot;
	private boolean mConnectionIssue = false;
    static int counter = 0;
    static int responseCounter=0;
	
	public FeaturesValidation(Robot robot) {
		mRobot = robot;
	}
	
	/**
	 * hasInternetConnection is a snapshot taken by the caller. When it is false, a MotorUnits
	 * match, or a Dolphins1 match whose model has an image, leaves the robot's type unchanged
	 * instead of setting it by brand.
	 */
	public void validate(final boolean hasInternetConnection, final RobotValidationListener listner) {
		final String UUID = mRobot.getMUSerial();
        // Serials that are empty or too short cannot be looked up
        if (UUID.equals("") ||  UUID.length() < 6) {
            mType = Robot.TYPE_HIDDEN;
            listner.onValidationCompleted();
        } else {
            // Run the parse query
            Log.d("Validation", "Checking if robot with: " + UUID);
            // include fetches the object behind the ModelId pointer in the same response, so
            // getParseObject("ModelId") below has its fields.
            ParseQuery<ParseObject> query = ParseQuery.getQuery("Dolphins1");
            counter++;
            query.whereEqualTo("CurrentMUSerial", UUID);
            query.include("ModelId");
            // Parse runs the query off the calling thread and calls done later, so validate
            // returns before any result arrives.
            query.findInBackground(new FindCallback<ParseObject>() {
                public void done(List<ParseObject> objects, ParseException err) {
                    // Any query error marks the robot TYPE_CANT_CONNECT, and the MotorUnits lookup
                    // is not tried.
                    if (err != null) {
                        // TODO: handle issue and display appropriate message
                        mRobot.setType(Robot.TYPE_CANT_CONNECT);
                        listner.onValidationCompleted();
                    } else {
						//match found -> robot
						if (objects.size() > 0) {
							Log.d("Validation", "Match found - robot: " + UUID);

							// Only the first row is used when several rows share the serial.
							mParseObject = objects.get(0);
							modelData = ParseObject.create("Dolphins1");
                            try {
                                // fetchIfNeeded blocks inside the callback. A failure is only
                                // printed, and the object is then used as the query returned it.
                                mParseObject.fetchIfNeeded();
                            } catch ( ParseException e) {
                                e.printStackTrace();
                            }
							modelData = mParseObject.getParseObject("ModelId");
							// A robot row with no model, or whose model has no Image, is marked
							// hidden even when online.
							if (modelData == null || !modelData.has("Image")) {
								mRobot.setType(Robot.TYPE_HIDDEN);
							} else {
								if (hasInternetConnection) {
									// The brand comparison ignores case, so "GARVOVEX" also
									// matches. A null brand gives false, and the robot is marked
									// hidden.
									if ("garvovex".equalsIgnoreCase(mParseObject.getString("brand"))) {
										mRobot.setType(Robot.TYPE_ROBOT);
											getDolphoinInfoAsync(modelData);
									} else {
										//TODO: manage hidden robots
										mRobot.setType(Robot.TYPE_HIDDEN);
									}
								}
								
							}
							listner.onValidationCompleted();
						} else {
							Log.d("Validation", "Checking if MU with: " + UUID);
							// Fallback lookup, since the serial may belong to a motor unit that
							// has no robot row.
							ParseQuery<ParseObject> query = ParseQuery.getQuery("MotorUnits");
							query.whereEqualTo("MUSerial", UUID);
							query.findInBackground(new FindCallback<ParseObject>() {
								public void done(List<ParseObject> objects, ParseException err) {
									if (err != null) {
										// TODO: handle issue and display appropriate message
                                        mRobot.setType(Robot.TYPE_CANT_CONNECT);
										Analytics.foundAndNotExistsRobotEvent(getClass().getName(), mRobot.getMUSerial());
										listner.onValidationCompleted();
									} else {
										//match found -> MU
										if (objects.size() > 0) {
											Log.d("Validation", "Match found - MU: " + UUID);
											mParseObject = objects.get(0);
                                            try {
                                                mParseObject.fetchIfNeeded();
                                            } catch (ParseException e) {
                                                e.printStackTrace();
                                                mConnectionIssue = true;
                                            }
											if (hasInternetConnection) {
												if ("garvovex".equalsIgnoreCase(
														mParseObject.getString("brand"))) {
													mRobot.setType(Robot.TYPE_MU);
												} else {
												//TODO: manage hidden robots
													mRobot.setType(Robot.TYPE_HIDDEN);
												}		
											}
												listner.onValidationCompleted();
										} else {
											Log.d("Validation", "No match found - Hidden: " + UUID);
											//TODO: manage hidden robots
											Log.d("Validation", "No match found - Hidden: " + UUID);
											Analytics.foundAndNotExistsRobotEvent(getClass().getName(), mRobot.getMUSerial());
											mRobot.setType(Robot.TYPE_HIDDEN);
											listner.onValidationCompleted();
										}
									}
								}
							});
						}
                    }
                }
            });
        }
	}
	
	/**
	 * Copies fields synchronously from the already fetched model row and robot row onto mRobot, so
	 * mParseObject must be the matching Dolphins1 row. Missing boolean columns come back false
	 * from getBoolean.
	 */
	private void getDolphoinInfoAsync(ParseObject modelData) {
        if (modelData != null) {
            mImageUrl = modelData.getString("Image");
			String desc = modelData.getString("ModelDescription");
            mRobot.setImage(mImageUrl);
			mRobot.setDescription(desc);
            mRobot.setSerial(mParseObject.getString("RobotSerial"));
            mRobot.setPartName(mParseObject.getString("PartName"));
            mRobot.setWeeklyRepeaterStatus(mParseObject.getBoolean("WeeklyRepeater"));
            mRobot.setFilterBagStatus(mParseObject.getBoolean("FilterBag"));
            mRobot.setIsLedAllowedStatus(mParseObject.getBoolean("LedAllowed"));
        }
    }
	
	/**
	 * Maps Parse column names to the keys screens read; for example, CycleSelector becomes
	 * "cycle". Returns an empty map, not null, before any match.
	 */
	public HashMap<String, Boolean> getFeatures() {
		HashMap<String,Boolean> retVal = new HashMap<String, Boolean>();
		if (mParseObject != null) {
			retVal.put("ledAllowed", mParseObject.getBoolean("LedAllowed"));
			retVal.put("cleanModePro", mParseObject.getBoolean("CleanModePro"));
			retVal.put("cleanMode", mParseObject.getBoolean("CleanMode"));
			retVal.put("weeklyTimer", mParseObject.getBoolean("WeeklyTimer"));
			retVal.put("delayMode", mParseObject.getBoolean("DelayMode"));
			retVal.put("cycle", mParseObject.getBoolean("CycleSelector"));
		}
		return retVal;
	}
	
	/**
	 * The previous saved robot is unpinned first so that the pin below is not undone. The model
	 * row is pinned only for TYPE_ROBOT, because a motor-unit match never sets it. mParseObject
	 * must be set, or pin throws a NullPointerException, which is not caught.
	 */
	public void saveObject() {
		removeSavedRobot();
		try {
			mParseObject.pin();
			if (mRobot.getType() == Robot.TYPE_ROBOT){
				modelData.pin();
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Unpins only the first Dolphins1 object and the first Models1 object in the local datastore.
	 * getFirst throws when nothing is pinned; that is caught and printed, so the second lookup
	 * still runs.
	 */
	public void removeSavedRobot() {
		ParseQuery<ParseObject> query = ParseQuery.getQuery("Dolphins1");
		query.fromLocalDatastore();
		try {
			ParseObject obj = query.getFirst();
			obj.unpin();
			
		} catch (ParseException e) {
			e.printStackTrace();
		}
		query = ParseQuery.getQuery("Models1");
		query.fromLocalDatastore();
		try {
			ParseObject obj = query.getFirst();
			obj.unpin();
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Lets Robot.setParseObject swap in a row loaded elsewhere, which getFeatures and saveObject
	 * then use.
	 */
	public void setParseObject(ParseObject parseObject) {
		mParseObject = parseObject;
	}
}
