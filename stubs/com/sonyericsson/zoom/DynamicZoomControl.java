package com.sonyericsson.zoom;

/**
 * Replacement for the zoom library's control: changes a ZoomState by zoom and pan steps, keeping
 * the zoom between 1 and 16 and the visible part inside the content.
 */
public class DynamicZoomControl {
    private static final float MIN_ZOOM = 1f;
    private static final float MAX_ZOOM = 16f;

    private final ZoomState mState = new ZoomState();
    private AspectQuotient mAspectQuotient = new AspectQuotient();

    public ZoomState getZoomState() {
        return mState;
    }

    public void setAspectQuotient(AspectQuotient aspectQuotient) {
        mAspectQuotient = aspectQuotient;
    }

    /**
     * Multiplies the zoom by f, keeping the point (x, y) of the view (0..1 of its width and height)
     * over the same part of the content.
     */
    public void zoom(float f, float x, float y) {
        float aq = mAspectQuotient.get();
        float prevZoomX = mState.getZoomX(aq);
        float prevZoomY = mState.getZoomY(aq);
        mState.setZoom(Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, mState.getZoom() * f)));
        float zoomX = mState.getZoomX(aq);
        float zoomY = mState.getZoomY(aq);
        mState.setPanX(mState.getPanX() + (x - 0.5f) * (1f / prevZoomX - 1f / zoomX));
        mState.setPanY(mState.getPanY() + (y - 0.5f) * (1f / prevZoomY - 1f / zoomY));
        limitPan();
        mState.notifyObservers();
    }

    /** Moves the visible part by dx, dy (fractions of the view's width and height). */
    public void pan(float dx, float dy) {
        float aq = mAspectQuotient.get();
        mState.setPanX(mState.getPanX() + dx / mState.getZoomX(aq));
        mState.setPanY(mState.getPanY() + dy / mState.getZoomY(aq));
        limitPan();
        mState.notifyObservers();
    }

    private void limitPan() {
        float aq = mAspectQuotient.get();
        mState.setPanX(limit(mState.getPanX(), mState.getZoomX(aq)));
        mState.setPanY(limit(mState.getPanY(), mState.getZoomY(aq)));
    }

    /** A content smaller than the view stays centred; a larger one may not pull its edge inside. */
    private static float limit(float pan, float zoom) {
        float half = 0.5f / zoom;
        if (half >= 0.5f) return 0.5f;
        return Math.max(half, Math.min(1f - half, pan));
    }
}
