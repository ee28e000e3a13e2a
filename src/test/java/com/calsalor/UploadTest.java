/*
 * Robolectric tests drive the upload screen, the upload service and its status screen against the
 * Facebook client, which keeps each album as a folder under the calsalor.photos.dir system
 * property. setUp points that property at a fresh temporary folder and resets the static state
 * these classes share: the client's session, the screen's bound service, the upload queue and the
 * error flag. Helpers write real PNGs of chosen widths, so the width of the shown bitmap tells
 * which photo is on screen. Upload work runs on the service's uploadThread, so tests poll or join
 * it and then idle the main looper before checking views.
 */
package com.calsalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The upload jobs: the upload screen (ViewImageActivity), the upload service (UploadProvider)
 * and its status screen (UploadingMsg), through the sign-in/photo service's stand-in. The test
 * plays the host: it builds the service, hands its binder to bindService and runs its start.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    /**
     * JUnit makes these folders new for each test and deletes them afterwards, so albums and
     * photos never carry over from one test to the next.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private File pics;
    /**
     * JUnit builds a new instance for each test, so this is null until start runs; the upload test
     * needs it to turn the screen mid-upload.
     */
    private ActivityController<ViewImageActivity> controller;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Facebook.request reads this property on every call, so setting it here gives each test
        // an empty album list before any request is made.
        System.setProperty("calsalor.photos.dir", tmp.newFolder("service").getPath());
        pics = tmp.newFolder("CalsaLorPics");
        // Clears the shared client's token and expiry, so every request answers error 190 until a
        // test signs in again.
        CameraActivity.mFacebook.logout(app);
        ViewImageActivity.mBoundService = null;
        // These are static on UploadProvider and would otherwise keep the previous test's queue
        // and error flag.
        UploadProvider.clearUploadQueue();
        UploadProvider.uperrors = false;
    }

    /** A real PNG, w pixels wide; w 0 gives an empty file. */
    private String photo(String name, int w) throws Exception {
        File f = new File(pics, name);
        // A zero-length file becomes an empty picture, which photos.upload refuses with error 324.
        if (w == 0) f.createNewFile();
        else ImageIO.write(new BufferedImage(w, 20, BufferedImage.TYPE_INT_RGB), "png", f);
        return f.getPath();
    }

    private ViewImageActivity start(String... files) {
        Intent i = new Intent(app, ViewImageActivity.class);
        // With no files, the intent has no selectedfiles extra at all;
        // withoutExtrasTheScreenFollowsTheRunningUpload relies on this.
        if (files.length > 0) i.putStringArrayListExtra("selectedfiles", new ArrayList<String>(Arrays.asList(files)));
        controller = Robolectric.buildActivity(ViewImageActivity.class, i).setup();
        return controller.get();
    }

    private static String text(Object view) {
        return ((TextView) view).getText().toString();
    }

    private void idle() {
        // Runs every task due on the paused main looper; work posted from other threads reaches
        // the views only after this.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Logs in with the screen's button and waits for "me" to answer. */
    private void login(ViewImageActivity a) throws Exception {
        a.findViewById(R.id.login).performClick();
        // The saved user id stays empty until the answer has been stored, which happens off the
        // test thread; polling every 10 ms fails after 501 empty checks, about five seconds.
        for (int n = 0; SessionStore.restoreUserID(app).length() == 0; n++) {
            if (n > 500) fail("no answer from me");
            Thread.sleep(10);
        }
        // The pause gives the answering code time to finish after saving the id, and idle then
        // runs whatever it posted to the main looper.
        Thread.sleep(50);
        idle();
    }

    /** Creates the service as the host does and hands its binder to bindService. */
    private UploadProvider bindableService() {
        UploadProvider s = Robolectric.buildService(UploadProvider.class).create().get();
        // Registering the binder makes a later bindService for this component connect to this very
        // instance, the same one on which the test later calls onStartCommand.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UploadProvider.class),
                s.onBind(new Intent()));
        return s;
    }

    private JSONArray albums() throws Exception {
        Bundle p = new Bundle();
        p.putString("method", "photos.getAlbums");
        // A null graphPath with photos.getAlbums lists each folder that holds album.json; an
        // album's size is its file count minus one for album.json.
        return new JSONArray(CameraActivity.mFacebook.request(null, p, "POST"));
    }

    private static String notifyText() {
        // custNotify stays null until the service sets it; applying it to a fresh layout builds
        // the notification's view so that its text can be read.
        View v = UploadProvider.custNotify.apply(RuntimeEnvironment.getApplication(), new FrameLayout(RuntimeEnvironment.getApplication()));
        return text(v.findViewById(R.id.notifytext));
    }

    @Test
    public void loginShowsUploadAndSavesUserIdLogoutHidesIt() throws Exception {
        ViewImageActivity a = start(photo("a.png", 40));
        View upload = a.findViewById(R.id.uploadButton);
        assertEquals(View.INVISIBLE, upload.getVisibility());
        assertEquals("Log in", text(a.findViewById(R.id.login)));

        login(a);
        assertEquals(View.VISIBLE, upload.getVisibility());
        assertEquals("Log out", text(a.findViewById(R.id.login)));
        // Asks the client directly for the id it gives this machine's user, a hash of user.name,
        // to compare with the id the screen saved.
        String me = CameraActivity.mFacebook.request("me", null, "GET");
        assertEquals(new JSONObject(me).getString("id"), SessionStore.restoreUserID(app));
        assertEquals("1 photos(s) ready for Facebook Uploading.", text(a.findViewById(R.id.txt)));

        // The same button, now labelled Log out, signs out on a second click.
        a.findViewById(R.id.login).performClick();
        assertEquals(View.INVISIBLE, upload.getVisibility());
        assertEquals("You have logged out! ", text(a.findViewById(R.id.txt)));
        // restore returning false shows that the saved session was cleared as well, not only the
        // client's token.
        assertFalse(SessionStore.restore(CameraActivity.mFacebook, app));
    }

    @Test
    public void uploadSendsEachPhotoToTheAlbumFoundByNameRetryingAndGoingOnWhenTheScreenTurns() throws Exception {
        String a = photo("a.png", 40), b = photo("b.png", 80);
        ViewImageActivity act = start(a, b);
        login(act);
        String album = text(act.findViewById(R.id.album));
        Bundle p = new Bundle();
        p.putString("method", "photos.createAlbum");
        // The album is made beforehand under the upper-cased name; the single album found at the
        // end shows that the upload reused it instead of creating a second one.
        p.putString("name", album.toUpperCase());
        CameraActivity.mFacebook.request(null, p, "POST");
        // Bound before the click, so the screen's bindService reaches this instance.
        UploadProvider service = bindableService();

        act.findViewById(R.id.uploadButton).performClick();
        // The click only asks for the service to start; the test takes that intent from the shadow
        // and delivers it itself.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(album, started.getStringExtra("fbalbum"));
        assertEquals(Arrays.asList(a, b), started.getStringArrayListExtra("selectedfiles"));
        File second = new File(b), away = new File(b + ".away");
        second.renameTo(away); // b can't be read: the upload waits to retry it
        service.onStartCommand(started, 0, 1);
        // Waits up to about five seconds for the notification to enter retry mode, meaning the
        // worker has failed on b; only then is b put back, so the retry path is really taken.
        for (int n = 0; UploadProvider.custNotify == null || !notifyText().startsWith("In Retry Mode..."); n++) {
            if (n > 500) fail("no retry");
            Thread.sleep(10);
        }
        Configuration turned = new Configuration(act.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Turns the screen while the worker waits to retry, so the checks below cover an upload
        // that spans a configuration change.
        controller.configurationChange(turned);
        away.renameTo(second);
        // join returns quietly after 15 seconds even if the worker is still running, so a stuck
        // upload shows up as failing assertions below, not here.
        service.uploadThread.join(15000);
        idle();

        assertEquals("Uploading Complete.", text(act.findViewById(R.id.txt)));
        assertEquals("stopped", SessionStore.getUploadState(app));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals("Direct FB Uploading...(2 of 2)", notifyText());
        assertEquals(1, albums().length());
        JSONObject got = albums().getJSONObject(0);
        assertEquals(2, got.getInt("size"));
        // The client saved each upload as PID.jpg in album-AID; the two jpg sizes must add up to
        // exactly the two PNGs, so a photo sent twice after the retry would make the sum too
        // large.
        File[] sent = new File(System.getProperty("calsalor.photos.dir"), "album-" + got.getString("aid")).listFiles();
        long bytes = 0;
        for (File f : sent) if (f.getName().endsWith(".jpg")) bytes += f.length();
        assertEquals(new File(a).length() + new File(b).length(), bytes);
    }

    @Test
    public void refusedUploadKeepsTheRestAndShowsTheError() throws Exception {
        String a = photo("a.png", 40), empty = photo("b.png", 0), c = photo("c.png", 40);
        // Any non-null token with an expiry a minute ahead makes isSessionValid true, so the
        // service can upload without the screen's sign-in.
        CameraActivity.mFacebook.setAccessToken("token");
        CameraActivity.mFacebook.setAccessExpires(System.currentTimeMillis() + 60000);
        Intent i = new Intent(app, UploadProvider.class);
        i.putExtra("fbalbum", "Trip");
        i.putExtra("postrainslide", "false");
        i.putExtra("genrainslide", "false");
        i.putStringArrayListExtra("selectedfiles", new ArrayList<String>(Arrays.asList(a, empty, c)));
        // Unlike bindableService, this hands the intent to onStartCommand with startId 1.
        UploadProvider service = Robolectric.buildService(UploadProvider.class, i).create().startCommand(0, 1).get();
        Thread worker = service.uploadThread; // let go (null) once it has ended
        if (worker != null) worker.join(10000);

        // The empty b.png is refused with error 324; it and the photo after it, c, are kept as
        // dangling uploads, while a, sent before the refusal, is not.
        assertEquals(Arrays.asList(empty, c), SessionStore.getDanglingUploads(app));
        assertEquals(0, UploadProvider.queueCount());
        assertEquals("Network Error Processing: Checked photos pending.", notifyText());
        assertNotNull(shadowOf((android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(UploadProvider.UPLOADINGID));
        // No album existed, so one was made under the fbalbum extra's name, holding only a.
        assertEquals("Trip", albums().getJSONObject(0).getString("name"));
        assertEquals(1, albums().getJSONObject(0).getInt("size"));

        // The host restarts the sticky service after a kill with no intent: nothing is left to do.
        UploadProvider restarted = Robolectric.buildService(UploadProvider.class).create().get();
        assertEquals(Service.START_NOT_STICKY, restarted.onStartCommand(null, 0, 2));
        assertTrue(shadowOf(restarted).isStoppedBySelf());
    }

    /** The host lists the uploader as started, as while an upload runs. */
    private void uploaderRunning() {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, UploadProvider.class);
        info.started = true;
        // Code that asks the ActivityManager for running services now sees the uploader as
        // started, with no bound connection needed.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
    }

    @Test
    public void fromTheCameraWhileUploadingTheNewPhotosGoToTheRunningUploaderBeforeTheBindConnects() throws Exception {
        bindableService();
        uploaderRunning();
        CameraActivity.mFacebook.setAccessToken("token"); // signed in earlier
        CameraActivity.mFacebook.setAccessExpires(System.currentTimeMillis() + 60000);
        // Saves the session to the store before the screen opens, as an earlier sign-in would
        // have.
        SessionStore.save(CameraActivity.mFacebook, app);
        String a = photo("a.png", 40);
        Intent i = new Intent(app, ViewImageActivity.class).putExtra("fromcamera", true)
                .putStringArrayListExtra("selectedfiles", new ArrayList<String>(Arrays.asList(a)));
        ViewImageActivity act = Robolectric.buildActivity(ViewImageActivity.class, i).setup().get();
        java.util.List<Intent> started = shadowOf(app).getAllStartedServices(); // the binds, then the start
        // The last started intent carries the new photo, so the screen handed it to the running
        // uploader by starting it, not through the bind.
        assertEquals(Arrays.asList(a), started.get(started.size() - 1).getStringArrayListExtra("selectedfiles"));
        assertEquals("Upload Started", text(act.findViewById(R.id.txt)));
    }

    @Test
    public void backDuringUploadAsksBeforeAbortingEvenBeforeTheBindConnects() throws Exception {
        Robolectric.buildService(UploadProvider.class).create();
        // The service exists, but bindService now fails for it, leaving the screen without a
        // binder.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, UploadProvider.class)); // not connected yet
        uploaderRunning();
        String a = photo("a.png", 40);
        ViewImageActivity act = start(a);
        idle();
        // A photo in the static queue marks the upload as unfinished, so back must ask first.
        UploadProvider.uploadQ.add(a);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

        // True means the key was consumed, so back did not close the screen.
        assertTrue(act.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Abort Uploading?", shadowOf(ask).getMessage().toString());
        // The negative button declines, and the queued photo stays.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(1, UploadProvider.queueCount());

        assertTrue(act.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        // Confirming clears the queue, sets the upload state to stopped and stops the service.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, UploadProvider.queueCount());
        assertEquals("stopped", SessionStore.getUploadState(app));
        // The stop was asked for through Context.stopService, since the shadow records it as a
        // stopped service.
        assertEquals(UploadProvider.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void withoutExtrasTheScreenFollowsTheRunningUpload() throws Exception {
        bindableService();
        String a = photo("a.png", 40);
        UploadProvider.uploadQ.add(a);
        // Static progress as if the second of two photos were uploading; the screen's text is
        // built from these two values.
        UploadProvider.uploadSize = 2;
        UploadProvider.uploadMsg = " of 2";
        ViewImageActivity act = start();
        idle();
        assertEquals("Uploading...(2 of 2)", text(act.findViewById(R.id.txt)));
        assertEquals(View.INVISIBLE, act.findViewById(R.id.uploadButton).getVisibility());
        // Photos are shown at half their width: 20 here means the 40-pixel a.png.
        assertEquals(20, shown(act));
        fling(act, 400, 100);
        // A left fling leaves the same photo in place, since no selection came with the intent.
        assertEquals(20, shown(act));
    }

    private static int shown(ViewImageActivity act) {
        return ((BitmapDrawable) ((ImageView) act.findViewById(R.id.image)).getDrawable()).getBitmap().getWidth();
    }

    /** A sideways fling across the photo, below the screen's buttons and album field. */
    private static void fling(ViewImageActivity act, float from, float to) {
        long t = SystemClock.uptimeMillis();
        // Down, move and up 50 ms apart at y 300; from greater than to is a leftward fling, which
        // the fling test shows moves to the next photo.
        act.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 300, 0));
        act.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (from + to) / 2, 300, 0));
        act.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, to, 300, 0));
    }

    @Test
    public void flingMovesBetweenSelectedPhotosAndStopsAtTheEnds() throws Exception {
        ViewImageActivity act = start(photo("a.png", 40), photo("b.png", 80));
        assertEquals(20, shown(act));
        // A rightward fling on the first photo stays put and vibrates for 50 ms.
        fling(act, 100, 400);
        assertEquals(20, shown(act));
        assertEquals(50, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        fling(act, 400, 100);
        // A leftward fling moves to b.png: 80 pixels wide, shown as 40.
        assertEquals(40, shown(act));
        // A further leftward fling on the last photo stays on b.png.
        fling(act, 400, 100);
        assertEquals(40, shown(act));
        fling(act, 100, 400);
        assertEquals(20, shown(act));
    }

    @Test
    public void statusScreenShowsRetriesAndErrorAndAbortClearsTheQueue() throws Exception {
        UploadProvider.retrycount = 3;
        UploadProvider.uperrors = true;
        UploadProvider.uperrormsg = "<uploading>Broken pipe";
        UploadProvider.uploadQ.add("x.jpg");
        Robolectric.buildService(UploadProvider.class).create();
        UploadingMsg m = Robolectric.setupActivity(UploadingMsg.class);
        assertEquals("Retries = 3", text(m.findViewById(R.id.retries)));
        assertEquals("<uploading>Broken pipe", text(m.findViewById(R.id.details)));
        m.findViewById(R.id.abortBtn).performClick();
        assertEquals(0, UploadProvider.queueCount());
        assertTrue(m.isFinishing());
        // The pause before the uploader is stopped holds no thread: the click has returned first.
        assertNull(shadowOf(app).getNextStoppedService());
        // Moving the main looper's clock on two seconds runs the delayed stop, so the delay is two
        // seconds or less.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(UploadProvider.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void parseJsonThrowsFacebookErrorOnAnErrorAnswer() throws Exception {
        // A bare false, a Graph error object and an old-style error_code answer must each raise
        // FacebookError; text that is not JSON raises JSONException, and only a normal object
        // comes back parsed.
        for (String answer : new String[] {"false", "{\"error\":{\"type\":\"OAuthException\",\"message\":\"bad\"}}",
                "{\"error_code\":324,\"error_msg\":\"Requires upload file\"}"}) {
            try {
                Util.parseJson(answer);
                fail(answer);
            } catch (FacebookError expected) {
            }
        }
        try {
            Util.parseJson("{oops");
            fail();
        } catch (JSONException expected) {
        }
        assertEquals("7", Util.parseJson("{\"id\":\"7\"}").getString("id"));
    }
}
