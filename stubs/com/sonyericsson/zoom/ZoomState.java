package com.sonyericsson.zoom;

import java.util.Observable;

/**
 * Replacement for the zoom library's state: zoom level and pan centre (0..1 of the content's width
 * and height). Setters mark the state changed; the caller sends notifyObservers().
 */
public class ZoomState extends Observable {
    private float mZoom = 1f;
    private float mPanX = 0.5f;
    private float mPanY = 0.5f;

    public float getZoom() {
        return mZoom;
    }

    public void setZoom(float zoom) {
        if (zoom != mZoom) {
            mZoom = zoom;
            setChanged();
        }
    }

    public float getPanX() {
        return mPanX;
    }

    public void setPanX(float panX) {
        if (panX != mPanX) {
            mPanX = panX;
            setChanged();
        }
    }

    public float getPanY() {
        return mPanY;
    }

    public void setPanY(float panY) {
        if (panY != mPanY) {
            mPanY = panY;
            setChanged();
        }
    }

    /** Horizontal zoom relative to the view; at zoom 1 the content just fits the view. */
    public float getZoomX(float aspectQuotient) {
        return Math.min(mZoom, mZoom * aspectQuotient);
    }

    /** Vertical zoom relative to the view; at zoom 1 the content just fits the view. */
    public float getZoomY(float aspectQuotient) {
        return Math.min(mZoom, mZoom / aspectQuotient);
    }
}
