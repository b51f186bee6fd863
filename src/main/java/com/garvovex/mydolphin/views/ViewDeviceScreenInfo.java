/*
 * Drives the device screen's info panel, a set of rows for clean mode, next operation, cycle time,
 * delay and weekly timer. Each row's visibility follows the PS_state read from the
 * DolphinDataManager singleton. The delay and weekly setters show their rows only in hold, while
 * the next-operation, cycle and clean setters act whenever the state is not off. The clear methods
 * hide rows. The panel starts hidden, setters that reveal a hold-only row call show(), and
 * addListener reports transitions between visible and not visible by comparing visibility on each
 * layout pass.
 */
package com.garvovex.mydolphin.views;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.garvovex.mydolphin.R;
import com.garvovex.mydolphin.data.DolphinDataManager;
import com.garvovex.mydolphin.data.NetworkManager;
import com.garvovex.mydolphin.listeners.VisibilityListener;
import com.garvovex.mydolphin.model.data.ConfigParamsRead;

public class ViewDeviceScreenInfo {

    private View mView;

    private TextView mCleanModeText;
    private TextView mCycleTimeText;
    private TextView mDelayTitle;
    private TextView mNextOperationTitle;
    private TextView mNextOperationText;
    private TextView mCleaningDetails;

    private View mDelayModeWrapper;
    private View mCleanModeWrapper;
    private View mNextOperationWrapper;
    private View mCycleTimeWrapper;
    private View mWeeklyTimerWrapper;

    private DolphinDataManager dolphinDataManager;
    private NetworkManager networkManager;

    public ViewDeviceScreenInfo(View view) {

        Context context = view.getContext();

        dolphinDataManager = DolphinDataManager.getInstance();
        networkManager = NetworkManager.getInstance(context);
        mView = view;

        mCleanModeWrapper = view.findViewById(R.id.clean_mode_wrapper);
        mCleanModeText = (TextView) view.findViewById(R.id.clean_mode_txt);

        mNextOperationWrapper = view.findViewById(R.id.next_operation_wrapper);
        mNextOperationTitle = (TextView) view.findViewById(R.id.next_operation);
        mNextOperationText = (TextView) view.findViewById(R.id.next_operation_txt);

        mDelayModeWrapper = view.findViewById(R.id.delay_mode_wrapper);
        mWeeklyTimerWrapper = view.findViewById(R.id.weekly_timer_wrapper);
        mDelayTitle = (TextView) view.findViewById(R.id.txtDelayTitle);

        mCycleTimeWrapper = view.findViewById(R.id.operation_cycle_time_wrapper);
        mCycleTimeText = (TextView) view.findViewById(R.id.operation_cycle_time_txt);

        // The cycle row stays hidden until setCycleTimeText reveals it.
        mCycleTimeWrapper.setVisibility(View.GONE);

        // The empty catch lets construction continue if a lookup fails, but every title after the
        // failing one keeps its layout text.
        try {
            mNextOperationTitle.setText(networkManager.translateString(context.getString(R.string.next_operation_lable)));
            TextView cleanModeTitle = (TextView) view.findViewById(R.id.cleaning_mode_title);
            cleanModeTitle.setText(networkManager.translateString(context.getString(R.string.cleaning_mode)));
            TextView cycleTimeTitle = (TextView) view.findViewById(R.id.cycle_time_title);
            cycleTimeTitle.setText(networkManager.translateString(context.getString(R.string.cycle_time)));
            TextView weeklyActive = (TextView) view.findViewById(R.id.weekly_active_title);
            weeklyActive.setText(networkManager.translateString(context.getString(R.string.weekly_is_active)));
            mDelayTitle.setText(networkManager.translateString(context.getString(R.string.delay_is_active)));
        } catch (Exception exc){
        }

        // This lookup sits outside the try, so a failure here propagates out of the constructor.
        mCleaningDetails = (TextView) view.findViewById(R.id.cleaning_details_text);
        mCleaningDetails.setText(networkManager.translateString(context.getString(R.string.cleaning_details)));

        // Both calls act on the state at construction time: clean text is cleared, delay and
        // weekly rows are hidden only in hold, and then the whole panel is hidden.
        setCleanModeText("");
        clearDelayMode();

        hide();
    }

    public void manageCleaningDetails(boolean show) {

        if (!show) {
            mCleaningDetails.setVisibility(View.GONE);
        }
        else {
            mCleaningDetails.setVisibility(View.VISIBLE);
        }

    }

    /**
     * The argument is ignored. In hold, the delay row and the panel become visible; in other
     * states nothing changes.
     */
    public void setDelayText(String strNoParsed) {

        if (dolphinDataManager.getmPS_state() == ConfigParamsRead.PS_state.hold) {
            show();
            mDelayModeWrapper.setVisibility(View.VISIBLE);
        }

    }

    public void setWeeklyTimerText(String str) {

        // An empty string hides the weekly row in any state, a non-empty one shows it and the
        // panel only in hold, and null throws from equals.
        if (str.equals("")) {
            mWeeklyTimerWrapper.setVisibility(View.GONE);
        } else {
            if (dolphinDataManager.getmPS_state() == ConfigParamsRead.PS_state.hold) {
                show();
                mWeeklyTimerWrapper.setVisibility(View.VISIBLE);
            }
        }
    }

    public void setNextOperationText(String str) {

        // In off state the row is left as it was, neither updated nor hidden.
        if (dolphinDataManager.getmPS_state() != ConfigParamsRead.PS_state.off) {
            mNextOperationText.setText(str);
            mNextOperationWrapper.setVisibility(View.VISIBLE);
        }
    }

