package com.calsalor;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Photos' thumbnails and framed copies, and the sign-in service's answers.
 */
public final class Util {

    /** Thumbnails live in a hidden folder beside CalsaLorPics, so no listing shows them as photos. */
    static final String THUMBS_FOLDER = ".CalsaLorThumbs";

    /** /x/CalsaLorPics/cheese1.jpg gives /x/.CalsaLorThumbs/cheese1.jpg. */
    public static String thumbFromName(String photoPath) {
        File photo = new File(photoPath);
        File folder = photo.getParentFile();
        File base = folder == null ? null : folder.getParentFile();
        return new File(new File(base, THUMBS_FOLDER), photo.getName()).getPath();
    }

    /** /x/CalsaLorPics/cheese1.jpg gives /x/CalsaLorPics/cheese1_frame.jpg, beside the photo. */
    public static String frameFromName(String photoPath) {
        int dot = photoPath.lastIndexOf('.');
        if (dot <= photoPath.lastIndexOf('/')) dot = photoPath.length();
        return photoPath.substring(0, dot) + "_frame.jpg";
    }

    /**
     * Parses the sign-in/photo service's answer. An answer that reports an error (an "error"
     * object, "error_code"/"error_msg" fields, or the text "false") throws FacebookError.
     */
    public static JSONObject parseJson(String response) throws JSONException, FacebookError {
        if (response.equals("false")) throw new FacebookError("request failed", "", 0);
        JSONObject json = new JSONObject(response);
        if (json.has("error")) {
            JSONObject error = json.getJSONObject("error");
            throw new FacebookError(error.optString("message"), error.optString("type"), error.optInt("code"));
        }
        if (json.has("error_code") || json.has("error_msg")) {
            throw new FacebookError(json.optString("error_msg"), "", json.optInt("error_code"));
        }
        return json;
    }

    /** Longest side of a thumbnail; the gallery shows each one unscaled in a 150x150 cell. */
    static final int THUMB_SIZE = 150;

    /**
     * Writes bm, scaled to fit THUMB_SIZE, as a JPEG at thumbFromName(photoPath), making the
     * thumbnails folder if needed. bm itself is left as it is.
     */
    static boolean writeThumb(Bitmap bm, String photoPath) {
        try {
            float scale = Math.min(1f, (float) THUMB_SIZE / Math.max(bm.getWidth(), bm.getHeight()));
            Bitmap thumb = Bitmap.createScaledBitmap(bm,
                    Math.max(1, Math.round(bm.getWidth() * scale)),
                    Math.max(1, Math.round(bm.getHeight() * scale)), true);
            File file = new File(thumbFromName(photoPath));
            file.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(file);
            try {
                return thumb.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                out.close();
                if (thumb != bm) thumb.recycle();
            }
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Draws the frame image at framePath, scaled to the photo's size, over the photo at photoPath
     * and writes the result as a JPEG of the given quality at frameFromName(photoPath), with its
     * thumbnail. Returns false when either file is missing or can't be decoded, or the copy can't
     * be written. The caller announces the new file to the media scanner.
     */
    public static boolean frameIt(String photoPath, String framePath, int quality,
            Context context, ContentResolver contentResolver,
            Resources resources) {
        if (photoPath == null || framePath == null
                || !new File(photoPath).isFile() || !new File(framePath).isFile()) return false;
        Bitmap photo = BitmapFactory.decodeFile(photoPath);
        Bitmap frame = BitmapFactory.decodeFile(framePath);
        Bitmap framed = null;
        try {
            if (photo == null || frame == null) return false;
            framed = photo.copy(Bitmap.Config.ARGB_8888, true);
            Canvas canvas = new Canvas(framed);
            canvas.drawBitmap(frame, null,
                    new Rect(0, 0, framed.getWidth(), framed.getHeight()),
                    new Paint(Paint.FILTER_BITMAP_FLAG));
            String framedPath = frameFromName(photoPath);
            FileOutputStream out = new FileOutputStream(framedPath);
            boolean written;
            try {
                written = framed.compress(Bitmap.CompressFormat.JPEG, quality, out);
            } finally {
                out.close();
            }
            return written && writeThumb(framed, framedPath);
        } catch (IOException e) {
            return false;
        } catch (OutOfMemoryError e) {
            return false;
        } finally {
            if (photo != null) photo.recycle();
            if (frame != null) frame.recycle();
            if (framed != null) framed.recycle();
        }
    }
}
