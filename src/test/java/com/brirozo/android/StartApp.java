/*
 * Launches the activity, lets its loop run about two seconds of real time, copies the frame on
 * show from the display stub, tears the activity down and writes the copy as a PNG.
 */
package com.brirozo.android;

import android.graphics.Bitmap;
import android.view.ViewGroup;

import com.brirozo.android.stubs.ShadowDisplaySurface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: runs the app under Robolectric, the host here, for about two seconds and writes the
 * frame on show to target/screen.png. Not a test: it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void run() throws Exception {
        ActivityController<BriroZoActivity> app = Robolectric.buildActivity(BriroZoActivity.class);
        app.create().start().resume().visible();
        Thread.sleep(2000);
        ViewGroup content = app.get().findViewById(android.R.id.content);
        ShadowDisplaySurface display = Shadow.extract(content.getChildAt(0));
        // frameOnShow returns a copy, so the bitmap is still usable after the destroy below.
        Bitmap frame = display.frameOnShow();
        app.pause().stop().destroy();
        // The relative path resolves against the working directory the test runs in.
        File out = new File("target/screen.png").getAbsoluteFile();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality of 100 is ignored.
            frame.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("The screen is in " + out);
    }
}
