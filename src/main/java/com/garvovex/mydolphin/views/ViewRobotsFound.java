/*
 * Shows the robots found by a scan in a list, filters each batch of robots through asynchronous
 * validation, and selects a robot either when the user taps it or automatically. setData starts a
 * validation round on a batch. Each robot's callback decides whether that robot may be
 * auto-connected and whether it joins mFinalData. When the round completes, robots that were not
 * confirmed again are dropped, the adapter is handed mFinalData, and the
 * DataValidationCompletedListener is told. selectRobot records the chosen robot in
 * FeaturesValidationManager, updates the usage counter and saved MU serial kept by Utils, and then
 * calls the Listener.
 */
package com.garvovex.mydolphin.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseObject;
import com.garvovex.mydolphin.R;
import com.garvovex.mydolphin.activities.MainActivity;
import com.garvovex.mydolphin.adapters.RobotsFoundListAdapter;
import com.garvovex.mydolphin.data.DolphinDataManager;
import com.garvovex.mydolphin.data.FeaturesValidation;
import com.garvovex.mydolphin.data.GlobalData;
import com.garvovex.mydolphin.data.NetworkManager;
import com.garvovex.mydolphin.data.Robot;
import com.garvovex.mydolphin.model.FeaturesValidationManager;
import com.garvovex.mydolphin.util.Analytics;
import com.garvovex.mydolphin.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;

public class ViewRobotsFound {
    private ListView mListView;
    private TextView mFoundRobotsTitle;

    private RobotsFoundListAdapter mRobotsFoundListAdapter;

    private Listener mListener;

    /**
     * The batch being validated; once a round completes it becomes the same list object as
     * mFinalData, so later changes to one affect the other.
     */
    private ArrayList<Robot> mData = new ArrayList<Robot>();
    /**
     * Robots that failed the listing filter, kept across rounds; getRobotMUSerial reads its first
     * entry.
     */
    private ArrayList<Robot> mUnknownData=new ArrayList<Robot>();
    /**
     * Robots accepted for display, accumulated across rounds and handed to the adapter when a
     * round completes.
     */
    private ArrayList<Robot> mFinalData = new ArrayList<Robot>();
    /**
     * Robots listed before the current round began; any that are not confirmed again in this round
     * are removed from mFinalData when it ends.
     */
    private HashMap<String,Robot> mTempData = new HashMap<String,Robot>();
    /**
     * IDs submitted in the current round, cleared when the round completes; while filled they keep
     * those robots out of mTempData if another round starts.
     */
    private HashMap<String,Robot> mValidatedRobots = new HashMap<String, Robot>();
    private View mView;
    private Context mContext;
    /**
     * Count of validation callbacks received in this round; the round completes once it reaches
     * the batch size.
     */
    private int mFinishedValidatingNum;
    /**
     * Keeps more than one no-connection dialog from being shown at a time.
     */
    private boolean mShowingPopup = false;
    /**
     * While false, the last callback of a round does not complete it; it is set only in callbacks
     * that run with no saved Parse object.
     */
    private boolean mAllowFinishValidation = true;
    /**
     * Once set, later selections skip the counter updates in the branches that check it.
     */
    private boolean isRobotCounterUpdated = false;
    protected boolean displayNotValid = false;//whether robots with type 0 may be listed
    private HashMap<String,Robot>robotMap = new HashMap<String,Robot>();
    private NetworkManager networkManager;


