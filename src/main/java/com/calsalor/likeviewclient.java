/*
 * Loads each link a WebView is asked to follow into that same WebView.
 */
package com.calsalor;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class likeviewclient extends WebViewClient
{
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        view.loadUrl(url);
        return true;   
    }
}
