/*
 * Launches BriroZoActivity under Robolectric and checks it as a player would: frames come from the
 * ShadowDisplaySurface stub, the engine's state from the first line of NativeBriroZo's text frame,
 * and sounds from players recorded as in AudioEngineTest. Helpers turn game points and control
 * positions into view pixels, and checks poll with waitFor because the loop runs in real time.
 */
package com.brirozo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.brirozo.android.demo.R;
import com.brirozo.android.stubs.ShadowDisplaySurface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class BriroZoActivityTest {
    private final List<MediaPlayer> players = new CopyOnWriteArrayList<>();
    private ActivityController<BriroZoActivity> app;
    private BriroZoView view;
    private ShadowDisplaySurface display;

    @Before
    public void recordPlayers() throws IOException {
        AudioEngineTest.recordPlayers(players);
    }

    @After
    public void close() {
        // app stays null if a test fails before launch; otherwise the activity goes through pause,
        // stop and destroy so nothing carries into the next test.
        if (app != null)
            app.pause().stop().destroy();
    }

    private void launch() throws InterruptedException {
        app = Robolectric.buildActivity(BriroZoActivity.class).create().start().resume().visible();
        ViewGroup content = app.get().findViewById(android.R.id.content);
        view = (BriroZoView) content.getChildAt(0);
        // The cast in extract holds only while the view is shadowed by ShadowDisplaySurface.
        display = Shadow.extract(view);
        waitFor(() -> display.frameOnShow() != null);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 100 polls 50 ms apart, about five seconds, and then one last check that fails the
        // test.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
            Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }

    /** The engine's status line: the square's x and y, the tick count and the save files found. */
    private static int[] status() {
        Matcher m = Pattern.compile("x=(\\d+) y=(\\d+) tick=(\\d+) saves=(\\d+)")
                .matcher(NativeBriroZo.nativeGetTextFrame()[0]);
        assertTrue(m.matches());
        return new int[] { Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
                Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)) };
    }

    private float scale() {
        return Math.min(view.getWidth() / 1280f, view.getHeight() / 720f);
    }

    /** The colour on show at a point of the 1280x720 game space, letterboxed into the view. */
    private int gamePixel(Bitmap frame, float x, float y) {
        // Centres the scaled game area. A 1920x1200 view gives a scale of min(1.5, 1.667) = 1.5
        // and a 1920x1080 area with 60-pixel bars above and below, so game point (640, 200) reads
        // view pixel (960, 360).
        return frame.getPixel(
                (int) ((view.getWidth() - 1280 * scale()) / 2 + x * scale()),
                (int) ((view.getHeight() - 720 * scale()) / 2 + y * scale()));
    }

    /** The colour on show at the centre of the square, which is 64 game pixels wide. */
    private int square() {
        int[] s = status();
        return gamePixel(display.frameOnShow(), s[0] + 32, s[1] + 32);
    }

    /** Where the view lays out the dpad's centre (0, 1) and button Z's centre and radius (2-4). */
    private float[] controls() {
        // All sizes scale with the shorter view side. For 720, the margin is 25.2, the dpad size
        // 90 and Z's radius 41.04, which puts the dpad centre 146.7 in from the left and bottom.
        float unit = Math.min(view.getWidth(), view.getHeight());
        float margin = unit * 0.035f;
        float dSize = unit * 0.125f;
        float aSize = dSize * 0.456f;
        return new float[] { margin + dSize * 1.35f, view.getHeight() - margin - dSize * 1.35f,
                view.getWidth() - margin - aSize, view.getHeight() - margin - aSize * 2.10f,
                aSize };
    }

    private boolean zHighlighted() {
        float[] c = controls();
        // Samples a point 0.6 radius above Z's centre and counts the button as highlighted when
        // red exceeds blue by more than 40.
        int color = display.frameOnShow().getPixel((int) c[2], (int) (c[3] - c[4] * 0.6f));
        return Color.red(color) > Color.blue(color) + 40;
    }

    /** Sends a touch with one pointer for each x, y pair, ids 0 up. */
    private void touch(int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            ids[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, count, ids, coords, 0, 0, 1, 1, 0,
                0, InputDevice.SOURCE_TOUCHSCREEN, 0));
    }

    private static boolean near(int expected, int actual) {
        for (int shift = 0; shift < 32; shift += 8) {
            // Compares each of the four bytes of the colour and allows a difference of 3. Against
            // 0xFF1E3A5F, 0xFF1D3C5F passes and 0xFF1E3A64 fails.
            if (Math.abs((expected >>> shift & 0xFF) - (actual >>> shift & 0xFF)) > 3)
                return false;
        }
        return true;
    }

    @Test
    public void launchInstallsSaveFilesBeforeTheEngineStartsAndPostsFrames() throws Exception {
        Path system = RuntimeEnvironment.getApplication().getFilesDir().toPath().resolve("system");
        Files.createDirectories(system);
        Files.writeString(system.resolve("save0.dat"), "mine");
        launch();
        assertEquals(R.mipmap.ic_launcher, app.get().getApplicationInfo().icon);
        assertEquals(R.style.AppTheme, app.get().getApplicationInfo().theme);
        // Five saves are counted, including the one written before launch, and that file keeps its
        // content, so installing leaves existing files alone.
        assertEquals(5, status()[3]);
        assertEquals("mine", Files.readString(system.resolve("save0.dat")));
        assertEquals("slot 3\n", Files.readString(system.resolve("save3.dat")));
        assertTrue(Files.exists(system.resolve("system.dat")));
    }

    @Test
    public void frameShowsBackgroundSquareAndStatusLetterboxed() throws Exception {
        launch();
        waitFor(() -> near(0xFFFFD040, square())
                && near(0xFF1E3A5F, gamePixel(display.frameOnShow(), 640, 200)));
        Bitmap frame = display.frameOnShow();
        // Pixels at the view's top and bottom edges must be black bars, so the view here is taller
        // than 16:9.
        assertEquals(Color.BLACK, frame.getPixel(view.getWidth() / 2, 1));
        assertEquals(Color.BLACK, frame.getPixel(view.getWidth() / 2, view.getHeight() - 2));
        boolean white = false;
        for (int x = 400; x < 880; x++) {
            for (int y = 8; y < 60; y++)
                white |= gamePixel(frame, x, y) == Color.WHITE;
        }
        assertTrue(white);
    }

    @Test
    public void touchPressesTheControlsUnderEachFingerAndLiftingReleases() throws Exception {
        launch();
        float[] c = controls();
        int[] start = status();
        // A touch at mid-width a third of the way down should hit no control: the position is
        // unchanged, Z is not lit and the square's red stays above 200.
        touch(MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 3f);
        Thread.sleep(200);
        assertEquals(start[0], status()[0]);
        assertEquals(start[1], status()[1]);
        assertFalse(zHighlighted());
        assertTrue(Color.red(square()) > 200);
        touch(MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 3f);

        // Two radii right of and above the dpad centre: a diagonal press that should raise x and
        // lower y.
        float dx = c[0] + c[4] * 2, dy = c[1] - c[4] * 2;
        touch(MotionEvent.ACTION_DOWN, dx, dy);
        // A pointer-down or pointer-up for the second pointer must carry its index in the action's
        // index bits.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        touch(MotionEvent.ACTION_POINTER_DOWN | second, dx, dy, c[2], c[3]);
        // Holding Z should drop the square's red below 100 and start the se 0 sound.
        waitFor(() -> zHighlighted() && Color.red(square()) < 100);
        waitFor(() -> players.stream().anyMatch(p -> shadowOf(p).getState() == State.STARTED
                && shadowOf(p).getDataSource().equals(DataSource.toDataSource("sound/se/0.wav"))));
        int[] moved = status();
        assertTrue(moved[0] > start[0]);
        assertTrue(moved[1] < start[1]);

        touch(MotionEvent.ACTION_POINTER_UP | second, dx, dy, c[2], c[3]);
        waitFor(() -> !zHighlighted() && Color.red(square()) > 200);
        // With Z lifted, the dpad finger is still down, so x keeps growing.
        waitFor(() -> status()[0] > moved[0]);
        touch(MotionEvent.ACTION_UP, dx, dy);
        // The first sleep lets any tick in flight finish; after it, x must hold still once every
        // finger is up.
        Thread.sleep(100);
        int x = status()[0];
        Thread.sleep(100);
        assertEquals(x, status()[0]);
    }

    @Test
    public void pauseStopsTheLoopAndEverySoundAndResumeRestartsIt() throws Exception {
        launch();
        waitFor(() -> !players.isEmpty() && shadowOf(players.get(0)).getState() == State.STARTED);
        // From pause on, the tick count and the frame on show must stay the same for 200 ms, and
        // the bgm player must be released.
        app.pause();
        Bitmap paused = display.frameOnShow();
        int ticks = status()[2];
        Thread.sleep(200);
        assertEquals(ticks, status()[2]);
        assertTrue(paused.sameAs(display.frameOnShow()));
        assertEquals(State.END, shadowOf(players.get(0)).getState());

        app.resume();
        waitFor(() -> status()[2] > ticks);
    }
}
