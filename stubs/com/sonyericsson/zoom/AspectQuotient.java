package com.sonyericsson.zoom;

/**
 * Replacement for the zoom library's aspect quotient: the content's aspect ratio divided by the
 * view's. The view updates it when its size or image changes; the control and the zoom state's
 * getZoomX/getZoomY read it.
 */
public class AspectQuotient {
    private float mAspectQuotient = 1f;

    public float get() {
        return mAspectQuotient;
    }

    /** Leaves the quotient as it is while the view or the content has no size yet. */
    public void updateAspectQuotient(float viewWidth, float viewHeight, float contentWidth, float contentHeight) {
        if (viewWidth <= 0 || viewHeight <= 0 || contentWidth <= 0 || contentHeight <= 0) return;
        mAspectQuotient = (contentWidth / contentHeight) / (viewWidth / viewHeight);
    }
}
