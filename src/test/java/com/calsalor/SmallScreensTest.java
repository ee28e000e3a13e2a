/*
 * Robolectric tests for the help screen, the feedback form, one-line comment entry, custom
 * responses and the hardware camera button. Each test builds its activity through create, start
 * and resume, then acts through real view clicks and typed text. It checks what the activity
 * leaves behind: the intents it started, its result code and extras, whether it is finishing, and
 * values kept in SessionStore. The camera test changes the static CameraActivity.hardlaunch and
 * always puts it back.
 */
package com.calsalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Help, contact form, one-line entry, custom responses and the hardware camera button. */
@RunWith(RobolectricTestRunner.class)
public class SmallScreensTest {

    /**
     * Sets the text directly on the view, without key events; the cast throws if the id is not an
     * EditText.
     */
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static void click(Activity a, int id) {
        // performClick runs the click listener synchronously, so the assertions that follow
        // already see its effects.
        a.findViewById(id).performClick();
    }

    @Test
    public void helpJumpsToEachSectionAndOpensLinks() {
        help a = Robolectric.buildActivity(help.class).setup().get();
        ScrollView sv = (ScrollView) a.findViewById(R.id.helpoptionsview);
        // A fixed, short viewport so that the sections lie inside the scroll range.
        sv.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        // Without measure and layout, every child top would be 0 and the scroll range would be
        // empty.
        sv.layout(0, 0, 320, 100);
        // This is the largest offset the ScrollView accepts, the content height minus the
        // 100-pixel viewport; 2000 pixels of content gives 1900, and any scrollTo beyond that is
        // clamped.
        int max = sv.getChildAt(0).getHeight() - 100;
        // Each pair is a button id and the section it should scroll to, listed top to bottom as
        // the loop requires.
        int[][] jumps = {
            {R.id.MainScreen, R.id.mainhelp}, {R.id.galleryhelpbtn, R.id.galleryhelp},
            {R.id.zoomhelpbtn, R.id.zoomhelp}, {R.id.uploadhelpbtn, R.id.uploadhelp},
            {R.id.notifyhelpbtn, R.id.notifyhelp}, {R.id.takehelpbtn, R.id.takehelp},
            {R.id.jpeghelpbtn, R.id.jpeghelp}, {R.id.reshelpbtn, R.id.reshelp},
            {R.id.settingshelpbtn, R.id.settingshelp}, {R.id.tipshelpbtn, R.id.tipshelp}};
        int lastTop = 0;
        for (int[] j : jumps) {
            int top = a.findViewById(j[1]).getTop();
            // Tops must rise strictly, and top - 10 must fit within max, or the clamped scroll
            // would not equal the expected value.
            assertTrue("sections follow one another", top > lastTop && top - 10 < max);
            lastTop = top;
            click(a, j[0]);
            // help.java lands 10 pixels above the section's top.
            assertEquals(top - 10, sv.getScrollY());
        }
        // The contents button returns the view to the very top.
        click(a, R.id.HelpToc);
        assertEquals(0, sv.getScrollY());

        click(a, R.id.bloghelpbtn);
        // getNextStartedActivity removes the intent it returns, so the next call sees the video
        // link and not this one again.
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(a.getString(R.string.website), web.getDataString());
        click(a, R.id.videohelpbtn);
        assertEquals(a.getString(R.string.vids), shadowOf(a).getNextStartedActivity().getDataString());

        click(a, R.id.helpreturn);
        // The return button only finishes the screen.
        assertTrue(a.isFinishing());
    }

