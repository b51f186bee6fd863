/*
 * Touch-driven joystick: a drag is converted from pixels to movement-range units around the view's
 * centre, snapped to one axis if asked, clamped to a circle of that radius, and drawn as a bitmap
 * over a filled circle. moveTo is the single path for touches, setPosition and recentering. It
 * stores the float position for onDraw and reports rounded, optionally inverted integers to the
 * listener only when they change. Lifting or cancelling a touch reports a release, then recenters
 * and reports the return.
 */
package com.garvovex.mydolphin.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A joystick: a handle dragged inside a circle reports pan (x) and tilt (y), each within
 * -movementRange..movementRange, to its listener.
 */
public class ViewJoystick extends View {

    public interface JoystickMovedListener {
        void OnMoved(int pan, int tilt);

        void OnReleased();

        void OnReturnedToCenter();
    }

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private JoystickMovedListener mListener;
    private Bitmap mHandle;
    /**
     * Defaults to 10, so reported positions run from -10 to 10.
     */
    private int mMovementRange = 10;
    private boolean mXAxisInverted;
    private boolean mYAxisInverted;
    private boolean mMoveOnAxisOnly;
    private boolean mTouchEnabled = true;
    /** The handle's offset from the centre, in movement-range units. */
    private float mPan;
    private float mTilt;
    /**
     * The last reported integers, so OnMoved fires only when a rounded value changes.
     */
    private int mLastPan;
    private int mLastTilt;

    public ViewJoystick(Context context) {
        super(context);
    }

    public ViewJoystick(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnJostickMovedListener(JoystickMovedListener listener) {
        mListener = listener;
    }

    public void setMovementRange(int movementRange) {
        mMovementRange = movementRange;
    }

    public void setXAxisInverted(boolean inverted) {
        mXAxisInverted = inverted;
    }

    public void setYAxisInverted(boolean inverted) {
        mYAxisInverted = inverted;
    }

    public void setMoveOnAxisOnly(boolean moveOnAxisOnly) {
        mMoveOnAxisOnly = moveOnAxisOnly;
    }

    /** The handle image, drawn at width x height dp times scale. */
    public void setImage(int drawableRes, int width, int height, int scale) {
        // Density times scale turns dp into pixels; 40 dp on a density-2 screen at scale 1 gives
        // an 80-pixel handle.
        float density = getResources().getDisplayMetrics().density * scale;
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), drawableRes);
        mHandle = Bitmap.createScaledBitmap(bitmap, Math.round(width * density), Math.round(height * density), true);
        invalidate();
    }

    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
        invalidate();
    }

    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    public void returnHandleToCenter() {
        moveTo(0, 0);
        if (mListener != null) {
            mListener.OnReturnedToCenter();
        }
    }

    /** Moves the handle as a drag would; values past the movement range stop at its edge. */
    public void setPosition(float pan, float tilt) {
        moveTo(pan, tilt);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mTouchEnabled) {
            return false;
        }
        // The radius is half the shorter side, so the circle fits a non-square view.
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // This is pixels per unit: a 200-pixel view with range 10 gives 10, so a touch 50
                // pixels right of centre sets pan to 5.
                float unit = radius / mMovementRange;
                moveTo((event.getX() - getWidth() / 2f) / unit, (event.getY() - getHeight() / 2f) / unit);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mListener != null) {
                    // The release is reported before recentering, so listeners see OnReleased,
                    // possibly OnMoved(0,0), and then OnReturnedToCenter.
                    mListener.OnReleased();
                }
                returnHandleToCenter();
                return true;
        }
        return false;
    }

    private void moveTo(float pan, float tilt) {
        if (mMoveOnAxisOnly) {
            // A tie keeps pan, and (3, -5) becomes (0, -5).
            if (Math.abs(pan) >= Math.abs(tilt)) {
                tilt = 0;
            } else {
                pan = 0;
            }
        }
        double length = Math.hypot(pan, tilt);
        // The vector is scaled back onto the rim with its direction kept; with range 10, (12, 16)
        // has length 20 and becomes (6, 8).
        if (length > mMovementRange) {
            pan = (float) (pan * mMovementRange / length);
            tilt = (float) (tilt * mMovementRange / length);
        }
        mPan = pan;
        mTilt = tilt;
        invalidate();
        // Inversion changes only what is reported; the drawn handle still follows the finger.
        int reportedPan = Math.round(mXAxisInverted ? -pan : pan);
        int reportedTilt = Math.round(mYAxisInverted ? -tilt : tilt);
        if (mListener != null && (reportedPan != mLastPan || reportedTilt != mLastTilt)) {
            mListener.OnMoved(reportedPan, reportedTilt);
        }
        mLastPan = reportedPan;
        mLastTilt = reportedTilt;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        int alpha = mPaint.getAlpha();
        // The paint is shared with the handle, and setColor also replaces alpha, so the alpha
        // chosen through setAlpha is saved and put back.
        mPaint.setColor(0xFFC8EEF6);
        mPaint.setAlpha(alpha);
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, mPaint);
        if (mHandle != null) {
            float unit = radius / mMovementRange;
            // The bitmap is centred on the handle position converted back to pixels.
            canvas.drawBitmap(mHandle, getWidth() / 2f + mPan * unit - mHandle.getWidth() / 2f,
                    getHeight() / 2f + mTilt * unit - mHandle.getHeight() / 2f, mPaint);
        }
    }
}