    public ViewRobotsFound(final Context context, View view) {
        mView = view;
        mFoundRobotsTitle = (TextView) view.findViewById(R.id.found_robots_title);
        mListView = (ListView) view.findViewById(R.id.list_view);
        mContext = context;
        networkManager = NetworkManager.getInstance(context);


        mRobotsFoundListAdapter = new RobotsFoundListAdapter(context);
        mRobotsFoundListAdapter.setMap(robotMap);
        mListView.setAdapter(mRobotsFoundListAdapter);
        // A robot whose connection state is 0 is selected only after the user confirms the
        // weak-connection warning; any other state selects it at once.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                Robot clickedRobot = (Robot) mRobotsFoundListAdapter.getItem(position);
                int state = clickedRobot.getmRobotConnectionState();
                if (state == 0) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
                    alert.setMessage(networkManager.translateString(mContext.getString(R.string.weak_connection_to_robot)));
                    alert.setPositiveButton(networkManager.translateString(mContext.getString(R.string.ok)), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            selectRobot(position,false,null);
                        }
                   });
                    alert.show();
                } else {
                    selectRobot(position,false,null);
                }
            }
        });

        // Every scroll state change (touch scroll, fling, idle) resets
        // MainActivity.parseCallCounter and broadcasts "scan_event" locally.
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                MainActivity.parseCallCounter = 0;
                Intent intent = new Intent("scan_event");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
    }

    public int getListViewSize() {
        // Counts the adapter's items, whereas getActualListSize counts through the ListView.
        return mRobotsFoundListAdapter != null ? mRobotsFoundListAdapter.getCount() : 0;
    }

    public int getActualListSize() {
        return mListView != null ? mListView.getCount() : 0;
    }

    /**
     * Returns the MU serial of the first robot that failed the listing filter, or the empty
     * default when none has.
     */
    public String getRobotMUSerial(){
        String muSerial = "";

        if (!mUnknownData.isEmpty()){
            Robot robot = mUnknownData.get(0);
            muSerial = robot.getMUSerial();
        }

        return muSerial;
    }

    /**
     * Only validation callbacks that run after this call let TYPE_HIDDEN robots into the list.
     */
    public void canDisplayNotValidatedApps(){

        //allow robots that did not pass validation to be listed
        displayNotValid = true;
    }

    public interface Listener {
        void onItemClicked(int position, Robot robot);
    }

    /**
     * Uses _robot when given, otherwise the adapter item at position. On auto-select, position is
     * the robot's index in the validated batch, so it may not match its row in the list; the
     * Listener receives it unchanged.
     */
    public void selectRobot(final int position, boolean autoSelect, Robot _robot){
        Robot robot;
        if (_robot == null){
            robot = (Robot) mRobotsFoundListAdapter.getItem(position);
        }else{
            robot = _robot;
        }

        // Auto-select gives the robot the saved Parse object and model before it is registered.
        if (autoSelect) {
            robot.setParseObject(FeaturesValidationManager.getInstance().getSavedParseObject());
            robot.setModel(FeaturesValidationManager.getInstance().getSavedModelObject());
            FeaturesValidationManager.getInstance().setRobot(robot);
        }else {
            if (robot.getType() == Robot.TYPE_ROBOT) {

                // A manual pick of a TYPE_ROBOT whose serial differs from the saved
                // CurrentMUSerial resets the usage counter in MyDolphin mode.
                if (FeaturesValidationManager.getInstance().getSavedParseObject() != null &&
                        !FeaturesValidationManager.getInstance().getSavedParseObject()
                                .getString("CurrentMUSerial")
                                .equals(robot.getMUSerial())){

                    if (DolphinDataManager.getInstance().isMyDolphine()) {
                        Utils.removeRobotUsageCounter(mContext);

                    }
                }
            }
        }

        //fetch cycle times for the selected robot's model
        NetworkManager.fetchCycleTimesFromParse(robot.getPartName());
        //fetch special cleaning mode exclude
        NetworkManager.fetchExcludeCleaningModeFromParse(robot.getPartName());

        // MU robots in MyDolphin mode branch on the usage counter: at 4 or more, pro mode comes
        // from the saved CleanModePro flag and the saved robot's serial is updated in Parse. Below
        // 4, pro mode is forced on, and the counter is either advanced for the same saved MU or
        // restarted after saving this robot's serial.
        if(robot.getType() == Robot.TYPE_MU) {
            FeaturesValidationManager.getInstance().setRobot(robot);
            if (DolphinDataManager.getInstance().isMyDolphine()) {
                if (Utils.getRobotUsageCounter(mContext) >= 4) {
                    if (FeaturesValidationManager.getInstance().getSavedParseObject() != null) {
                        DolphinDataManager.getInstance().setProMode(FeaturesValidationManager.getInstance().getSavedParseObject().getBoolean("CleanModePro"));
                    }

                    if (FeaturesValidationManager.getInstance().checkForSavedRobot()) {
                        FeaturesValidationManager.getInstance().updateSavedRobotInParse(robot.getMUSerial(), mContext);
                        if (!isRobotCounterUpdated) {
                            Utils.removeRobotUsageCounter(mContext);
                            Utils.updateRobotUsageCounter(mContext);
                        }
                    }
                } else {
                    DolphinDataManager.getInstance().setProMode(true);

                    if (Utils.getSavedMU(mContext) != null &&
                            Utils.getSavedMU(mContext).equals(robot.getMUSerial())) {
                        if (!isRobotCounterUpdated) {
                            isRobotCounterUpdated = true;
                            Utils.updateRobotUsageCounter(mContext);
                        }
                    } else {

                        Utils.saveMU(robot.getMUSerial(), mContext);
                        if (!isRobotCounterUpdated) {
                            Utils.removeRobotUsageCounter(mContext);
                            Utils.updateRobotUsageCounter(mContext);
                        }
                    }
                }
            }
        }else if(robot.getType() == Robot.TYPE_ROBOT){

            FeaturesValidationManager.getInstance().setRobot(robot);
            if(!isRobotCounterUpdated) {
                isRobotCounterUpdated = true;
                Utils.updateRobotUsageCounter(mContext);
                Utils.removeSavedMU(mContext);
            }
            robot.save();
        }else if(!DolphinDataManager.getInstance().isMyDolphine()){
            if(robot.getType() == Robot.TYPE_CANT_CONNECT){
                FeaturesValidationManager.getInstance().setRobot(robot);
            }
        }

        if(mListener != null)
            mListener.onItemClicked(position, robot);

    }



    /**
     * Because mData may be the same list as mFinalData, the adapter is given the emptied mData.
     */
    public void clear() {
        mData.clear();
        mFinalData.clear();
        mRobotsFoundListAdapter.setData(mData);
    }

    /**
     * A null list clears the current batch in place, which also empties mFinalData if a previous
     * round left them as the same list. Otherwise the caller's list is adopted by reference.
     * Without a listener, nothing is validated and the adapter is not updated.
     */
    public void setData(ArrayList<Robot> data, DataValidationCompletedListener listener) {
        if (data == null) {
            mData.clear();
        } else {
            mData = data;
        }

        if (listener != null) {
            validateRobots(mData, listener);

            updateText();
        }
    }

    //this method is used for adding new Dolphin from another activity
    public void addRobot(Robot robot){
        // Duplicates are matched by ID; an added robot skips validation and goes straight to the
        // adapter.
        for (Robot r : mData){
            if (r.getID().equals(robot.getID())){
                //already exists in the list
                return;
            }
        }

        mData.add(robot);
        mRobotsFoundListAdapter.setData(mData);
    }

    private void updateText() {
        mFoundRobotsTitle.getResources();
        mFoundRobotsTitle.setText(networkManager.translateString(mContext.getResources().getString(R.string.please_select_dolphin)));
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public Listener getListener() {
        return mListener;
    }

    /**
     * onUpdateCount fires each time a robot passes the listing filter, duplicates included, with
     * the current mFinalData size; onValidationDone fires when a round completes, with the
     * ListView's item count.
     */
    public interface DataValidationCompletedListener {
        public void onValidationDone(int listViewSize);
        public void onUpdateCount(int count);
    }


    /**
     * The parameter hides the mData field; the completion step assigns the field explicitly
     * through ViewRobotsFound.this.
     */
    private void validateRobots(ArrayList<Robot> mData, final DataValidationCompletedListener listener) {
        final ParseObject savedParseObject = FeaturesValidationManager.getInstance().getSavedParseObject();
        FeaturesValidationManager.getInstance().getSavedModelObject();
        mFinishedValidatingNum=0;
        mTempData = new HashMap<String, Robot>();
        // For example, with mFinalData {A,B} and a new batch {A,C}: mTempData starts as {A,B}, A
        // is confirmed and taken out of it, C is added, and at the end B is removed, leaving
        // {A,C}.
        for (Robot r : mFinalData) {
            if (!mValidatedRobots.containsKey(r.getID())) {
                mTempData.put(r.getID(), r);
            }
        }

        for (int i = 0; i < mData.size(); i++) {
            final Robot robot = mData.get(i);
            final int currentPos = i;
            // The ID is registered before validation starts, because callbacks may arrive after a
            // new round has begun.
            mValidatedRobots.put(robot.getID(), robot);
            //validate the robot, then add the accepted ones to the list
            robot.validate(mContext, new FeaturesValidation.RobotValidationListener() {
                @Override
                public void onValidationCompleted() {
                    boolean autoConnect = false;

                    // Auto-connect needs a saved Parse object whose CurrentMUSerial matches the
                    // robot's serial. An MU robot also needs a saved MU serial and a usage counter
                    // above 0.
                    if (savedParseObject != null) {


                        if(robot.getType() == Robot.TYPE_ROBOT) {
                            autoConnect = robot.getMUSerial().equals(savedParseObject.getString("CurrentMUSerial"));
                        }else if(robot.getType() == Robot.TYPE_MU && Utils.getSavedMU(mContext) != null && Utils.getRobotUsageCounter(mContext)>0){
                            autoConnect = robot.getMUSerial().equals(savedParseObject.getString("CurrentMUSerial"));
                        }else if(robot.getType() == Robot.TYPE_CANT_CONNECT &&
                                robot.getMUSerial().equals(savedParseObject.getString("CurrentMUSerial"))){
                            autoConnect = true;
                        }

                        if(autoConnect) {

                            boolean autoSelectAlowed = true;

                            // A robot already in mFinalData is not added to the adapter a second
                            // time, but it is still auto-selected.
                            for(Robot r : mFinalData){
                                if(r.getID().equals(robot.getID())){
                                    autoSelectAlowed = false;
                                }
                            }

                            if(autoSelectAlowed){
                                mRobotsFoundListAdapter.add(robot);
                            }

                            Analytics.autoConnectRobotEvent(getClass().getName(), robot.getMUSerial());
                            //auto-select the saved robot
                            GlobalData.getInstance().getHandler().postDelayed(new Runnable() {

                                @Override
                                public void run() {

                                    selectRobot(currentPos, true, robot);
                                }
                            }, 0);
                        }

                    } else {
                        // With no saved Parse object, a MyDolphin robot that cannot connect holds
                        // off completion of the round and shows the error dialog once. Retry
                        // dismisses it and reruns validation on the same batch and listener, which
                        // resets the callback count.
                        if(robot.getType() == Robot.TYPE_CANT_CONNECT && DolphinDataManager.getInstance().isMyDolphine()) {
                            //if there is no connection popup
                            mAllowFinishValidation = false;
                            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                            builder.setTitle("Error");
                            builder.setMessage(NetworkManager.getInstance(mContext).translateString(mContext.getResources().getString(R.string.no_connection_firt_time)));
                            builder.setCancelable(true);
                            builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    mShowingPopup = false;
                                    validateRobots(mData, listener);
                                }
                            });
                            if (!mShowingPopup) {
                                mShowingPopup = true;
                                builder.show();
                            }
                        }

                        else {
                            mAllowFinishValidation = true;
                        }
                    }

                    // The robot is listed if it is neither hidden nor unable to connect, if it is
                    // hidden and displayNotValid is set, or if it is unable to connect outside
                    // MyDolphin mode. For example, a TYPE_CANT_CONNECT robot in MyDolphin mode
                    // goes to mUnknownData.
                    if((robot.getType() != Robot.TYPE_HIDDEN && robot.getType() != Robot.TYPE_CANT_CONNECT) ||
                            (robot.getType() == Robot.TYPE_HIDDEN && displayNotValid) ||
                            (!DolphinDataManager.getInstance().isMyDolphine() && robot.getType() == Robot.TYPE_CANT_CONNECT)){

                        boolean canAdd = true;

                        //add only not existing robot IDs
                        for (Robot r : mFinalData){
                            if (r.getID().equals(robot.getID())){
                                canAdd = false;
                            }
                        }

                        //if robot is good, add it to list
                        if (canAdd){
                            // A robot already present is kept by removing it from mTempData, so
                            // the completion step does not drop it.
                            mFinalData.add(robot);
                        }else{
                            mTempData.remove(robot.getID());
                        }
                        listener.onUpdateCount(mFinalData.size());
                    }else{
                        mUnknownData.add(robot);
                    }

                    // The round finishes once each of its robots has completed.
                    mFinishedValidatingNum++;
                    // The size checked is the batch passed to this call; if completion is held off
                    // when the last callback arrives, this round does not complete.
                    if (mAllowFinishValidation && mFinishedValidatingNum >= mData.size()) {
                        // Removes the robots left unconfirmed, resets the per-round maps, and
                        // makes mFinalData the current data shown by the list.
                        for(String key : mTempData.keySet()){
                            mFinalData.remove(mTempData.get(key));
                        }

                        mTempData.clear();
                        mValidatedRobots.clear();
                        ViewRobotsFound.this.mData = mFinalData;
                        mRobotsFoundListAdapter.setData(mFinalData);
                        listener.onValidationDone(mListView.getCount());
                    }
                }
            });

        }
    }

    public void invalidateList(){
        // Tells the ListView that the adapter's current data is no longer valid.
        mRobotsFoundListAdapter.notifyDataSetInvalidated();
    }
}
