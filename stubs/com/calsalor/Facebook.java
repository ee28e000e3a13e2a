package com.calsalor;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the sign-in/photo service's client, which is not rebuilt here. Signing in signs in
 * the local user (this machine's user name) at once; the photo service keeps each album as a
 * folder (album-AID, holding album.json and each uploaded picture as PID.jpg) under the folder
 * that the Java system property calsalor.photos.dir names (default java.io.tmpdir). Every answer
 * is the service's JSON text; without a valid session every request answers an error.
 */
public class Facebook {

    /** How long a sign-in lasts. */
    static final long SESSION_MILLIS = 24L * 60 * 60 * 1000;

    private final String mAppId;
    private String mAccessToken = null;
    private long mAccessExpires = 0;

    /** Told how a sign-in went. */
    public interface DialogListener {
        void onComplete(Bundle values);
        void onError(String error);
    }

    public Facebook(String appId) {
        mAppId = appId;
    }

    public boolean isSessionValid() {
        return mAccessToken != null && System.currentTimeMillis() < mAccessExpires;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public void setAccessToken(String token) {
        mAccessToken = token;
    }

    public long getAccessExpires() {
        return mAccessExpires;
    }

    public void setAccessExpires(long time) {
        mAccessExpires = time;
    }

    /**
     * Signs the local user in at once, granting the permissions asked, and tells the listener on
     * the calling thread. A client without an app id is refused.
     */
    public void authorize(Activity activity, String[] permissions, DialogListener listener) {
        if (mAppId == null || mAppId.length() == 0) {
            listener.onError("No app id");
            return;
        }
        mAccessToken = UUID.randomUUID().toString();
        mAccessExpires = System.currentTimeMillis() + SESSION_MILLIS;
        Bundle values = new Bundle();
        values.putString("access_token", mAccessToken);
        values.putLong("expires", mAccessExpires);
        listener.onComplete(values);
    }

    public void logout(Context context) {
        mAccessToken = null;
        mAccessExpires = 0;
    }

    /**
     * Answers graphPath "me" with the local user's id and name; with graphPath null, params
     * "method" names a photo method: photos.getAlbums, photos.createAlbum (name, description) or
     * photos.upload (aid, picture bytes).
     */
    public String request(String graphPath, Bundle params, String method) throws IOException {
        try {
            if (!isSessionValid()) {
                return error(190, "Invalid or expired session");
            }
            if ("me".equals(graphPath)) {
                return new JSONObject().put("id", userId()).put("name", userName()).toString();
            }
            String call = params == null ? null : params.getString("method");
            if (graphPath != null || call == null) {
                return error(100, "Unknown path " + graphPath);
            }
            if (call.equals("photos.getAlbums")) {
                JSONArray albums = new JSONArray();
                File[] folders = photosDir().listFiles();
                if (folders != null) {
                    for (File folder : folders) {
                        if (new File(folder, "album.json").isFile()) {
                            albums.put(readAlbum(folder));
                        }
                    }
                }
                return albums.toString();
            }
            if (call.equals("photos.createAlbum")) {
                String name = params.getString("name");
                if (name == null || name.length() == 0) {
                    return error(100, "Album name required");
                }
                String aid = userId() + "_" + System.nanoTime();
                File folder = albumDir(aid);
                if (!folder.mkdirs()) {
                    throw new IOException("Cannot create " + folder);
                }
                JSONObject album = new JSONObject().put("aid", aid).put("name", name)
                        .put("description", params.getString("description")).put("owner", userId());
                write(new File(folder, "album.json"), album.toString().getBytes("UTF-8"));
                return readAlbum(folder).toString();
            }
            if (call.equals("photos.upload")) {
                String aid = params.getString("aid");
                byte[] picture = params.getByteArray("picture");
                if (aid == null || !new File(albumDir(aid), "album.json").isFile()) {
                    return error(120, "Invalid album id");
                }
                if (picture == null || picture.length == 0) {
                    return error(324, "Requires upload file");
                }
                String pid = aid + "_" + System.nanoTime();
                File photo = new File(albumDir(aid), pid + ".jpg");
                write(photo, picture);
                return new JSONObject().put("pid", pid).put("aid", aid).put("owner", userId())
                        .put("src", photo.toURI().toString()).toString();
            }
            return error(3, "Unknown method " + call);
        } catch (JSONException e) {
            throw new IOException(e.getMessage());
        }
    }

    private static String error(int code, String msg) throws JSONException {
        return new JSONObject().put("error_code", code).put("error_msg", msg).toString();
    }

    private static String userName() {
        return System.getProperty("user.name", "local");
    }

    private static String userId() {
        return Long.toString(userName().hashCode() & 0xffffffffL);
    }

    private static File photosDir() {
        return new File(System.getProperty("calsalor.photos.dir", System.getProperty("java.io.tmpdir")));
    }

    private static File albumDir(String aid) {
        return new File(photosDir(), "album-" + aid);
    }

    /** The album's saved fields plus "size", its number of photos. */
    private static JSONObject readAlbum(File folder) throws IOException, JSONException {
        File file = new File(folder, "album.json");
        byte[] bytes = new byte[(int) file.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            in.readFully(bytes);
        } finally {
            in.close();
        }
        return new JSONObject(new String(bytes, "UTF-8")).put("size", folder.list().length - 1);
    }

    private static void write(File file, byte[] bytes) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
    }
}
