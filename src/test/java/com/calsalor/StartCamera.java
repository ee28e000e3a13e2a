/*
 * Renders the launcher camera screen in Robolectric, using native graphics at 800 by 480
 * landscape, and saves it as a PNG. The steps run in order: register the media provider, build the
 * activity, drive the preview's surface callbacks by hand, run the queued main-thread work, then
 * draw the decor view into a bitmap and write the file.
 */
package com.calsalor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import com.calsalor.host.MediaProviderStandIn;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: launches the launcher activity in its host (Robolectric) as Android would, does the
 * host's part (media provider, surface callbacks) and writes what the screen shows to
 * target/camera-screen.png. Run with: mvn -q test -Dtest=StartCamera
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class StartCamera {

    @Test
    public void start() throws Exception {
        // Registering the provider first means it is in place before the activity starts.
        Robolectric.setupContentProvider(MediaProviderStandIn.class, "media");
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        Preview preview = (Preview) ((ViewGroup) activity.findViewById(R.id.previewholder)).getChildAt(0);
        // The callbacks are invoked directly: created first, then changed with the preview's
        // laid-out size.
        preview.surfaceCreated(preview.getHolder());
        preview.surfaceChanged(preview.getHolder(), 0, preview.getWidth(), preview.getHeight());
        // Runs work posted during setup, so the picture includes its effect.
        ShadowLooper.idleMainLooper();

        View screen = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        File png = new File("target", "camera-screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Camera screen written to " + png);
    }
}