    public void setCycleTimeText(String str) {

        if (dolphinDataManager.getmPS_state() != ConfigParamsRead.PS_state.off) {
            // Text is prefixed with ": ", so "2" is shown as ": 2".
            mCycleTimeText.setText(": " + str);
            mCycleTimeWrapper.setVisibility(View.VISIBLE);
        }
    }

    public void setCleanModeText(String str) {

        // The row is shown only when the state is not off and the text is non-empty; otherwise the
        // text is cleared and the row hidden.
        if (dolphinDataManager.getmPS_state() != ConfigParamsRead.PS_state.off) {
            if (str == null || str.length() == 0) {
                mCleanModeText.setText("");
                mCleanModeWrapper.setVisibility(View.GONE);
            } else {
                mCleanModeText.setText(": " + str);
                mCleanModeWrapper.setVisibility(View.VISIBLE);
            }
        } else {
            mCleanModeText.setText("");
            mCleanModeWrapper.setVisibility(View.GONE);
        }

    }

    public int getCleanModeVisibility() {
        return mCleanModeWrapper.getVisibility();
    }

    public void clearDelayMode() {

        // Acts only in hold, leaving both rows as they are in other states; the two methods below
        // hide their row in any state.
        if (dolphinDataManager.getmPS_state() == ConfigParamsRead.PS_state.hold) {
            mDelayModeWrapper.setVisibility(View.GONE);
            mWeeklyTimerWrapper.setVisibility(View.GONE);
        }
    }

    public void clearNextOperation() {
        mNextOperationWrapper.setVisibility(View.GONE);
        mNextOperationText.setText("");
    }

    public void clearCycleTimeOnly() {
        mCycleTimeWrapper.setVisibility(View.GONE);
        mCycleTimeText.setText("");
    }

    public void clearWeeklyModeWithoutCycle() {
        mWeeklyTimerWrapper.setVisibility(View.GONE);
    }

    public void clearDelayModeWithouCycle() {
        mDelayModeWrapper.setVisibility(View.GONE);
    }

    public void setCleaningModeViews(boolean isOn) {

        if (isOn) {
            // On sets the title to "Cleaning Now" and hides the clean-mode row; off sets "Next
            // Operation" and leaves that row's visibility alone.
            mNextOperationWrapper.setBackgroundColor(Color.parseColor("#58C8DF"));
            mNextOperationTitle.setText(NetworkManager.getInstance(mView.getContext()).translateString("Cleaning Now"));
            mCleanModeWrapper.setVisibility(View.GONE);
        } else {
            mNextOperationWrapper.setBackgroundColor(Color.parseColor("#FDB515"));
            mNextOperationTitle.setText(NetworkManager.getInstance(mView.getContext()).translateString("Next Operation"));
        }

    }

    public void show() {
        mView.setVisibility(View.VISIBLE);
    }

    public void hide() {
        mView.setVisibility(View.GONE);
    }

    public void addListener(final VisibilityListener visibilityListener) {

        // The view's tag holds the last seen visibility as an Integer, so only changes fire
        // callbacks and layouts at the same visibility do not repeat them. Each call adds one more
        // layout observer.
        mView.setTag(mView.getVisibility());
        mView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                int newVis = mView.getVisibility();
                if ((Integer) mView.getTag() != newVis) { // visibility changed
                    mView.setTag(mView.getVisibility()); // save the new vis
                    if (mView.getVisibility() == View.VISIBLE) {
                        visibilityListener.onShow();
                    } else {
                        visibilityListener.onHide();
                    }
                }
            }
        });

    }

    /**
     * Turns the panel into a plain message: the other rows are hidden, the title and background
     * cleared, and str is shown in the delay row. The panel's own visibility is not changed, so
     * show() may still be needed.
     */
    public void setTextInfo(String str) {
        mCleanModeWrapper.setVisibility(View.GONE);
        mNextOperationWrapper.setBackgroundColor(Color.parseColor("#00000000"));
        mNextOperationTitle.setText("");
        setCleanModeText("");
        mWeeklyTimerWrapper.setVisibility(View.GONE);
        mCycleTimeWrapper.setVisibility(View.GONE);
        mDelayTitle.setText(str);
        mDelayModeWrapper.setVisibility(View.VISIBLE);
    }

    /**
     * Returns the displayed text, including the ": " prefix, or an empty string once the row has
     * been cleared.
     */
    public String getCleanMode() {
        return mCleanModeText.getText().toString();
    }

    /**
     * Returns a string resource id, not text. The result is -1 for null or an unlisted mode, so
     * callers must check it before resolving.
     */
    public int getCleanModeText(ConfigParamsRead.CleanMode cleanMode) {

        int cleanModeInt = -1;

        if (cleanMode != null) {

            switch (cleanMode) {

                case regular:
                    cleanModeInt = R.string.regular_mode_capital;
                    break;
                case ultraclean:
                    cleanModeInt = R.string.ultraclean_capital;
                    break;
                case floor_only:
                    cleanModeInt = R.string.floor_only_capital;
                    break;
                case fast_mode:
                    cleanModeInt = R.string.fast_mode_capital;
                    break;
                case waterline:
                    cleanModeInt = R.string.water_line_capital;
                    break;
                case line_to:
                    cleanModeInt = R.string.line_to_capital;
                    break;
                case tic_tac:
                    cleanModeInt = R.string.tic_tac_capital;
                    break;
                default:
                    cleanModeInt = -1;
                    break;

            }

        }

        return cleanModeInt;

    }

    public Context getContext() {
        return mView.getContext();
    }

}
