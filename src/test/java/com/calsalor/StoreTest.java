/*
 * Robolectric tests for the add-on store (Addons) and the frame browser (BrowseFrames). Static
 * state is reset before each test. After each test, the billing answer is set back to unpaid, the
 * calsalor.server property is cleared and any local HttpServer is stopped. Background work such as
 * billing replies, coupon checks and pack downloads is awaited with waitFor, which keeps running
 * the main looper. Frame files live in a CalsaLorFrames folder on external storage.
 */
package com.calsalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.TextView;

import com.calsalor.host.CouponServer;
import com.calsalor.host.StoreBillingStandIn;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The add-on store (Addons) and the frame browser (BrowseFrames). */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    /**
     * Started only by tests that need a coupon or pack server; tearDown stops it.
     */
    private HttpServer server;
    /**
     * The folder BrowseFrames reads thumbnails from and unpacks packs into.
     */
    private final File frames = new File(Environment.getExternalStorageDirectory(), "CalsaLorFrames");

    @Before
    public void reset() throws Exception {
        // These statics persist across tests in the same JVM, so leftovers from one test would
        // change the next.
        Addons.ownedString = "";
        Addons.mOwnedItems.clear();
        CameraActivity.useFrames = false;
        CameraActivity.curFrame = 0;
        // savePrefs writes through the context of the last camera screen; none is open here.
        java.lang.reflect.Field f = CameraActivity.class.getDeclaredField("appContext");
        f.setAccessible(true);
        f.set(null, null);
    }

    @After
    public void tearDown() {
        StoreBillingStandIn.answerPaid(false);
        // Cleared so a later test does not reach a server this test is about to stop.
        System.clearProperty("calsalor.server");
        if (server != null) server.stop(0);
    }

    private static void waitFor(String what, Callable<Boolean> done) throws Exception {
        // Polls up to 500 times, 10 ms apart (about 5 seconds), running the main looper so results
        // posted from background threads get handled; the final assertion names what never
        // happened.
        for (int i = 0; i < 500 && !done.call(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(what, done.call());
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Builds the store and waits for its billing check and its owned-items reader. */
    private ActivityController<Addons> openStore() throws Exception {
        final ActivityController<Addons> c = Robolectric.buildActivity(Addons.class).setup();
        // The store counts as ready only when the buy button is enabled and at least one owned
        // add-on has been recorded.
        waitFor("billing supported", () -> c.get().findViewById(R.id.buy_button).isEnabled()
                && SessionStore.getOwnedAddons(c.get()).length() > 0);
        return c;
    }

    /**
     * Returns the quantity from the last row whose _id matches, or 0 when no row matches.
     */
    private static int purchased(String productId) {
        PurchaseDatabase db = new PurchaseDatabase(RuntimeEnvironment.getApplication());
        Cursor cursor = db.queryAllPurchasedItems();
        int quantity = 0;
        while (cursor.moveToNext()) {
            if (cursor.getString(cursor.getColumnIndexOrThrow("_id")).equals(productId)) {
                quantity = cursor.getInt(cursor.getColumnIndexOrThrow("quantity"));
            }
        }
        cursor.close();
        db.close();
        return quantity;
    }

    private static void enterCoupon(Addons a, String code) {
        EditText coupon = (EditText) a.findViewById(R.id.coupontext);
        // The focus is set first so that the activity treats the field as focused when the Enter
        // key arrives.
        shadowOf(a).setCurrentFocus(coupon);
        coupon.setText(code);
        // Pressing Enter in the field starts the coupon check.
        coupon.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    @Test
    public void freeFramesAreOwnedAndOpenTheBrowser() throws Exception {
        Addons a = openStore().get();
        a.findViewById(R.id.sampfree).performClick();
        assertEquals("freeframes", SessionStore.getOwnedAddons(a));
        // The owned list shows each item followed by ", ", including the last one.
        assertEquals("freeframes, ", text(a, R.id.owned_items));
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(BrowseFrames.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void purchaseIsUnpaidByDefaultAndTheLogSurvivesRotation() throws Exception {
        final ActivityController<Addons> c = openStore();
        c.get().findViewById(R.id.sampretro).performClick();
        // With the default unpaid answer, the request ends as CANCELED, nothing is recorded and no
        // browser opens.
        waitFor("purchase answered", () -> text(c.get(), R.id.log).contains("CANCELED"));
        assertTrue(text(c.get(), R.id.log).contains("retroframes: sending purchase request"));
        assertEquals(0, purchased("retroframes"));
        assertEquals("freeframes", SessionStore.getOwnedAddons(c.get()));
        assertNull(shadowOf(c.get()).getNextStartedActivity());

        // recreate destroys and rebuilds the activity, so the log text must be restored from saved
        // state.
        c.recreate();
        assertTrue(text(c.get(), R.id.log).contains("retroframes: CANCELED"));
    }

    @Test
    public void couponIsCheckedAndRedeemedWithAPaidPurchase() throws Exception {
        File codes = File.createTempFile("codes", ".txt");
        Files.write(codes.toPath(), "GOOD1\n".getBytes("UTF-8"));
        final Addons a = openStore().get();
        // Nothing listens on port 1, so the connection fails.
        System.setProperty("calsalor.server", "http://127.0.0.1:1"); // nothing listens there
        enterCoupon(a, "DOWN");
        waitFor("server down", () -> text(a, R.id.price).equals("Powerup Server Not Available"));
        // After a pause and another looper run, the failure text must still be there, with no
        // later update replacing it.
        Thread.sleep(100);
        ShadowLooper.idleMainLooper();
        assertEquals("Powerup Server Not Available", text(a, R.id.price));

        // Port 0 takes any free port; the codes file accepts only GOOD1.
        server = CouponServer.start(0, codes, null);
        System.setProperty("calsalor.server", "http://127.0.0.1:" + server.getAddress().getPort());

        enterCoupon(a, "NOPE");
        waitFor("unknown coupon", () -> text(a, R.id.price).equals("coupon not valid"));
        enterCoupon(a, "GOOD1");
        waitFor("valid coupon", () -> text(a, R.id.price).equals("powerUP!Coupons Price Accepted"));

        // From here on, purchase requests are answered as paid.
        StoreBillingStandIn.answerPaid(true);
        a.findViewById(R.id.sampgroovy).performClick();
        waitFor("paid purchase", () -> text(a, R.id.log).contains("PURCHASED"));
        // With a coupon accepted, the purchase is recorded under the coupon product id rather than
        // the plain one.
        assertEquals(1, purchased("groovyframeswithcoupon"));
        assertEquals("freeframes,groovyframeswithcoupon", SessionStore.getOwnedAddons(a));
        assertTrue(Addons.mOwnedItems.contains("groovyframeswithcoupon"));
        assertEquals("Coupon Now Redeemed", text(a, R.id.price));
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(BrowseFrames.class.getName(), next.getComponent().getClassName());
    }

    private void touch(String... names) throws Exception {
        frames.mkdirs();
        // Empty files are enough, since the browser only looks at file names.
        for (String name : names) new FileOutputStream(new File(frames, name)).close();
    }

    @Test
    public void browserListsOwnedFramesAndReturnsThePick() throws Exception {
        // retro1.png has no thumb in its name, and groovy frames are not owned, so neither should
        // be listed.
        touch("defaultframethumb.png", "free_thumb5.png", "retro_thumb05.png", "groovy_thumb5.png",
                "retro1.png");
        SessionStore.setOwnedAddons("freeframes,retroframes,festiveframes",
                RuntimeEnvironment.getApplication());
        BrowseFrames b = Robolectric.buildActivity(BrowseFrames.class).setup().get();

        Gallery g = (Gallery) b.findViewById(R.id.framesgallery);
        HashSet<String> listed = new HashSet<String>();
        for (int i = 0; i < g.getAdapter().getCount(); i++) listed.add(new File(b.tFileList.get(i)).getName());
        assertEquals(new HashSet<String>(Arrays.asList("defaultframethumb.png", "free_thumb5.png",
                "retro_thumb05.png")), listed);
        // festiveframes is owned but has no thumbnail on disk, so it is the pack offered for
        // install.
        assertEquals("Install festiveframes", ((Button) b.findViewById(R.id.installbtn)).getText().toString());

        // Picking position 1 returns that thumbnail's path and finishes the browser.
        g.performItemClick(null, 1, 1);
        assertEquals(b.tFileList.get(1), shadowOf(b).getResultIntent().getStringExtra("selectedFrame"));
        assertEquals(Activity.RESULT_OK, shadowOf(b).getResultCode());
        assertTrue(b.isFinishing());
        // The pick is also stored as the current frame index.
        assertEquals(1, CameraActivity.curFrame);
    }

    @Test
    public void framesOnAndOffAreSaved() {
        BrowseFrames b = Robolectric.buildActivity(BrowseFrames.class).setup().get();
        b.findViewById(R.id.frameson).performClick();
        assertTrue(b.getSharedPreferences("calsalor-camera", 0).getBoolean("useFrames", false));
        // Turning frames on leaves the browser open; turning them off saves the setting and closes
        // it.
        assertFalse(b.isFinishing());
        b.findViewById(R.id.framesoff).performClick();
        assertFalse(b.getSharedPreferences("calsalor-camera", 0).getBoolean("useFrames", true));
        assertTrue(b.isFinishing());
    }

    @Test
    public void installButtonUnpacksThePackServedAtTheServerSetting() throws Exception {
        File packs = Files.createTempDirectory("packs").toFile();
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(packs, "freeframes.zip")));
        // Each entry's content is its own name, so the unpacked file can be checked; the third
        // entry names a path above the folder.
        for (String name : new String[] {"free_thumb5.png", "free1.png", "../evil.png"}) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(name.getBytes("UTF-8"));
            zip.closeEntry();
        }
        zip.close();
        // The server serves the packs folder, and an empty codes file is enough here.
        server = CouponServer.start(0, File.createTempFile("codes", ".txt"), packs);
        System.setProperty("calsalor.server", "http://localhost:" + server.getAddress().getPort());
        SessionStore.setOwnedAddons("freeframes,retroframes", RuntimeEnvironment.getApplication());
        final BrowseFrames b = Robolectric.buildActivity(BrowseFrames.class).setup().get();
        final Button install = (Button) b.findViewById(R.id.installbtn);
        assertEquals("Install freeframes", install.getText().toString());

        install.performClick();
        // The button moves on to the next owned pack once the first one is installed.
        waitFor("pack installed", () -> install.getText().toString().equals("Install retroframes"));
        assertEquals("free1.png", new String(Files.readAllBytes(new File(frames, "free1.png").toPath()), "UTF-8"));
        // The entry that points above the folder must not be written into the parent.
        assertFalse(new File(frames.getParentFile(), "evil.png").exists());
        // The downloaded archive is removed after unpacking.
        assertFalse(new File(frames, "dl.zip").exists());
        // free_thumb5.png is the only unpacked thumbnail; free1.png is a frame and is not listed.
        assertEquals(1, ((Gallery) b.findViewById(R.id.framesgallery)).getAdapter().getCount());
    }
}
