package com.calsalor;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

/**
 * Logs in through the sign-in client when there is no valid session, otherwise logs out; the
 * saved session (SessionStore) and SessionEvents' listeners follow. Its face shows which it will
 * do.
 */
public class LoginButton extends Button {

    private Activity mActivity;
    private Facebook mFb;
    private String[] mPermissions;

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * activityCode is the request code of a separate sign-in screen; the client signs in at once,
     * so none is opened.
     */
    public void init(final Activity activity, final int activityCode, final Facebook fb,
            final String[] permissions) {
        mActivity = activity;
        mFb = fb;
        mPermissions = permissions;
        showFace();
        setOnClickListener(new ButtonOnClickListener());
    }

    private void showFace() {
        boolean in = mFb.isSessionValid();
        setBackgroundResource(in ? R.drawable.logout : R.drawable.login);
        setText(in ? "Log out" : "Log in");
    }

    private final class ButtonOnClickListener implements View.OnClickListener {
        public void onClick(View v) {
            if (mFb.isSessionValid()) {
                SessionEvents.onLogoutBegin();
                mFb.logout(getContext());
                SessionStore.clear(getContext());
                showFace();
                SessionEvents.onLogoutFinish();
            } else {
                mFb.authorize(mActivity, mPermissions, new LoginDialogListener());
            }
        }
    }

    private final class LoginDialogListener implements Facebook.DialogListener {
        public void onComplete(Bundle values) {
            SessionStore.save(mFb, getContext());
            showFace();
            SessionEvents.onLoginSuccess();
        }

        public void onError(String error) {
            SessionEvents.onLoginError(error);
        }
    }
}
