package com.calsalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.sonyericsson.zoom.ZoomState;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

/** The camera screen, with the test as host: surface callbacks, autofocus result, JPEG bytes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraTest {
    File pics = new File(Environment.getExternalStorageDirectory(), "CalsaLorPics");
    File frames = new File(Environment.getExternalStorageDirectory(), "CalsaLorFrames");
    ActivityController<CameraActivity> controller;
    CameraActivity activity;
    Preview preview;

    @Before
    @After
    public void resetStatics() {
        CameraActivity.useFrames = false;
        CameraActivity.curFrame = 0;
    }

    /** Opens the screen and plays the host's surface callbacks, as the start command does. */
    void open() {
        openBeforeSurface();
        preview.surfaceCreated(preview.getHolder());
        preview.surfaceChanged(preview.getHolder(), 0, 640, 480);
    }

    void openBeforeSurface() {
        controller = Robolectric.buildActivity(CameraActivity.class).setup();
        activity = controller.get();
        preview = activity.preview;
    }

    List<String> spoken() {
        return shadowOf(activity.tts).getSpokenTextList();
    }

    static byte[] png(int color) {
        Bitmap bm = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bm.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    static byte[] jpeg() {
        Bitmap bm = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bm.eraseColor(0xFF2040D0);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    void putFrame(String name) throws Exception {
        frames.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(frames, name));
        out.write(png(0x80FF0000));
        out.close();
    }

    void swipe(float fromX, float fromY, float toX, float toY) {
        preview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        preview.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    @Test
    public void shutterFocusesAndSavesPhotoWithThumbnailAndFramedCopy() throws Exception {
        putFrame("defaultframethumb1.png");
        CameraActivity.useFrames = true;
        open();
        Camera camera = preview.camera;
        assertTrue(shadowOf(camera).isPreviewing());
        assertTrue(spoken().contains("Camera ready"));
        assertEquals(View.INVISIBLE, activity.focusing.getVisibility());

        View shutter = activity.findViewById(R.id.ClickButton);
        shutter.performClick();
        shutter.performClick(); // ignored: the first press is still focusing
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
        assertEquals(View.VISIBLE, activity.focusing.getVisibility());
        assertEquals(1, Collections.frequency(spoken(), "Focusing"));

        // Focus done: the camera takes the picture; Robolectric's camera hands back no bytes.
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        assertEquals("Picture not saved", ShadowToast.getTextOfLatestToast());
        assertFalse(pics.exists() && pics.list().length > 0);

        // The host's JPEG bytes for the same callback.
        activity.jpegCallback.onPictureTaken(jpeg(), camera);
        assertEquals("Picture saved", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(camera).isPreviewing());
        assertEquals(0, activity.camstate);
        File[] saved = pics.listFiles();
        File photo = null;
        for (File f : saved) if (!f.getName().contains("frame")) photo = f;
        assertTrue(photo.getPath().contains("/cheese") && photo.getName().endsWith(".jpg"));
        assertEquals(jpeg().length, photo.length());
        assertTrue(new File(Util.thumbFromName(photo.getPath())).isFile());
        assertTrue(new File(Util.frameFromName(photo.getPath())).isFile());
    }

    @Test
    public void tapFocusAndFailedFocusTakeNoPicture() {
        openBeforeSurface();
        swipe(100, 100, 110, 100); // a tap before the surface and its camera exist: nothing to focus
        preview.surfaceCreated(preview.getHolder());
        preview.surfaceChanged(preview.getHolder(), 0, 640, 480);
        Camera camera = preview.camera;
        swipe(100, 100, 110, 100); // a tap: focus only
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        assertEquals(0, activity.camstate);

        activity.findViewById(R.id.ClickButton).performClick();
        shadowOf(camera).invokeAutoFocusCallback(false, camera);
        assertEquals(View.VISIBLE, activity.focusfailed.getVisibility());
        assertTrue(spoken().contains("Focus failed"));
        assertFalse(pics.exists());
        assertEquals(0, activity.camstate);

        activity.findViewById(R.id.ClickButton).performClick();
        assertEquals(1, activity.camstate);
        assertEquals(View.VISIBLE, activity.focusing.getVisibility());
    }

    @Test
    public void swipesStepThroughOwnedFramesAndWrap() throws Exception {
        putFrame("defaultframethumb1.png");
        putFrame("retro_thumb1.png");
        putFrame("groovy_thumb1.png"); // not owned: never offered
        SessionStore.setOwnedAddons("retroframeswithcoupon", RuntimeEnvironment.getApplication());
        CameraActivity.useFrames = true;
        open();
        List<String> offered = BrowseFrames.frameList(activity);
        assertEquals(2, offered.size());
        assertEquals(offered.get(0), activity.selectedFrame);
        assertEquals(View.VISIBLE, activity.liveframe.getVisibility());
        shadowOf(Looper.getMainLooper()).idle(); // layout: the frame covers the whole preview
        assertTrue(preview.getWidth() > 0);
        assertEquals(preview.getWidth(), activity.liveframe.getWidth());
        assertEquals(preview.getHeight(), activity.liveframe.getHeight());

        swipe(400, 100, 100, 100); // right to left: next
        assertEquals(1, CameraActivity.curFrame);
        assertEquals(offered.get(1), activity.selectedFrame);
        swipe(400, 100, 100, 100);
        assertEquals(0, CameraActivity.curFrame);
        swipe(100, 100, 400, 100); // left to right: prior, wrapping back to the last
        assertEquals(1, CameraActivity.curFrame);
        assertNotNull(activity.liveframe.getDrawable());
        assertEquals(1, activity.getSharedPreferences("calsalor-camera", 0).getInt("curFrame", -1));

        // Swipe up opens the frame browser; its choice becomes the frame shown.
        swipe(200, 400, 200, 100);
        Intent browse = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BrowseFrames.class.getName(), browse.getComponent().getClassName());
        shadowOf(activity).receiveResult(browse, Activity.RESULT_OK,
                new Intent().putExtra("selectedFrame", offered.get(0)));
        assertEquals(offered.get(0), activity.selectedFrame);
    }

    /** Answers the spoken response as the speech recognizer would. */
    void answer(String heard) {
        shadowOf(Looper.getMainLooper()).idle(); // the response is spoken, then listening starts
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<String>(Arrays.asList(heard)));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
    }

    @Test
    public void menuOpensItsScreensAndTheShutterSpeaksAnAddedResponse() {
        open();
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertEquals(3, menu.size());
        activity.onOptionsItemSelected(menu.getItem(0));
        assertEquals(CustomResponses.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
        activity.onOptionsItemSelected(menu.getItem(2));
        assertEquals(CopyOfImageThumbnailsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.onOptionsItemSelected(menu.getItem(1));
        Intent comment = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Comment.class.getName(), comment.getComponent().getClassName());
        shadowOf(activity).receiveResult(comment, Activity.RESULT_OK, new Intent().putExtra("returnedTitle", ""));
        assertEquals("", SessionStore.getResponses(activity));
        shadowOf(activity).receiveResult(comment, Activity.RESULT_OK, new Intent().putExtra("returnedTitle", "Say cheese"));
        assertEquals("Say cheese", SessionStore.getResponses(activity));

        // The shutter speaks the saved response and listens: another answer takes no picture.
        activity.findViewById(R.id.ClickButton).performClick();
        assertEquals("Say cheese", shadowOf(activity.tts).getLastSpokenText());
        answer("no");
        assertEquals(0, activity.camstate);
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        // "cheese" takes it; Robolectric's camera hands back no bytes.
        activity.findViewById(R.id.ClickButton).performClick();
        answer("cheese");
        assertEquals("Picture not saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void framesTurnedOffElsewhereHideTheFrameOnResumeAndSwipesDoNothing() throws Exception {
        putFrame("defaultframethumb1.png");
        putFrame("defaultframethumb2.png");
        CameraActivity.useFrames = true;
        open();
        CameraActivity.useFrames = false; // as BrowseFrames' "off" does
        controller.pause().resume();
        preview = activity.preview;
        assertEquals(View.INVISIBLE, activity.liveframe.getVisibility());
        swipe(400, 100, 100, 100);
        assertEquals(0, CameraActivity.curFrame);
    }

    @Test
    public void zoomAndBrightnessButtonsStepTheCameraAndSayLimitAtTheEnds() {
        Camera.Parameters shared = Camera.open(0).getParameters(); // the parameters every open shares
        shared.set("zoom-supported", "true");
        shared.set("max-zoom", 1);
        shared.set("exposure-compensation", 5);
        open();
        Camera camera = preview.camera;
        TextView zoomText = (TextView) activity.findViewById(R.id.ZoomText);
        TextView brightText = (TextView) activity.findViewById(R.id.BrightText);
        assertEquals(" 1 x 2 ", zoomText.getText().toString());

        activity.findViewById(R.id.ZoomInButton).performClick();
        assertEquals(1, camera.getParameters().getZoom());
        assertEquals(" 2 x 2 ", zoomText.getText().toString());
        activity.findViewById(R.id.ZoomInButton).performClick();
        assertEquals("limit", shadowOf(activity.tts).getLastSpokenText());
        assertEquals(1, camera.getParameters().getZoom());
        activity.findViewById(R.id.ZoomOutButton).performClick();
        assertEquals(0, camera.getParameters().getZoom());
        assertEquals(" 1 x 2 ", zoomText.getText().toString());
        shadowOf(activity.tts).clearLastSpokenText();
        activity.findViewById(R.id.ZoomOutButton).performClick();
        assertEquals("limit", shadowOf(activity.tts).getLastSpokenText());

        activity.findViewById(R.id.BrightButton).performClick();
        assertEquals(6, camera.getParameters().getExposureCompensation());
        assertEquals("  6  ", brightText.getText().toString());
        shadowOf(activity.tts).clearLastSpokenText();
        activity.findViewById(R.id.BrightButton).performClick();
        assertEquals("limit", shadowOf(activity.tts).getLastSpokenText());
        activity.findViewById(R.id.DimButton).performClick();
        assertEquals(5, camera.getParameters().getExposureCompensation());
        assertEquals("  5  ", brightText.getText().toString());
    }

    @Test
    public void pinchSetsTheCameraZoomToItsLevelWithinTheCameraRange() {
        Camera.Parameters shared = Camera.open(0).getParameters();
        shared.set("max-zoom", 30);
        open();
        ZoomState pinch = new ZoomState();
        preview.setZoomState(pinch);
        pinch.setZoom(2f);
        pinch.notifyObservers(); // a camera with no "zoom" parameter is left alone
        assertNull(preview.camera.getParameters().get("zoom"));

        shared.set("zoom", 0);
        pinch.setZoom(2.5f);
        pinch.notifyObservers();
        assertEquals("2.5", preview.camera.getParameters().get("zoom"));
        pinch.setZoom(40f);
        pinch.notifyObservers();
        assertEquals("30.0", preview.camera.getParameters().get("zoom"));
    }
}
