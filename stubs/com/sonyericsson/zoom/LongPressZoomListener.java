package com.sonyericsson.zoom;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.calsalor.ZoomImageActivity;

/**
 * Replacement for the zoom library's touch listener: a drag pans; after a long press, sliding up
 * zooms in, sliding down zooms out and sliding sideways pans, all through a DynamicZoomControl.
 * The activity hears zoomStarted() when such a zoom begins.
 */
public class LongPressZoomListener implements View.OnTouchListener {
    private static final int MODE_UNDEFINED = 0;
    private static final int MODE_PAN = 1;
    private static final int MODE_ZOOM = 2;
    /** Sliding the whole view height zooms by this factor. */
    private static final float ZOOM_PER_HEIGHT = 20f;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final int mLongPressTimeout;
    private final int mTouchSlop;
    private DynamicZoomControl mZoomControl;
    private ZoomImageActivity mActivity;
    private int mMode = MODE_UNDEFINED;
    private float mDownX, mDownY, mX, mY;

    private final Runnable mLongPressRunnable = new Runnable() {
        public void run() {
            mMode = MODE_ZOOM;
            if (mActivity != null) mActivity.zoomStarted();
        }
    };

    public LongPressZoomListener(Context context) {
        mLongPressTimeout = ViewConfiguration.getLongPressTimeout();
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setZoomControl(DynamicZoomControl control, ZoomImageActivity activity) {
        mZoomControl = control;
        mActivity = activity;
    }

    public boolean onTouch(View v, MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
            mDownX = mX = x;
            mDownY = mY = y;
            mMode = MODE_UNDEFINED;
            mHandler.postDelayed(mLongPressRunnable, mLongPressTimeout);
            break;
        case MotionEvent.ACTION_MOVE:
            float dx = (x - mX) / v.getWidth();
            float dy = (y - mY) / v.getHeight();
            if (mMode == MODE_UNDEFINED) {
                if (Math.hypot(x - mDownX, y - mDownY) < mTouchSlop) break;
                mHandler.removeCallbacks(mLongPressRunnable);
                mMode = MODE_PAN;
            }
            if (mZoomControl != null && v.getWidth() > 0 && v.getHeight() > 0) {
                if (mMode == MODE_ZOOM) {
                    mZoomControl.zoom((float) Math.pow(ZOOM_PER_HEIGHT, -dy), mDownX / v.getWidth(), mDownY / v.getHeight());
                    mZoomControl.pan(-dx, 0);
                } else {
                    mZoomControl.pan(-dx, -dy);
                }
            }
            mX = x;
            mY = y;
            break;
        // Lifting the finger here only ends the gesture, so a pan stops where it is; the zoom
        // library's own listener also starts a fling from the finger's speed at this point.
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            mHandler.removeCallbacks(mLongPressRunnable);
            mMode = MODE_UNDEFINED;
            break;
        }
        return true;
    }
}
