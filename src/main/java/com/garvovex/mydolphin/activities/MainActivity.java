/*
 * Drives the robot search screen: it scans for Bluetooth LE devices, lists those that pass a name
 * filter as robots, and opens DeviceActivity once a chosen device connects over GATT. onCreate may
 * show a registration form first. initActivity then builds the views and Bluetooth state and,
 * after a short delay, onScanViewReady registers mReceiver and either asks to enable Bluetooth or
 * binds BluetoothLeService, whose connection starts the first scan. Scan results arrive on
 * mLeScanCallback, collect in mDeviceInfoList and are rebuilt into mViewRobotsFound; a tap runs
 * onDeviceClick and onConnect. GATT and adapter events return through mReceiver, which updates
 * mConnIndex, the busy dialog and the status line. Two timers on a shared handler, a 30-second
 * no-robot timeout and a 6-second busy retry, are guarded by static flags so that each has at most
 * one pending post.
 */
package com.garvovex.mydolphin.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.airbnb.lottie.LottieAnimationView;
import com.garvovex.mydolphin.R;
import com.garvovex.mydolphin.data.Callback;
import com.garvovex.mydolphin.data.DolphinDataManager;
import com.garvovex.mydolphin.data.GlobalData;
import com.garvovex.mydolphin.data.NetworkManager;
import com.garvovex.mydolphin.data.Robot;
import com.garvovex.mydolphin.model.BleDeviceInfo;
import com.garvovex.mydolphin.model.BluetoothLeService;
import com.garvovex.mydolphin.model.FeaturesValidationManager;
import com.garvovex.mydolphin.model.RegistrationManager;
import com.garvovex.mydolphin.util.Analytics;
import com.garvovex.mydolphin.util.Constants;
import com.garvovex.mydolphin.util.CustomToast;
import com.garvovex.mydolphin.util.LogUtil;
import com.garvovex.mydolphin.views.DialogFactory;
import com.garvovex.mydolphin.views.ViewRobotsFound;

import java.util.ArrayList;

/**
 * The Main Robot Search Activity, used to search and connect with robot.
 */
@SuppressLint("InlinedApi")
public class MainActivity extends AppActivity {

    /*Views*/
    private LottieAnimationView searchIndicatorAnimation;
    /**
     * Child 0 is the searching page with the animation; child 1 is the robot list page handed to
     * ViewRobotsFound.
     */
    private ViewFlipper mViewFlipper;
    
    /**
     * Set once onScanViewReady has registered mReceiver and started Bluetooth, so later calls skip
     * that setup.
     */
    private boolean mInitialised = false;
    /**
     * Cleared when the platform lacks the BLE feature or has no adapter; startScan then only shows
     * an error.
     */
    private boolean mBleSupported = true;
    /**
     * Mirrors the return value of startLeScan and is cleared whenever scanning stops.
     */
    private boolean mScanning = false;
    /**
     * Number of robots in the list, taken from the filtered robot list or from the list view size;
     * onConnect does nothing while it is 0.
     */
    private int mNumDevs = 0;
    /**
     * Index in mDeviceInfoList of the connected device, or NO_DEVICE (-1) when none is connected;
     * set on a successful GATT connect and reset by setError and by the disconnect paths.
     */
    private int mConnIndex = NO_DEVICE;

    /** Bluetooth */
    private BluetoothAdapter mBtAdapter = null;
    /**
     * Device chosen by the last tap, read later by the GATT broadcast handlers.
     */
    private BluetoothDevice mBluetoothDevice = null;
    /**
     * Set in onServiceConnected and cleared on service loss or in onDestroy.
     */
    private BluetoothLeService mBluetoothLeService = null;
    /**
     * Device names accepted by checkDeviceFilter, read from a string-array resource.
     */
    private String[] mDeviceFilter = null;
    /**
     * Every accepted LE device seen since the last startScan, in discovery order, with one entry
     * per address.
     */
    private ArrayList<BleDeviceInfo> mDeviceInfoList;
    /**
     * Replaced by resetDialogMessage and by addDevice, so the 30-second timeout shows whichever
     * dialog was assigned last.
     */
    private Dialog mNoDeviceFoundDialog;

    private IntentFilter mFilter;

    private static final int NO_DEVICE = -1;

    /**
     * Static, so the manager assigned last is shared by every instance of this class.
     */
    private static BluetoothManager mBluetoothManager;

    private TextView mStatus;
    /**
     * True while DeviceActivity, launched from this screen, has not returned; it guards
     * finishActivity.
     */
    private boolean mDeviceActivityStarted = false;

    /**
     * Handler obtained through GlobalData rather than created here; onDestroy removes this
     * screen's runnables from it.
     */
    private Handler mHandler = GlobalData.getInstance().getHandler();

    private RegistrationManager mRegistrationManager;
    /**
     * Launch flag read from the intent extra; when it is true, showRegistration returns false and
     * no registration form is offered.
     */
    private boolean initActivity = false;
    private boolean hasConnectivity = true;
    private ProgressDialog mConnectingProgressDialog;
    private Intent deviceIntent;

    public ViewRobotsFound mViewRobotsFound;
    /**
     * Static flags that stop the no-robot and busy runnables from being posted twice.
     */
    private static boolean isThreadTimeoutActive = false;
    private static boolean isThreadBusyTimeoutActive = false;
    private boolean isUnidentifiedDeviceFound = false;
    /**
     * Counts busy-timeout firings; mDeviceBusyRunnable stops retrying once the count reaches 4.
     */
    private static int mNumberOfRetriesAttampt = 0;
    private NetworkManager networkManager;
    /**
     * Incremented for each newly added device and read by checkCounter.
     */
    public static int parseCallCounter=0;

