package com.calsalor;

import android.os.Bundle;

import java.io.IOException;

/**
 * Stand-in for the sign-in/photo service's client (its asynchronous half): runs a Facebook
 * request on a thread of its own and hands the answer to a listener on that thread.
 */
public class AsyncFacebookRunner {

    /** Told of a request's answer, or of its failure. */
    public interface RequestListener {
        void onComplete(String response, Object state);
        void onIOException(IOException e, Object state);
    }

    private final Facebook fb;

    public AsyncFacebookRunner(Facebook fb) {
        this.fb = fb;
    }

    public void request(final String graphPath, final RequestListener listener) {
        new Thread() {
            @Override
            public void run() {
                try {
                    listener.onComplete(fb.request(graphPath, new Bundle(), "GET"), null);
                } catch (IOException e) {
                    listener.onIOException(e, null);
                }
            }
        }.start();
    }
}
