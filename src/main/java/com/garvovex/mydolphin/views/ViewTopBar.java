/*
 * Drives a top bar built from an existing layout: it finds the status label and icons in the given
 * view, wires their clicks, and reports user actions through a single optional Listener. Two
 * popups are built once in the constructor. Tapping the status label or the status icon toggles
 * the on/off popup below the tapped view, and opening a popup first dismisses both. Choosing on or
 * off applies the state to the bar, stores it in DolphinDataManager, then notifies the listener.
 * Other code pushes state in through setStatus, setSignal, setAlertEnabled, setBagFilterStatus and
 * the visibility setters, all of which rely on the constructor having completed.
 */
package com.garvovex.mydolphin.views;

import android.graphics.Color;
import android.graphics.Rect;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garvovex.mydolphin.R;
import com.garvovex.mydolphin.activities.DeviceActivity;
import com.garvovex.mydolphin.data.DolphinDataManager;
import com.garvovex.mydolphin.data.GlobalData;
import com.garvovex.mydolphin.data.NetworkManager;
import com.garvovex.mydolphin.model.data.ConfigParamsRead;
import com.garvovex.mydolphin.model.data.GetStatusRead;
import com.garvovex.mydolphin.util.LogUtil;

public class ViewTopBar {

    /**
     * Optional; every callback checks it for null, so events that happen before setListener are
     * dropped.
     */
    private Listener mListener;
    /**
     * Last state applied by setStatus, null until the first call; it is compared with the incoming
     * state to decide whether to dismiss the open status popup.
     */
    private ConfigParamsRead.PS_state mPS_state;

    private TextView statusSrt;
    private ImageView mStatus, mAlertBtn, mBluetoothBtn, mBagBtn;
    private TextView mBackBtn;


    /**
     * Both holders are created at the end of the constructor; the click handlers wired earlier
     * only read them when a click happens.
     */
    private StatusPopupViewHolder mStatusPopupViewHolder;
    private SignalPopupViewHolder mSignalPopupViewHolder;
    private NetworkManager networkManager;

    // Public functions

    public interface Listener {
        /**
         * Fired after the chosen state has already been applied to the bar and stored in
         * DolphinDataManager.
         */
        void onStateClick(ConfigParamsRead.PS_state state);

        void backOnClick(View view);

        void alertOnClick(View view);

        void bagOnClick(View view);

        /**
         * Called with false when the signal popup is dismissed.
         */
        void bluetoothOnClick(boolean isOn);

        void exitOnClick(View view);
    }

    /**
     * Closes both popups whether or not they are showing, so at most one is on screen once
     * showPopup opens the next.
     */
    public void dismissAllPopups() {
        mStatusPopupViewHolder.mPopupWindow.dismiss();
        mSignalPopupViewHolder.mPopupWindow.dismiss();
    }