    /**
     * Registers scanReceiver before anything else, so the unconditional unregister in onDestroy
     * always has a matching registration. The launch extra decides whether registration may be
     * offered. When it may, and no user is known and the "registered" preference is unset,
     * initActivity waits until the registration form closes, whether it was skipped or not. Every
     * other path calls initActivity at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        //register to receiver
        LocalBroadcastManager.getInstance(this).registerReceiver(scanReceiver, new IntentFilter("scan_event"));

        //just in case disconnect all BTLE
        if (mBluetoothLeService != null && mBluetoothDevice != null) {
            mBluetoothLeService.disconnect(mBluetoothDevice.getAddress());
        }
        // Connectivity is sampled here and again before each scan decision; hasConnectivity only
        // caches the latest answer.
        networkManager = NetworkManager.getInstance(this);
        mViewFlipper = (ViewFlipper) findViewById(R.id.view_flipper);
        hasConnectivity = networkManager.isNetworkConnected(this);

        Bundle b = getIntent().getExtras();
        if (b != null) {
            if (b.containsKey(Constants.INIT_ACTIVITY_BOOLEAN)) {
                initActivity = b.getBoolean(Constants.INIT_ACTIVITY_BOOLEAN, false);
            }
        }

        if (showRegistration()) {
            mRegistrationManager = RegistrationManager.getInstance();
            //if there is no registered user
            if (!networkManager.hasUser() && !DolphinApp.getSharedPreferences().getBoolean("registered", false)) {
                mRegistrationManager.launchRegistrationForm(this, new RegistrationManager.OnRegistrationScreenClosedListener() {
                    @Override
                    public void onRegistrationScreenClosed(boolean skiped) {
                        initActivity();
                    }
                });
            } else {
                initActivity();
            }
        } else {
            initActivity();
        }
    }

    /**
     * Reached from onScanViewReady only while offline with isMyDolphine true. In that case it
     * scans at once if the user chose to skip; otherwise it asks through the no-internet dialog,
     * where a true result opens the Wi-Fi picker without scanning and false restarts the timeout
     * and scans. When isMyDolphine is false it scans whatever the connectivity, and when online
     * with isMyDolphine true it does nothing.
     */
    private void checkInternetConnection() {
        hasConnectivity = networkManager.isNetworkConnected(this);

        if (!hasConnectivity && DolphinDataManager.getInstance().isMyDolphine()) {
            if (DolphinApp.getSharedPreferences().getBoolean("skipped", false)) //user chosen to skip
            {
                // stopScanTimeoutDialog clears the static flag, so the scanLeDevice call inside
                // startScan can post a fresh 30-second timeout.
                stopScanTimeoutDialog();
                startScan();
            } else {
                stopScanTimeoutDialog();
                DialogFactory.getInstance().noInterentDolphinAlertDialog(this, new Callback() {
                    @Override
                    public void onComplete(Object cancel, Error error) {

                        if ((Boolean) cancel == true) {
                            MainActivity.this.startActivity(new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK));
                        } else {
                            startScanTimeoutDialog();
                            startScan();
                        }
                    }
                }).show();
            }
        }
        // connect even without internet
        else if (!DolphinDataManager.getInstance().isMyDolphine()) {
            stopScanTimeoutDialog();
            startScan();
        }
    }

    /**
     * Same decision as checkInternetConnection, but used for rescans. Online, or offline with the
     * skip preference set, it posts the timeout and scans. Offline without that preference it asks
     * only for MyDolphin and otherwise scans directly.
     */
    private void checkInternetConnectionBeforeScan() {
        hasConnectivity = networkManager.isNetworkConnected(this);
        if (!hasConnectivity) { // no internet connection
            if (DolphinApp.getSharedPreferences().getBoolean("skipped", false)) //user chosen to skip
            {
                // Posting the timeout first turns the startScanTimeoutDialog call inside
                // scanLeDevice into a no-op, so the 30 seconds count from here.
                startScanTimeoutDialog();
                startScan();
            } else {
                // The pending timeout is removed so it cannot fire while the no-internet dialog
                // waits for an answer.
                stopScanTimeoutDialog();
                if (DolphinDataManager.getInstance().isMyDolphine()) {
                    DialogFactory.getInstance().noInterentDolphinAlertDialog(this, new Callback() {
                        @Override
                        public void onComplete(Object cancel, Error error) {
                            if ((Boolean) cancel == true) {
                                MainActivity.this.startActivity(new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK));
                            } else {
                                startScan();
                            }
                        }
                    }).show();
                } else {
                    startScan();
                }
            }
        } else {
            startScanTimeoutDialog();
            startScan();
        }
    }

    /**
     * Inverse of the initActivity launch flag; onCreate and onDestroy both branch on it.
     */
    public boolean showRegistration() {
        return !initActivity;
    }

    /**
     * Must finish before onScanViewReady, because it creates mBtAdapter, mDeviceInfoList,
     * mDeviceFilter, mFilter and the no-robot dialog, which the scan and timer code use without
     * null checks.
     */
    private void initActivity() {
        initView();

        /* Ensure device supports Bluetooth LE */
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            // A missing BLE feature only sets mBleSupported to false; setup continues so the
            // screen still loads.
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_LONG).show();
            mBleSupported = false;
        }
        /* Retrieve Bluetooth adapter */
        mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // mBluetoothManager is kept so onConnect can query the GATT connection state.
        mBtAdapter = mBluetoothManager.getAdapter();
        if (mBtAdapter == null) {
            Toast.makeText(this, R.string.bt_not_supported, Toast.LENGTH_LONG).show();
            mBleSupported = false;
        }

        /* Initialize variables */
        mDeviceInfoList = new ArrayList<BleDeviceInfo>();
        // An empty array here makes checkDeviceFilter accept every device.
        mDeviceFilter = getResources().getStringArray(R.array.device_filter);

        /* Initialize Broadcast Filter */
        mFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // mReceiver acts on these two custom GATT actions. The three ACL actions reach its final
        // branch, and ACL_DISCONNECTED also runs the disconnect block at its top.
        mFilter.addAction("com.cymeria.mydolphin.ACTION_GATT_CONNECTED");
        mFilter.addAction("com.cymeria.mydolphin.ACTION_GATT_DISCONNECTED");
        mFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        mFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        mFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);

        // Creates the no-robot dialog before any scan, because stopScanTimeoutDialog dismisses it
        // without checking for null.
        resetDialogMessage();

        // Give the view 100ms to render before the scan starts
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                onScanViewReady();
            }
        }, 100);

    }

    /**
     * Rebuilds mNoDeviceFoundDialog with the translated "plugged" message. startScan calls this
     * each time, so a "not in DB" dialog set by addDevice is replaced. The callback always
     * dismisses the dialog; a true result restarts the timeout and the scan, and false opens a
     * support email.
     */
    public void resetDialogMessage() {
        mNoDeviceFoundDialog = DialogFactory.getInstance().createContactusDialog(this, networkManager.translateString(getString(R.string.plugged_error)),
                new Callback() {
                    @Override
                    public void onComplete(Object cancel, Error error) {
                        mNoDeviceFoundDialog.dismiss();
                        if ((Boolean) cancel == true) {
                            startScanTimeoutDialog();
                            startScan();
                        } else {
                            // The mailto body holds the phone maker, model and release, plus the
                            // name of the Build.VERSION_CODES field found at index SDK_INT by
                            // reflection; subject and body are URI-encoded.
                            String mailto = "mailto:" + getString(R.string.suppurt_mail) + " ?cc= &subject=" + Uri.encode(getString(R.string.suppurt_subject_db)) + " &body=" + Uri.encode("Please I can't find my robot.\u05bf\nAndroid: " + Build.MANUFACTURER + "\n" +
                                    Build.MODEL + " " + Build.VERSION.RELEASE + " " + Build.VERSION_CODES.class.getFields()[android.os.Build.VERSION.SDK_INT].getName() + "\n\n");
                            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                            emailIntent.setData(Uri.parse(mailto));

                            // When no app can take ACTION_SENDTO, the ActivityNotFoundException is
                            // dropped and nothing happens.
                            try {
                                startActivity(emailIntent);
                            } catch (ActivityNotFoundException e) {
                            }
                        }
                    }
                });
    }

    /**
     * Flipper child 1 becomes the robot list. A tap maps the list position back to
     * mDeviceInfoList, connects, and then makes the tapped robot the current one.
     */
    private void initView() {
        searchIndicatorAnimation = (LottieAnimationView) findViewById(R.id.loading_animation);

        if (mRegistrationManager == null) {
            mRegistrationManager = RegistrationManager.getInstance();
        }

        mViewRobotsFound = new ViewRobotsFound(this, mViewFlipper.getChildAt(1));

        mViewRobotsFound.setListener(new ViewRobotsFound.Listener() {
            @Override
            public void onItemClicked(int pos, Robot robot) {

                // The list view can omit devices, so its position may differ from the index in
                // mDeviceInfoList.
                int pos1 = getPositionInList(pos, robot);

                onDeviceClick(pos1);

                // Update the selected robot
                mDolphinDataManager.setCurrentRobot(robot);

            }
        });

        mStatus = (TextView) findViewById(R.id.status);

        // Created once here and reused by setBusy for every connection attempt.
        mConnectingProgressDialog = DialogFactory.getInstance().createProgressDialog(getContext(), R.string.connecting);

    }

    /**
     * Returns the index in mDeviceInfoList whose device address equals the robot ID, keeping the
     * last match, or the given position when nothing matches. Example: mDeviceInfoList holds A
     * then B, and list position 0 shows the robot whose ID is B's address; the loop matches at i =
     * 1 and returns 1.
     */
    protected int getPositionInList(int position, Robot robot) {
        int pos = position;
        for (int i = 0; i < mDeviceInfoList.size(); i++) {
            if (robot.getID().equals(mDeviceInfoList.get(i).getBluetoothDevice().getAddress())) {
                pos = i;
            }
        }
        return pos;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        // The search animation is shown again only when the searching page is current.
        if (mViewFlipper.getCurrentView() == mViewFlipper.getChildAt(0) && searchIndicatorAnimation != null) {
            searchIndicatorAnimation.setVisibility(View.VISIBLE);
        }


        hasConnectivity = networkManager.isNetworkConnected(this);

        if (mBluetoothLeService != null && mBluetoothDevice != null) {
        }
        ((TextView) findViewById(R.id.looking_for_robots_textView)).setText(networkManager.translateString(getString(R.string.looking_for_robots)));
        ((TextView) findViewById(R.id.search_instaructions_textView)).setText(networkManager.translateString(getString(R.string.search_instaructions)));

        super.onResume();
    }

    @Override
    public void onDestroy() {
        // The shared handler's timers would otherwise run on this screen after it is gone.
        mHandler.removeCallbacks(mDeviceBusyRunnable);
        mHandler.removeCallbacks(mNoDevicesFoundRunnable);

        //unregister
        LocalBroadcastManager.getInstance(this).unregisterReceiver(scanReceiver);
        // Both branches do the same teardown. In registration mode it is skipped while the
        // registration form reports that it is showing. mRegistrationManager is always set in
        // onCreate on this path.
        if (showRegistration()) {
            if (mRegistrationManager.isShowingForm() == false) {
                // unregisterReceiver and unbindService throw IllegalArgumentException when nothing
                // was registered or bound, for example when onScanViewReady never ran; the catch
                // ignores it. If the first call throws, the unbind is skipped as well.
                try { //catch exception illegal argument
                    unregisterReceiver(mReceiver);
                    unbindService(mServiceConnection);
                } catch (Exception e) {
                }
                // Stops the LE scan and closes the service; the null check covers a service that
                // never connected.
                if (mBluetoothLeService != null) {
                    scanLeDevice(false);
                    mBluetoothLeService.close();
                    mBluetoothLeService = null;
                }
            }
        } else {
            try { //catch exception illegal argument
                unregisterReceiver(mReceiver);
                unbindService(mServiceConnection);
            } catch (Exception e) {
            }
            if (mBluetoothLeService != null) {
                scanLeDevice(false);
                mBluetoothLeService.close();
                mBluetoothLeService = null;
            }
        }
        Log.d(TAG, "Destroy");
        super.onDestroy();
    }

    /**
     * Offline with isMyDolphine true, it hands over to checkInternetConnection and skips setup.
     * Otherwise receiver registration and Bluetooth start run once, guarded by mInitialised. If
     * Bluetooth is off the user is asked to enable it; if it is on, the service is started and
     * bound, and onServiceConnected starts the scan.
     */
    public void onScanViewReady() {

        hasConnectivity = networkManager.isNetworkConnected(this);
        if (!hasConnectivity && DolphinDataManager.getInstance().isMyDolphine()) {
            checkInternetConnection();
        } else {
            updateGuiState();

            if (mInitialised == false) {
                /* Register the BroadcastReceiver */
                registerReceiver(mReceiver, mFilter);

                /* Enable Bluetooth */
                if (!mBtAdapter.isEnabled()) {
                    Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    // The result comes back as EnableBluetoothRequestActivity. The service is not
                    // started here; it starts when the STATE_ON broadcast arrives.
                    startActivityForResult(enableIntent, GlobalData.EnableBluetoothRequestActivity);
                } else {
                    startBluetoothLeService();
                }
                mInitialised = true;
            }
        }
    }

    /**
     * Stops scanning, then acts on the GATT state of mBluetoothDevice, but only when robots are
     * listed. Connected calls disconnect with a null address and closes the service. Disconnected
     * starts a connect. Connecting or disconnecting is reported as busy. A false connect result
     * and the busy case go to setError, which also hides the busy dialog. An exception from
     * connect is only logged, so the dialog then stays up until its 6-second timer fires, as it
     * does when mNumDevs is 0.
     */
    private void onConnect() {

        stopScan();

        if (mNumDevs > 0) {

            int connState = mBluetoothManager.getConnectionState(mBluetoothDevice, BluetoothProfile.GATT);

            switch (connState) {
                case BluetoothProfile.STATE_CONNECTED: {
                    mBluetoothLeService.disconnect(null);
                    mBluetoothLeService.close();
                    mConnIndex = NO_DEVICE;
                }
                break;

                case BluetoothProfile.STATE_DISCONNECTED: {
                    try {
                        if (!mBluetoothLeService.connect(mBluetoothDevice.getAddress())) {
                            setError(getString(R.string.connect_failed));
                        }
                    } catch (Exception c) {
                        LogUtil.e(c.getMessage());

                    }
                }
                break;

                default: {
                    setError(getString(R.string.device_busy_connecting_disconnecting));
                }
                break;
            }
        }
    }

    /**
     * Start device discover with the BluetoothAdapter
     */
    public void startScan() {
        // The order matters. The no-robot dialog is rebuilt before scanLeDevice posts the timeout,
        // and the list, count and robot data are cleared, so the first callback starts a fresh
        // list. If startLeScan returns false, the status shows the failure while the timeout
        // posted by scanLeDevice still runs.
        resetDialogMessage();

        //clear previous robot data
        DolphinDataManager.getInstance().clear();
        if (mBleSupported) {
            mNumDevs = 0;
            if (mDeviceInfoList != null) {
                mDeviceInfoList.clear();
            }

            if (mViewRobotsFound != null) {
                mViewRobotsFound.setData(null, null);
            }

            // Goes back to the searching page if the list page is showing.
            if (mViewFlipper.getCurrentView() == mViewFlipper.getChildAt(1)) {
                mViewFlipper.showPrevious();
            }

            scanLeDevice(true);
            updateGui(mScanning);
            if (mScanning == false) {
                setError(getString(R.string.device_discovery_start_failed));
            }

        } else {
            setError(getString(R.string.ble_not_supported));
        }
    }

    /**
     * Cancel any discovery that is in progress
     */
    private void stopScan() {
        // mScanning is cleared before scanLeDevice(false), which also removes the pending no-robot
        // timeout and dismisses its dialog.
        mScanning = false;
        updateGui(false);
        scanLeDevice(false);
    }

    /**
     * Resume or stop the BLE scan
     */
    private void resumeScan(boolean state) {
        // Unlike startScan, restarting here keeps the current list and does not switch pages.
        if (state) {
            scanLeDevice(true);
        } else {
            scanLeDevice(false);
        }
    }

    /**
     * Start a separate activity for MyDolphin
     */
    protected void startDeviceActivity() {
        // The address is stored before DeviceActivity opens; its request code is handled in
        // onActivityResult.
        DolphinDataManager.getInstance().setConnectedDeviceAddress(mBluetoothDevice.getAddress());
        deviceIntent = new Intent(this, DeviceActivity.class);
        startActivityForResult(deviceIntent, GlobalData.DeviceActivity);
        mDeviceActivityStarted = true;
    }

    /**
     * Stop MyDolphin activity
     */
    private void stopDeviceActivity() {
        // Finishes DeviceActivity only when this screen started it.
        if (mDeviceActivityStarted) {
            finishActivity(GlobalData.DeviceActivity);
        }
    }

    /**
     * ClickListener
     *
     * @param pos Index of device to connect
     */
    public void onDeviceClick(int pos) {
        // Any scan is stopped first, and the busy dialog with its 6-second retry timer starts
        // before connecting. An out-of-range pos throws inside the try and is ignored, leaving
        // mBluetoothDevice at its earlier value. With nothing connected, onConnect runs. With a
        // device connected, the tap only disconnects and closes, and mReceiver resets mConnIndex
        // when GATT_DISCONNECTED arrives.
        if (mScanning) {
            stopScan();
        }

        setBusy(true);
        try {
            mBluetoothDevice = mDeviceInfoList.get(pos).getBluetoothDevice();
        } catch (Exception e) {

        }
        if (mConnIndex == NO_DEVICE) {
            setStatus("");
            onConnect();
        } else if (mConnIndex != NO_DEVICE) {
            mBluetoothLeService.disconnect(mBluetoothDevice.getAddress());
            mBluetoothLeService.close();
        }
    }

    /**
     * Update the GUI elements
     */
    public void updateGuiState() {
        // With Bluetooth off, the collected devices and the list view are cleared. With it on, the
        // "connected" status appears only while scanning with a connected index.
        boolean mBtEnabled = mBtAdapter.isEnabled();
        if (mBtEnabled) {
            if (mScanning && mConnIndex != NO_DEVICE) {
                String txt = mBluetoothDevice.getName() + " connected";
                setStatus(txt);
            }
        } else {
            mDeviceInfoList.clear();
            mViewRobotsFound.setData(null, null);

        }
    }

    /**
     * Show or hide the connecting progress
     *
     * @param busy If a connection is in progress
     */
    private void setBusy(boolean busy) {

        // Nothing happens once the activity is finishing. Showing the dialog starts the 6-second
        // busy timer, and hiding it cancels that timer.
        if (!isFinishing()) {
            Log.d(TAG, "busy status = " + busy);
            if (busy) {
                startBusyTimeoutDialog();
                mConnectingProgressDialog.show();
            } else {
                stopScanBusyTimeoutDialog();
                mConnectingProgressDialog.dismiss();
            }
        }
    }

    private BleDeviceInfo createDeviceInfo(BluetoothDevice device, int rssi) {
        return new BleDeviceInfo(device, rssi);
    }

    /**
     * Matches the device name exactly and case-sensitively against mDeviceFilter, stopping at the
     * first hit; an empty filter accepts everything. A device with a null name never matches a
     * non-empty filter, because String.equals(null) is false. Example: with the filter {"A","B"},
     * the name "B" matches at index 1 and the loop ends.
     */
    private boolean checkDeviceFilter(BluetoothDevice device) {
        boolean correctDevice = false;
        int numFilters = mDeviceFilter.length;
        if (numFilters > 0) {
            for (int i = 0; i < numFilters && !correctDevice; i++) {
                if (mDeviceFilter[i].equals(device.getName())) {
                    correctDevice = true;
                }
            }
        } else {
            correctDevice = true;
        }
        return correctDevice;
    }

    /**
     * Add device to the device list view
     *
     * @param device Device to add to the list
     */
    private void addDevice(BleDeviceInfo device) {

        // Each new device rebuilds the whole robot list. The validation listener acts only while
        // the searching page is current: a non-empty list switches to the results page and cancels
        // the timeout, and the animation is hidden. A counter of 0 with robots listed shows the
        // count, switches back, and puts in the "not in DB" dialog, which a later timeout then
        // shows. Any other counter sets mNumDevs from the list view size.
        mDeviceInfoList.add(device);
        updateGuiState();

        addAllRobotsToView(new ViewRobotsFound.DataValidationCompletedListener() {
            @Override
            public void onValidationDone(int counter) {
                if (mViewFlipper.getCurrentView() == mViewFlipper.getChildAt(0)) {
                    if (mViewRobotsFound.getActualListSize() > 0) {
                        mViewFlipper.showNext();
                        stopScanTimeoutDialog();
                    }
                    searchIndicatorAnimation.setVisibility(View.GONE);
                    if (counter == 0)
                    {
                        if (mNumDevs >= 1) {
                            setStatus("(" + mNumDevs + ") " +networkManager.translateString( getString(R.string.devices)));
                            mNoDeviceFoundDialog = DialogFactory.getInstance().createContactusDialog(MainActivity.this, "Robot does not exist in DB,Please contact your dealer", new Callback() {
                                @Override
                                public void onComplete(Object cancel, Error error) {
                                    mNoDeviceFoundDialog.dismiss();
                                    if ((Boolean) cancel == true) {

                                        // The retry goes through the connectivity check rather
                                        // than straight to startScan.
                                        checkInternetConnectionBeforeScan();
                                    } else {
                                        String mailto = "mailto:" + getString(R.string.suppurt_mail) + " ?cc= &subject=" + Uri.encode(getString(R.string.suppurt_subject_db)) + " &body=" + Uri.encode("Hey, I can't find my robot.\n" +
                                                "Platform: Android\n" +
                                                "Model: " + Build.MANUFACTURER + " - " + Build.MODEL + "\nVersion Number: " + Build.VERSION.SDK_INT + " " + Build.VERSION_CODES.class.getFields()[android.os.Build.VERSION.SDK_INT].getName() + "\n" +
                                                "App Version: " + Build.VERSION.RELEASE + "\n");
                                        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                                        emailIntent.setData(Uri.parse(mailto));

                                        try {
                                            startActivity(emailIntent);
                                        } catch (ActivityNotFoundException e) {
                                        }
                                    }
                                }
                            });
                            mViewFlipper.showPrevious();
                            searchIndicatorAnimation.setVisibility(View.VISIBLE);
                        } else if (mNumDevs == 1) {
                            if (mViewRobotsFound.getActualListSize() > 0) {
                                setStatus("(" + 1 + ") " + networkManager.translateString(getString(R.string.device)));
                            }
                        }
                    } else {
                        mNumDevs = mViewRobotsFound.getListViewSize();
                    }
                }

            }//end onValidationDone

            @Override
            public void onUpdateCount(int counter) {
                // The count is refreshed from the list view; a count of 1 or less uses the
                // singular text. The no-robot timeout is then cancelled.
                mNumDevs = mViewRobotsFound.getListViewSize();
                if (mNumDevs > 1) {
                    setStatus("(" + mNumDevs + ") " + networkManager.translateString(getString(R.string.devices)));
                } else {
                    setStatus("(" + 1 + ") " + networkManager.translateString(getString(R.string.device)));
                }
                stopScanTimeoutDialog();
            }
        });

        if (device.getBluetoothDevice().getAddress().equals(DolphinDataManager.getInstance().getConnectedDeviceAddress())) {
            for (int i = 0; i < mDeviceInfoList.size(); i++) {
                if (mDeviceInfoList.get(i) == device) {
                    break;
                }
            }
        }

    } //end addDevice

    /**
     * Rebuilds the whole robot list from mDeviceInfoList on every new device, skipping robots
     * whose getMUSerial() is empty. The same saved model object is applied to every robot.
     * mNumDevs then counts those robots, listed or not, not mDeviceInfoList.size().
     */
    private void addAllRobotsToView(ViewRobotsFound.DataValidationCompletedListener listener) {
        ArrayList<Robot> data = new ArrayList<>(mDeviceInfoList.size());
        for (BleDeviceInfo device : mDeviceInfoList) {
            // The RSSI is passed as its decimal string; for example, -67 becomes "-67".
            Robot robot = new Robot(device.getBluetoothDevice().getAddress(), device.getBluetoothDevice().getName(), device.getRssi() + "");
            if (!robot.getMUSerial().equals("")) {
                if (FeaturesValidationManager.getInstance().getSavedModelObject() != null) {
                    robot.setModel(FeaturesValidationManager.getInstance().getSavedModelObject());
                }
                data.add(robot);
            }
        }
        //Fill the list view with data
        mViewRobotsFound.setData(data, listener);
        mNumDevs = data.size();
    }


    /**
     * Linear search by address; the scan callback uses it to keep one entry per address.
     */
    private boolean deviceInfoExists(String address) {
        for (int i = 0; i < mDeviceInfoList.size(); i++) {
            if (mDeviceInfoList.get(i).getBluetoothDevice().getAddress().equals(address)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null when no entry has the device's address.
     */
    private BleDeviceInfo findDeviceInfo(BluetoothDevice device) {
        for (int i = 0; i < mDeviceInfoList.size(); i++) {
            if (mDeviceInfoList.get(i).getBluetoothDevice().getAddress().equals(device.getAddress())) {
                return mDeviceInfoList.get(i);
            }
        }
        return null;
    }

    /**
     * Start/Stop scanning for BLE devices.
     *
     * @param enable true to start scanning, false to stop
     * @return whether scanning is active
     */
    private boolean scanLeDevice(boolean enable) {
        // Starting always posts the 30-second timeout, even when startLeScan returns false.
        // Stopping cancels the timeout and then stops the scan. The return value is the new
        // mScanning.
        if (enable) {
            mScanning = mBtAdapter.startLeScan(mLeScanCallback);
            startScanTimeoutDialog();
        } else {
            mScanning = false;
            stopScanTimeoutDialog();
            mBtAdapter.stopLeScan(mLeScanCallback);
        }

        return mScanning;
    }

    /**
     * Start Error dialog when scan timeout
     */
    private void startScanTimeoutDialog() {
        // 30000 ms is 30 seconds; a call made while a timeout is pending is ignored because of the
        // flag.
        if (!isThreadTimeoutActive) {
            isThreadTimeoutActive = true;
            mHandler.postDelayed(mNoDevicesFoundRunnable, 30000);
        }
    }

    /**
     * Start retry timer while the device is busy
     */
    private void startBusyTimeoutDialog() {
        // 6000 ms is 6 seconds, guarded in the same way as the scan timeout.
        if (!isThreadBusyTimeoutActive) {
            isThreadBusyTimeoutActive = true;
            mHandler.postDelayed(mDeviceBusyRunnable, 6000);
        }
    }

    /**
     * Stop retry timer for a busy device
     */
    private void stopScanBusyTimeoutDialog() {
        // Clearing the flag and removing the runnable together let the next setBusy(true) post a
        // fresh timer.
        isThreadBusyTimeoutActive = false;
        mHandler.removeCallbacks(mDeviceBusyRunnable);

    }

    /**
     * Stop Error dialog  when scan timeout
     */
    private void stopScanTimeoutDialog() {
        // Also dismisses mNoDeviceFoundDialog, so that dialog must already exist;
        // resetDialogMessage creates it in initActivity.
        isThreadTimeoutActive = false;
        mNoDeviceFoundDialog.dismiss();
        mHandler.removeCallbacks(mNoDevicesFoundRunnable);

    }

    /**
     * startService keeps the service running apart from this binding, and bindService with
     * BIND_AUTO_CREATE delivers it to mServiceConnection. A failed bind shows a toast and ends the
     * screen.
     */
    private void startBluetoothLeService() {
        Intent bindIntent = new Intent(this, BluetoothLeService.class);
        startService(bindIntent);
        boolean f = bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        if (f) {
            Log.d(TAG, "BluetoothLeService - success");
        } else {
            CustomToast.middleBottom(this, "Bind to BluetoothLeService failed");
            finish();
        }
    }

    /**
     * When it fires with robots listed it does nothing and leaves isThreadTimeoutActive true, so
     * no new timeout can be posted until stopScanTimeoutDialog clears the flag.
     */
    private Runnable mNoDevicesFoundRunnable = new Runnable() {
        @Override
        public void run() {

            // This fires only when the list is empty, on either page.
            if (mViewRobotsFound.getActualListSize() == 0) {
                // stopScan dismisses mNoDeviceFoundDialog on its way, so the dialog is shown only
                // after scanning has stopped.
                stopScan();
                isThreadTimeoutActive = false;
                Analytics.didntFindRobotEvent(getClass().getName());
                mNumDevs = 0;
                mNoDeviceFoundDialog.show();
            }
        }
    };

    /**
     * Each firing counts one attempt. Counts 1, 2 and 3 announce 3, 2 and 1 remaining retries and
     * rescan through checkInternetConnectionBeforeScan; from 4 on it gives up with a final
     * message. The dialog is dismissed directly, so clearing the busy flag at the start of run is
     * what lets setBusy(true) post again.
     */
    private Runnable mDeviceBusyRunnable = new Runnable() {

        @Override
        public void run() {
            isThreadBusyTimeoutActive = false;

            mNumberOfRetriesAttampt++;
            if (mNumberOfRetriesAttampt < 4) {
                Toast.makeText(MainActivity.this, "Device busy (connecting/disconnecting), will retry " + (4 - mNumberOfRetriesAttampt) + " Times", Toast.LENGTH_SHORT).show();
                mConnectingProgressDialog.dismiss();
                checkInternetConnectionBeforeScan();
            } else {
                Toast.makeText(MainActivity.this, "Can't connect to the Dolphin. Please try again later", Toast.LENGTH_LONG).show();
                mConnectingProgressDialog.dismiss();
            }

        }
    };

    /**
     * When DeviceActivity returns, any live connection is dropped, and then this screen either
     * finishes or scans again. A refused Bluetooth enable request is asked again at once, so the
     * prompt repeats until the user accepts. Acceptance only shows a toast, because the STATE_ON
     * broadcast starts the service.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case GlobalData.DeviceActivity:
                mDeviceActivityStarted = false;
                if (mConnIndex != NO_DEVICE) {
                    mBluetoothLeService.disconnect(mBluetoothDevice.getAddress());
                    mConnIndex = NO_DEVICE;
                }

                // QuitAppResult closes this screen instead of scanning again.
                if (resultCode == GlobalData.QuitAppResult) {
                    finish();
                    break;
                }
                checkInternetConnectionBeforeScan();
                break;
            case GlobalData.EnableBluetoothRequestActivity:
                // When the request to enable Bluetooth returns
                if (resultCode == Activity.RESULT_OK) {
                    Toast.makeText(this, R.string.bt_on, Toast.LENGTH_SHORT).show();
                } else { // User did not enable Bluetooth or an error occurred
                    Toast.makeText(this, R.string.bt_not_on, Toast.LENGTH_SHORT).show();

                    Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableIntent, GlobalData.EnableBluetoothRequestActivity);
                }
                break;
            default:
                Log.e(TAG, "Unknown request code");
                break;
        }
    }

    /**
     * Class ServiceConnection
     * Implements callback methods for service binding.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        // Casts the binder to BluetoothLeService.LocalBinder to reach the service, and a failed
        // initialize ends the screen. If the service still holds connections, the current robot's
        // ID is disconnected, the Bluetooth listener cleared and DeviceActivity closed before
        // scanning; that path needs a current robot in mDolphinDataManager. Otherwise it scans at
        // once.
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) rawBinder).getService();

            if (!mBluetoothLeService.initialize()) {
                Log.e(TAG, "Unable to initialize BluetoothLeService");
                finish();
            } else {
                int n = mBluetoothLeService.numConnectedDevices();
                if (n > 0) {
                    mBluetoothLeService.disconnect(mDolphinDataManager.getCurrentRobot().getID());
                    mDolphinDataManager.setBTListener(null);
                    finishActivity(GlobalData.DeviceActivity);
                    startScan();
                } else {
                    startScan();
                    Log.i(TAG, "BluetoothLeService connected");
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName classname) {
            mBluetoothLeService = null;
            Log.i(TAG, "BluetoothLeService disconnected");
        }
    };

    /**
     * Scan callback
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        // Only DEVICE_TYPE_LE devices are handled; classic and dual-mode devices are ignored. The
        // work is posted to the UI thread because it changes mDeviceInfoList and the views. A new
        // accepted address is added, while a known one only refreshes its RSSI without rebuilding
        // the list. If the no-robot dialog is showing when a new device arrives, both timers are
        // cancelled and the dialog is dismissed.
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi,
                             final byte[] scanRecord) {
            if (device.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (checkDeviceFilter(device) == true) {
                            if (!deviceInfoExists(device.getAddress())) {
                                BleDeviceInfo deviceInfo = createDeviceInfo(device, rssi);
                                addDevice(deviceInfo);

                                if (mNoDeviceFoundDialog.isShowing()) {
                                    stopScanTimeoutDialog();
                                    stopScanBusyTimeoutDialog();
                                }
                                parseCallCounter++;
                            } else {
                                BleDeviceInfo deviceInfo = findDeviceInfo(device);
                                assert deviceInfo != null;
                                deviceInfo.updateRssi(rssi);
                            }

                        }
                    }
                });
            }
        }
    };

    /**
     * Any "scan_event" local broadcast restarts scanning without clearing the current list.
     */
    private BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            resumeScan(true);
        }
    };

    /**
     * Stops scanning whenever parseCallCounter is a multiple of 11, including 0; for example,
     * after the 11th and the 22nd added device.
     */
    private void checkCounter(){
        if(parseCallCounter % 11 == 0){
            resumeScan(false);
        }
    }

    /**
     * Our Broadcast Receiver
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            // A device reported an ACL disconnect
            if (btDevice != null
                    && !BluetoothDevice.ACTION_FOUND.equals(action)
                    && !BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)
                    && !BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)
                    && !BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)
                    && BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                // Taken together, the conditions match only ACTION_ACL_DISCONNECTED carrying a
                // device. Such an event also reaches the final branch below, because the chain
                // that follows does not name it.
                stopDeviceActivity();
                setError(getString(R.string.connect_failed_status));
                setBusy(false);
            }

            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // Reads the adapter's current state rather than the intent extra. STATE_OFF starts
                // RegistrationActivity with the NEW_TASK and CLEAR_TOP flags.
                switch (mBtAdapter.getState()) {
                    case BluetoothAdapter.STATE_OFF:
                        Intent intent1 = new Intent(MainActivity.this, RegistrationActivity.class);
                        intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent1);
                        break;

                    case BluetoothAdapter.STATE_ON:
                        // 1. Reset all variables
                        mConnIndex = NO_DEVICE;
                        // 2. Start services
                        startBluetoothLeService();
                        break;

                    default:
                        Log.w(TAG, "Action STATE CHANGED not processed ");
                        break;
                }

                // Runs after every state change, so turning Bluetooth off clears the collected
                // devices and the list.
                updateGuiState();
            }
                /*****************************************
                 *
                 * BluetoothLeService
                 *
                 *****************************************/
            else if ("com.cymeria.mydolphin.ACTION_GATT_CONNECTED".equals(action)) {

                if (mBluetoothDevice != null) {
                    DolphinDataManager.getInstance().setConnectedDeviceAddress(mBluetoothDevice.getAddress());
                }
                // A missing status extra counts as GATT_FAILURE.
                int status = intent.getIntExtra("com.cymeria.mydolphin.EXTRA_STATUS", BluetoothGatt.GATT_FAILURE);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // If the device is not in mDeviceInfoList, findDeviceInfo returns null and
                    // indexOf(null) gives -1, so mConnIndex stays NO_DEVICE.
                    mConnIndex = mDeviceInfoList.indexOf(findDeviceInfo(mBluetoothDevice));
                    setBusy(false);
                    Analytics.connectedRobotEvent(getClass().getName(), mBluetoothDevice.getName());
                    // DeviceActivity opens only while DolphinDataManager has no Bluetooth
                    // listener; onServiceConnected clears that listener.
                    if (DolphinDataManager.getInstance().getBTListener() == null) {
                        startDeviceActivity();
                    }
                } else {
                    setError(getString(R.string.connect_failed_status));
                    Log.d(TAG, "status disconnect: " + status);
                    Analytics.failedConnectRobotEvent(getClass().getName(), mBluetoothDevice.getName());
                }
            } else if ("com.cymeria.mydolphin.ACTION_GATT_DISCONNECTED".equals(action)) {

                int status = intent.getIntExtra("com.cymeria.mydolphin.EXTRA_STATUS", BluetoothGatt.GATT_FAILURE);

                // on status 133 try to connect again
                if (status == 133) {
                    // Status 133 gets one immediate reconnect. A true result returns early and
                    // skips the teardown below, so mConnIndex and the service stay as they are. A
                    // false result or an exception falls through to the usual disconnect handling.
                    try {
                        boolean ok = mBluetoothLeService.connect(mBluetoothDevice.getAddress());
                        if (ok) return;
                        setError(getString(R.string.connect_failed));
                    } catch (Exception c) {
                        LogUtil.e(c.getMessage());
                    }
                }

                stopDeviceActivity();

                // GATT_SUCCESS is treated as an orderly disconnect. Any other status, including a
                // failed 133 retry, shows the error and disconnects the device explicitly.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    setBusy(false);
                    if (mBluetoothDevice != null) {
                        String txt = mBluetoothDevice.getName() + " " + getString(R.string.disconnected);
                        setStatus(txt);
                    }

                } else {
                    setError(getString(R.string.robot_disconencted_133));
                    if (mBluetoothLeService != null && mBluetoothDevice != null) {
                        mBluetoothLeService.disconnect(mBluetoothDevice.getAddress());

                    }
                }

                // Both outcomes end with no connected index and the service closed.
                mConnIndex = NO_DEVICE;
                if (mBluetoothLeService != null) {
                    mBluetoothLeService.close();
                }

            } else {
                // The three ACL actions in mFilter also arrive here, so each of them clears the
                // busy state.
                Log.w(TAG, "Unknown action: " + action);

                setBusy(false);
            }

        }
    };

    public void updateGui(boolean scanning) {
        // The colour is reset to gray on every call, so an earlier red error does not carry over
        // to the scan status.
        mStatus.setTextColor(ContextCompat.getColor(this, R.color.light_gray_text));
        if (scanning) {
            mStatus.setText(networkManager.translateString(getString(R.string.scanning)));
        } else {
            mStatus.setText(networkManager.translateString(getString(R.string.scan_stopped)));
        }
    }

    public void setStatus(String txt) {
        mStatus.setText(networkManager.translateString(txt));
        mStatus.setTextColor(ContextCompat.getColor(this, R.color.light_gray_text));
    }

    /**
     * Resetting mConnIndex and the busy state first means every error also cancels the 6-second
     * busy timer.
     */
    public void setError(String txt) {
        mConnIndex = NO_DEVICE;
        setBusy(false);
        mStatus.setText(networkManager.translateString(txt));
        mStatus.setTextColor(Color.RED);
    }

    /**
     * Null until a device has been tapped.
     */
    protected BluetoothDevice getSelectedBluetoothDevice() {
        return mBluetoothDevice;
    }

}
