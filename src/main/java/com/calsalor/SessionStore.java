package com.calsalor;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The app's saved session: upload state, unfinished uploads, owned add-ons, custom responses and
 * the signed-in user, kept in one SharedPreferences file.
 */
public class SessionStore {

    private static final String KEY = "calsalor-session";
    private static final String UPLOAD_STATE = "uploadstate";
    private static final String OWNED_ADDONS = "ownedaddons";
    private static final String RESPONSES = "responses";
    private static final String USER_ID = "userid";
    private static final String ACCESS_TOKEN = "access_token";
    private static final String ACCESS_EXPIRES = "access_expires";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
    }

    public static String getUploadState(Context context) {
        return prefs(context).getString(UPLOAD_STATE, null);
    }

    public static boolean setUploadState(String state, Context context) {
        return prefs(context).edit().putString(UPLOAD_STATE, state).commit();
    }

    /**
     * Stores the paths still queued, joined by newlines, under UploadProvider.KEY.
     */
    public static boolean saveDanglingUploads(List<?> files, Context context) {
        StringBuilder joined = new StringBuilder();
        for (Object file : files) {
            if (joined.length() > 0) joined.append('\n');
            joined.append(file);
        }
        return prefs(context).edit().putString(UploadProvider.KEY, joined.toString()).commit();
    }

    public static ArrayList<String> getDanglingUploads(Context context) {
        String joined = prefs(context).getString(UploadProvider.KEY, "");
        ArrayList<String> files = new ArrayList<String>();
        if (joined.length() > 0) {
            files.addAll(Arrays.asList(joined.split("\n")));
        }
        return files;
    }

    public static void clearDanglingUploads(Context context) {
        prefs(context).edit().remove(UploadProvider.KEY).commit();
    }

    public static String getOwnedAddons(Context context) {
        return prefs(context).getString(OWNED_ADDONS, "");
    }

    public static boolean setOwnedAddons(String owned, Context context) {
        return prefs(context).edit().putString(OWNED_ADDONS, owned).commit();
    }

    public static String getResponses(Context context) {
        return prefs(context).getString(RESPONSES, "");
    }

    public static boolean saveResponses(String responses, Context context) {
        return prefs(context).edit().putString(RESPONSES, responses).commit();
    }

    public static boolean saveUserID(String userId, Context context) {
        return prefs(context).edit().putString(USER_ID, userId).commit();
    }

    public static String restoreUserID(Context context) {
        return prefs(context).getString(USER_ID, "");
    }

    /** Puts the saved session (token, expiry) back into the client; true if it is valid. */
    public static boolean restore(Facebook session, Context context) {
        session.setAccessToken(prefs(context).getString(ACCESS_TOKEN, null));
        session.setAccessExpires(prefs(context).getLong(ACCESS_EXPIRES, 0));
        return session.isSessionValid();
    }

    public static boolean save(Facebook session, Context context) {
        return prefs(context).edit().putString(ACCESS_TOKEN, session.getAccessToken())
                .putLong(ACCESS_EXPIRES, session.getAccessExpires()).commit();
    }

    public static void clear(Context context) {
        prefs(context).edit().remove(ACCESS_TOKEN).remove(ACCESS_EXPIRES).commit();
    }
}