    public ViewTopBar(View mainView) {

        networkManager = NetworkManager.getInstance(mainView.getContext());

        statusSrt = (TextView) (mainView.findViewById(R.id.txtStatusStr));
        statusSrt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // A second tap on the label closes the open popup instead of reopening it.
                if (mStatusPopupViewHolder.mPopupWindow.isShowing()) {
                    mStatusPopupViewHolder.mPopupWindow.dismiss();
                } else {
                    showPopup(v, mStatusPopupViewHolder.mPopupWindow);
                }
            }
        });

        mBackBtn = (TextView) (mainView.findViewById(R.id.back_btn));
        // Replaces the layout's back text with networkManager's translation of it.
        mBackBtn.setText(networkManager.translateString(mBackBtn.getText().toString()));
        mBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.backOnClick(v);
                }
            }
        });

        mAlertBtn = (ImageView) (mainView.findViewById(R.id.alert_btn));
        mAlertBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.alertOnClick(v);
                }
            }
        });

        mBagBtn = (ImageView) (mainView.findViewById(R.id.bag_img));

        // Gets no click handler here; only its image changes, through setSignal.
        mBluetoothBtn = (ImageView) (mainView.findViewById(R.id.bluetooth_btn));

        mStatus = (ImageView) mainView.findViewById(R.id.status);
        mStatus.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same toggle as the status label, so both controls open the one on/off popup.
                if (mStatusPopupViewHolder.mPopupWindow.isShowing()) {
                    mStatusPopupViewHolder.mPopupWindow.dismiss();
                } else {
                    showPopup(v, mStatusPopupViewHolder.mPopupWindow);
                }
            }
        });

        mStatusPopupViewHolder = new StatusPopupViewHolder(mainView);
        mSignalPopupViewHolder = new SignalPopupViewHolder(mainView);

    }

    /**
     * Inflates the on/off popup; setStatus shows only the button for the opposite of the current
     * state, so the popup always offers a switch.
     */
    private class StatusPopupViewHolder {
        private View MainView;
        private PopupWindow mPopupWindow;
        private View on_btn, off_btn;

        StatusPopupViewHolder(View v) {

            MainView = LayoutInflater.from(v.getContext()).inflate(R.layout.popup_on_off, null);
            mPopupWindow = new PopupWindow(MainView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

            on_btn = MainView.findViewById(R.id.on_btn);
            on_btn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Applies the state locally before storing it and notifying the listener, so
                    // the bar already shows on when onStateClick runs.
                    setStatus(ConfigParamsRead.PS_state.on);
                    DolphinDataManager.getInstance().setPS_state(ConfigParamsRead.PS_state.on);
                    // Needed even though setStatus dismisses on change: if the state was already
                    // on, setStatus leaves the popup open.
                    mPopupWindow.dismiss();
                    if (mListener != null) {
                        Log.d("", "STATUS: Pressed button to change status");
                        mListener.onStateClick(ConfigParamsRead.PS_state.on);

                    }
                }
            });

            off_btn = MainView.findViewById(R.id.off_btn);
            off_btn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    setStatus(ConfigParamsRead.PS_state.off);
                    DolphinDataManager.getInstance().setPS_state(ConfigParamsRead.PS_state.off);
                    mPopupWindow.dismiss();
                    if (mListener != null) {
                        Log.d("", "STATUS: Pressed button to change status");
                        mListener.onStateClick(ConfigParamsRead.PS_state.off);
                    }
                }
            });

        }
    }

    /**
     * Holds the Bluetooth signal popup; its dismiss handler reports bluetoothOnClick(false) to the
     * listener.
     */
    private class SignalPopupViewHolder {
        private View MainView;
        private PopupWindow mPopupWindow;
        private ImageView signal_icon;
        private int[] mDrawables = new int[]{R.drawable.ic_ble_red, R.drawable.ic_ble_yellow, R.drawable.ic_ble_blue};

        SignalPopupViewHolder(View v) {

            MainView = LayoutInflater.from(v.getContext()).inflate(R.layout.popup_ble_signal, null);
            mPopupWindow = new PopupWindow(MainView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

            signal_icon = (ImageView) MainView.findViewById(R.id.signal_icon);

            mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

                @Override
                public void onDismiss() {

                    if (mListener != null) {
                        mListener.bluetoothOnClick(false);
                    }
                }
            });

        }

        /**
         * Maps an RSSI value to an image on the top bar's Bluetooth button, not on the popup's
         * icon: below -90 uses mDrawables[0], -90 up to -71 uses mDrawables[1], and -70 up to -61
         * uses mDrawables[2]. For -75: not below -90 or -80, but below -70, so index 1.
         */
        public void setRssiSignalView(int rssi) {

            if (rssi < -90) {
                mBluetoothBtn.setImageResource(mDrawables[0]);
            } else if (rssi < -80) {
                mBluetoothBtn.setImageResource(mDrawables[1]);
            } else if (rssi < -70) {
                mBluetoothBtn.setImageResource(mDrawables[1]);
            } else if (rssi < -60) {
                mBluetoothBtn.setImageResource(mDrawables[2]);
            }
        }

    }

    /**
     * Dismisses both popups first, then places this one at the anchor's bottom-left screen corner;
     * gravity 0 means the coordinates are used as given.
     */
    private void showPopup(View v, PopupWindow popupWindow) {
        dismissAllPopups();
        Rect r = ViewTopBar.locateView(v);
        popupWindow.showAtLocation(v, 0, r.left, r.bottom);
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * A null state is drawn as off but hides the label. The popup is dismissed only when the state
     * differs from mPS_state, but the switch below runs on every call, so its side effects repeat
     * even for an unchanged state.
     */
    public void setStatus(ConfigParamsRead.PS_state state) {

        if (state == null) {
            state = ConfigParamsRead.PS_state.off;
            statusSrt.setVisibility(View.GONE);
        }
        else {
            statusSrt.setVisibility(View.VISIBLE);
        }

        if (mPS_state != state) {
            if (mStatusPopupViewHolder.mPopupWindow != null) {
                mStatusPopupViewHolder.mPopupWindow.dismiss();
            }
            mPS_state = state;
        }

        switch (state) {
            // On: the popup shows only the off button, and DolphinDataManager's characteristics
            // service updater is switched on.
            case on:
                mStatusPopupViewHolder.on_btn.setVisibility(View.GONE);
                mStatusPopupViewHolder.off_btn.setVisibility(View.VISIBLE);

                statusSrt.setTextColor(Color.parseColor("#58C8DF"));
                statusSrt.setText(networkManager.translateString(GlobalData.getInstance().getString(R.string.on)));
                DolphinDataManager.getInstance().setCheckCharacteristicsServiceUpdater(true);
                break;
            // Off: the popup shows only the on button; the updater flag is left as it was.
            case off:
                mStatusPopupViewHolder.on_btn.setVisibility(View.VISIBLE);
                mStatusPopupViewHolder.off_btn.setVisibility(View.GONE);

                statusSrt.setTextColor(Color.parseColor("#47535d"));
                statusSrt.setText(networkManager.translateString(GlobalData.getInstance().getString(R.string.off)));

                break;

            // Any other state is shown as hold, and all three main screen action buttons are set
            // false through DeviceActivity's static field; any exception there is only logged.
            default:
                mStatusPopupViewHolder.on_btn.setVisibility(View.GONE);
                mStatusPopupViewHolder.off_btn.setVisibility(View.VISIBLE);

                statusSrt.setTextColor(Color.parseColor("#FDB515"));
                statusSrt.setText(networkManager.translateString(GlobalData.getInstance().getString(R.string.hold)));

                try {
                    DeviceActivity.mViewMainScreenActionButtons.setUpButtons(false, false, false);
                }
                catch (Exception e) {
                    LogUtil.e("DeviceActivity is already dead");
                }

                break;
        }
    }

    /**
     * Forwards to the signal holder; see setRssiSignalView for the value bands.
     */
    public void setSignal(int signal) {
        mSignalPopupViewHolder.setRssiSignalView(signal);
    }

    public void setAlertEnabled(boolean enabled) {
        mAlertBtn.setImageResource(enabled ? R.drawable.ic_error : R.drawable.ic_error_grey);
    }

    /**
     * true hides the back label but keeps its space (INVISIBLE); false shows it and replaces its
     * click handler, so from then on taps call exitOnClick instead of backOnClick.
     */
    public void setBackAsExit(boolean isExit) {

        if (isExit)  {
            mBackBtn.setVisibility(View.INVISIBLE);
        }
        else {
            mBackBtn.setVisibility(View.VISIBLE);
            mBackBtn.setTextColor(Color.parseColor("#ffffff"));
            mBackBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.exitOnClick(v);
                    }
                }
            });
        }

    }

    /**
     * clean clears the selected flag and shows the trash icon; full and partially_full swap the
     * icon but leave the selected flag as it is; other values change nothing.
     */
    public void setBagFilterStatus(GetStatusRead.FilterStatus fs) {

        switch (fs) {

            case clean:
                mBagBtn.setSelected(false);
                mBagBtn.setImageResource(R.drawable.ic_trash);


                break;

            case full:
            case partially_full:
                mBagBtn.setImageResource(R.drawable.ic_filter);
                break;

            default:
                break;


        }

    }

    /**
     * Only hides; passing false leaves visibility alone, unlike displayFilterBag, which sets it
     * both ways.
     */
    public void hidePSIcon(boolean hide) {

        if (hide) {
            mBagBtn.setVisibility(View.GONE);
        }
    }

    // Utilities

    public static Rect locateView(View v) {
        // Returns the view's on-screen bounds, or null when v is null or getLocationOnScreen
        // throws. For example, a 100x40 view at (20, 50) gives left 20, top 50, right 120, bottom
        // 90.
        int[] loc_int = new int[2];

        Rect location = null;
        if (v != null) {
            try {
                v.getLocationOnScreen(loc_int);
            } catch (NullPointerException npe) {
                //Happens when the view doesn't exist on screen anymore.
                return location;
            }
            location = new Rect();
            location.left = loc_int[0];
            location.top = loc_int[1];
            location.right = location.left + v.getWidth();
            location.bottom = location.top + v.getHeight();
        }
        return location;
    }

    /**
     * Acts on the same bag icon as hidePSIcon, but sets it to visible or gone either way.
     */
    public void displayFilterBag(boolean display) {

        if (display) {
            mBagBtn.setVisibility(View.VISIBLE);
        }
        else {
            mBagBtn.setVisibility(View.GONE);
        }

    }

}
