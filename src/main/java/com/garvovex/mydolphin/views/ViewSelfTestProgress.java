/*
 * Animates a self-test progress bar from 0 to MAX_PROGRESS over GlobalData.SELF_TEST_TIME_IN_SEC
 * by reposting a runnable on the shared handler. Each tick adds a fixed step and reports progress
 * to the Listener. onStop is called only when the bar fills; stop() hides the view and ends the
 * loop at its next tick without calling onStop.
 */
package com.garvovex.mydolphin.views;

import android.view.View;
import android.widget.ProgressBar;

import com.garvovex.mydolphin.R;
import com.garvovex.mydolphin.data.GlobalData;

public class ViewSelfTestProgress {

    private static final int MAX_PROGRESS = 100000;
    private static int DEFAULT_FPS = 30;
    private final String TAG = getClass().getName();
    private Listener mListener;

    private View mView;
    private ProgressBar mProgressBar;
    private int mDelayMillis;
    private int mStep;
    private boolean mIsRunning;
    private boolean mShouldRun = true;



    public ViewSelfTestProgress(View view) {
        // Integer division makes this 33 ms per tick at 30 fps.
        mDelayMillis = (int)(1000/DEFAULT_FPS+0.5);
        // With a 10 s test, for example, there are 10000/33 = 303 ticks and a step of 100000/303 =
        // 330. After 303 ticks the bar reads 99990, the next tick clamps it at the maximum, and
        // the tick after that ends the loop.
        mStep = (int)(MAX_PROGRESS / ((GlobalData.SELF_TEST_TIME_IN_SEC*1000/mDelayMillis))+0.5);
        mView = view;
        mView.setVisibility(View.INVISIBLE);
        mProgressBar = (ProgressBar)view.findViewById(R.id.self_test_progressbar);
        mProgressBar.setMax(MAX_PROGRESS);
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }


    public synchronized void start() {
        mShouldRun = true;
        // If start() is called again before the loop sees a stop(), mShouldRun is set back to true
        // and the existing loop keeps running.
        if (!mIsRunning) {
            // Running from now on, so a second start before the first tick adds no second loop.
            mIsRunning = true;
            mView.setVisibility(View.VISIBLE);
            mProgressBar.setProgress(0);
            if (mListener!=null)
                mListener.onStart();

            Runnable runnable = new Runnable() {
                @Override
                public void run() {

                    // Once false, mShouldRun stays false until the next start().
                    mShouldRun = mShouldRun && mProgressBar.getProgress()<MAX_PROGRESS;
                    if (!mShouldRun) {

                        mIsRunning = false;
                        mView.setVisibility(View.INVISIBLE);

                        if (mProgressBar.getProgress()==MAX_PROGRESS && mListener!=null) {
                            mListener.onStop();
                        }
                    } else {

                        mIsRunning = true;
                        mProgressBar.setProgress(mProgressBar.getProgress() + mStep);

                        if (mListener!=null) {
                            mListener.onProgress(mProgressBar.getProgress());
                        }
                        GlobalData.getInstance().getHandler().postDelayed(this, mDelayMillis);
                    }
                }
            };
            GlobalData.getInstance().getHandler().post(runnable);
        }
    }

    public synchronized void stop() {
        mView.setVisibility(View.INVISIBLE);
        mShouldRun = false;
    }

    /**
     * Stays true after stop() until the loop's next tick ends it.
     */
    public boolean isRuunning() {
        return mIsRunning;
    }

    public static interface Listener {
        void onProgress(int progress);
        void onStop();
        void onStart();
    }
}
