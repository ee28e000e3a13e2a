package com.calsalor;

import android.util.Log;

import java.io.IOException;

/**
 * Leaves onComplete to the app's listeners and only logs a request that failed.
 */
public abstract class BaseRequestListener implements AsyncFacebookRunner.RequestListener {

    public void onIOException(IOException e, Object state) {
        Log.e("Facebook", "Request failed: " + e.getMessage());
    }
}
