package com.sonyericsson.zoom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.util.Observable;
import java.util.Observer;

/**
 * Replacement for the zoom library's view: draws the part of its bitmap that a ZoomState selects
 * and redraws whenever that state changes.
 */
public class ImageZoomView extends View implements Observer {
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Rect mRectSrc = new Rect();
    private final Rect mRectDst = new Rect();
    private final AspectQuotient mAspectQuotient = new AspectQuotient();
    private Bitmap mBitmap;
    private ZoomState mState;

    public ImageZoomView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImage(Bitmap bitmap) {
        mBitmap = bitmap;
        updateAspectQuotient();
        invalidate();
    }

    public void setZoomState(ZoomState state) {
        if (mState != null) mState.deleteObserver(this);
        mState = state;
        mState.addObserver(this);
        invalidate();
    }

    public AspectQuotient getAspectQuotient() {
        return mAspectQuotient;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        updateAspectQuotient();
    }

    private void updateAspectQuotient() {
        if (mBitmap != null) {
            mAspectQuotient.updateAspectQuotient(getWidth(), getHeight(), mBitmap.getWidth(), mBitmap.getHeight());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mBitmap == null || mBitmap.isRecycled() || mState == null) return;
        int viewW = getWidth();
        int viewH = getHeight();
        int bmW = mBitmap.getWidth();
        int bmH = mBitmap.getHeight();
        float aq = mAspectQuotient.get();
        // View pixels per bitmap pixel in each direction.
        float zoomX = mState.getZoomX(aq) * viewW / bmW;
        float zoomY = mState.getZoomY(aq) * viewH / bmH;

        mRectSrc.left = (int) (mState.getPanX() * bmW - viewW / (zoomX * 2));
        mRectSrc.top = (int) (mState.getPanY() * bmH - viewH / (zoomY * 2));
        mRectSrc.right = (int) (mRectSrc.left + viewW / zoomX);
        mRectSrc.bottom = (int) (mRectSrc.top + viewH / zoomY);
        mRectDst.set(getPaddingLeft(), getPaddingTop(), viewW - getPaddingRight(), viewH - getPaddingBottom());

        // Where the selected part reaches past the bitmap, both rectangles shrink to the bitmap.
        if (mRectSrc.left < 0) {
            mRectDst.left += -mRectSrc.left * zoomX;
            mRectSrc.left = 0;
        }
        if (mRectSrc.right > bmW) {
            mRectDst.right -= (mRectSrc.right - bmW) * zoomX;
            mRectSrc.right = bmW;
        }
        if (mRectSrc.top < 0) {
            mRectDst.top += -mRectSrc.top * zoomY;
            mRectSrc.top = 0;
        }
        if (mRectSrc.bottom > bmH) {
            mRectDst.bottom -= (mRectSrc.bottom - bmH) * zoomY;
            mRectSrc.bottom = bmH;
        }
        canvas.drawBitmap(mBitmap, mRectSrc, mRectDst, mPaint);
    }

    public void update(Observable observable, Object data) {
        invalidate();
    }
}