    @Test
    public void formSendsFeedbackMail() {
        FormActivity a = Robolectric.buildActivity(FormActivity.class).setup().get();
        type(a, R.id.EditTextName, "Ann Lee");
        type(a, R.id.EditTextEmail, "ann@example.org");
        type(a, R.id.EditTextFeedbackBody, "Focus is slow");
        ((Spinner) a.findViewById(R.id.SpinnerFeedbackType)).setSelection(1);
        ((CheckBox) a.findViewById(R.id.CheckBoxResponse)).setChecked(true);
        // Sending builds the mail from every field and finishes the form.
        click(a, R.id.ButtonSendFeedback);

        // The form hands the ACTION_SEND intent to a chooser, so the mail itself is the chooser's
        // EXTRA_INTENT.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // Spinner position 1 selects the label in feedbacktype2, which must appear in both the
        // subject and the body.
        String type = a.getString(R.string.feedbacktype2);
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains(type));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The body carries the name, the address, the message, the type label and the text for a
        // checked response box.
        for (String part : new String[] {"Ann Lee", "ann@example.org", "Focus is slow", type,
                a.getString(R.string.feedbackmessagebody_responseyes)}) {
            assertTrue(part, body.contains(part));
        }
        assertTrue(a.isFinishing());
    }

    @Test
    public void commentReturnsTypedTextOrEmpty() {
        // The second pass checks that an empty field comes back as "" and not null; each pass uses
        // a fresh activity.
        for (String text : new String[] {"Beach day", ""}) {
            Comment a = Robolectric.buildActivity(Comment.class).setup().get();
            type(a, R.id.commentText, text);
            click(a, R.id.submitComment);
            assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
            assertEquals(text, shadowOf(a).getResultIntent().getStringExtra("returnedTitle"));
            assertTrue(a.isFinishing());
        }
    }

    @Test
    public void customResponsesSaveOrCancel() {
        // The application context reads the saved responses without going through either activity.
        Context ctx = RuntimeEnvironment.getApplication();
        CustomResponses a = Robolectric.buildActivity(CustomResponses.class).setup().get();
        // The newline checks that multi-line text is returned and stored unchanged.
        type(a, R.id.customText, "Smile!\nSay cheese");
        click(a, R.id.submitCustom);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("Smile!\nSay cheese", shadowOf(a).getResultIntent().getStringExtra("returnedResponses"));
        // Submitting stores the text as well as returning it.
        assertEquals("Smile!\nSay cheese", SessionStore.getResponses(ctx));

        // The next visit starts from the saved text; cancel keeps it and returns "".
        CustomResponses b = Robolectric.buildActivity(CustomResponses.class).setup().get();
        assertEquals("Smile!\nSay cheese", ((EditText) b.findViewById(R.id.customText)).getText().toString());
        type(b, R.id.customText, "changed");
        // Cancelling discards the edit: the result is "" and the stored text stays the earlier
        // one.
        click(b, R.id.returnBtn);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(b).getResultCode());
        assertEquals("", shadowOf(b).getResultIntent().getStringExtra("returnedResponses"));
        assertEquals("Smile!\nSay cheese", SessionStore.getResponses(ctx));
        assertTrue(b.isFinishing());
    }

    @Test
    public void cameraButtonOpensCameraOnlyWhenHardLaunchIsOn() {
        Application app = RuntimeEnvironment.getApplication();
        // A one-element array lets the anonymous receiver count deliveries.
        final int[] lowerSeen = {0};
        IntentFilter lower = new IntentFilter(Intent.ACTION_CAMERA_BUTTON);
        // A negative priority places this receiver after those at default or higher priority, so
        // it sees the intent only when no earlier receiver aborts the ordered broadcast.
        lower.setPriority(-1);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                lowerSeen[0]++;
            }
        }, lower);
        // hardlaunch is static and outlives this test, so it is saved here and restored in
        // finally.
        boolean saved = CameraActivity.hardlaunch;
        try {
            CameraActivity.hardlaunch = true;
            // The broadcast is ordered so that a receiver ahead of this one can abort it.
            app.sendOrderedBroadcast(new Intent(Intent.ACTION_CAMERA_BUTTON), null);
            // Delivery is queued on the main looper and happens only when the looper runs.
            ShadowLooper.idleMainLooper();
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(CameraActivity.class.getName(), started.getComponent().getClassName());
            // An activity started from the application context, not from an activity, needs
            // FLAG_ACTIVITY_NEW_TASK.
            assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
            // A count still at 0 shows that the app's receiver aborted the broadcast.
            assertEquals("the broadcast stops at the app's receiver", 0, lowerSeen[0]);

            CameraActivity.hardlaunch = false;
            app.sendOrderedBroadcast(new Intent(Intent.ACTION_CAMERA_BUTTON), null);
            ShadowLooper.idleMainLooper();
            // With hardlaunch off, nothing is started and the broadcast reaches the lower receiver
            // exactly once.
            assertNull(shadowOf(app).getNextStartedActivity());
            assertEquals(1, lowerSeen[0]);
        } finally {
            CameraActivity.hardlaunch = saved;
        }
    }
}
