/*
 * Hosts the native game on a SurfaceView, with a dedicated thread that runs fixed 15 ms logic
 * ticks through NativeBriroZo. After ticking, that thread pulls sprite records, text entries, new
 * pack paths and audio events, then paints them at about 60 fps into a letterboxed 1280x720 area.
 * Each touch event rebuilds the 14-entry pad state, sends it to native code and uses it to
 * highlight the on-screen buttons; the UI thread writes pad and the render thread reads it. The
 * surface callbacks and resume/pause start and stop the thread. The constructor copies default
 * save files into app storage before native code is initialised.
 */
package com.brirozo.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class BriroZoView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
    /**
     * Native sprite and text coordinates are in this 1280x720 space; drawFrame scales it into
     * gameRect.
     */
    private static final float GAME_W = 1280.0f;
    private static final float GAME_H = 720.0f;
    /**
     * A sprite record is 20 floats: [0] pack index, [1] texture index, then corners as x, y, u, v
     * at 3..6, 7..10, 11..14 and 15..18, and [19] the tint bits.
     */
    private static final int FRAME_STRIDE = 20;
    /**
     * Logic steps (15 ms) are shorter than display frames (16.67 ms), so a frame usually runs one
     * tick and sometimes two.
     */
    private static final long LOGIC_STEP_NS = 15_000_000L;
    private static final long DISPLAY_STEP_NS = 16_666_666L;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF gameRect = new RectF();
    private final RectF dpadRect = new RectF();
    private final Matrix shaderMatrix = new Matrix();
    private final Path quad = new Path();
    private final float[] sourcePoints = new float[6];
    private final float[] targetPoints = new float[6];
    /**
     * Caches one LightingColorFilter per 24-bit tint, so repeated tints reuse the same filter
     * object.
     */
    private final SparseArray<ColorFilter> colorFilters = new SparseArray<>();
    /**
     * Indexed by pad id: 0x00..0x03 are the dpad up, down, left and right, and the buttons use the
     * ids listed in buttons.
     */
    private final boolean[] pad = new boolean[14];
    private final TadStore textures;
    private final AudioEngine audio;
    /**
     * Array positions matter: layoutControls places each button by its index here, while pad uses
     * the id.
     */
    private final Button[] buttons = {
            new Button("Z", 0x04),
            new Button("X", 0x05),
            new Button("C", 0x06),
            new Button("F", 0x07),
            new Button("D", 0x08),
            new Button("M", 0x09),
            new Button("A", 0x0A),
            new Button("S", 0x0B),
            new Button("V", 0x0D)
    };

    private Thread thread;
    private volatile boolean running;
    /**
     * Sprite records index this array by pack number; it is only replaced when native code reports
     * more packs.
     */
    private String[] packPaths = new String[0];

    private static final class Button {
        final String label;
        final int id;
        final RectF rect = new RectF();

        Button(String label, int id) {
            this.label = label;
            this.id = id;
        }
    }

    BriroZoView(Context context) {
        super(context);
        getHolder().addCallback(this);
        setFocusable(true);
        setKeepScreenOn(true);
        // installSaveFiles runs before nativeInit, so the files directory already holds the copied
        // saves when native code gets its path.
        textures = new TadStore(context.getAssets());
        audio = new AudioEngine(context.getAssets());
        installSaveFiles(context);
        NativeBriroZo.nativeInit(context.getAssets(), context.getFilesDir().getAbsolutePath());
    }

    void resume() {
        // If the surface isn't valid yet, surfaceCreated starts the loop later instead.
        if (getHolder().getSurface().isValid())
            startLoop();
    }

    void pause() {
        // Stopping the loop first means no later tick can feed audio events after stopAll, unless
        // the join times out.
        stopLoop();
        audio.stopAll();
    }

    void close() {
        textures.close();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        startLoop();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        layoutControls(width, height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        stopLoop();
    }

    @Override
    public void run() {
        long previous = System.nanoTime();
        // Starting one full step in credit makes the first iteration tick once, so there is a
        // frame to draw immediately.
        long logicAccumulator = LOGIC_STEP_NS;
        long nextFrameAt = previous;
        float[] frame = new float[0];
        String[] textFrame = new String[0];

        while (running) {
            long now = System.nanoTime();
            // elapsed time is capped at 100 ms so a stall doesn't trigger a long catch-up burst
            logicAccumulator += Math.min(now - previous, 100_000_000L);
            previous = now;

            boolean updated = false;
            // Fixed-step catch-up: 33 ms elapsed gives two ticks and leaves 3 ms for the next
            // iteration. With the 100 ms cap, one iteration runs at most seven ticks.
            while (logicAccumulator >= LOGIC_STEP_NS) {
                NativeBriroZo.nativeTick();
                logicAccumulator -= LOGIC_STEP_NS;
                updated = true;
            }

            // When no tick ran, the previous frame and text arrays are drawn again unchanged.
            if (updated) {
                frame = NativeBriroZo.nativeGetFrame();
                textFrame = NativeBriroZo.nativeGetTextFrame();
                int newCount = NativeBriroZo.nativeGetPackCount();
                // Only paths beyond the old length are prefetched, so each pack is requested once.
                if (newCount > packPaths.length) {
                    int old = packPaths.length;
                    packPaths = NativeBriroZo.nativeGetPackPaths();
                    for (int i = old; i < packPaths.length; i++)
                        textures.prefetch(packPaths[i]);
                }
                audio.handle(NativeBriroZo.nativeGetAudioEvents());
            }

            Canvas canvas = null;
            try {
                // Hardware canvases need API 26. If locking one throws IllegalStateException, the
                // code falls back to the software lockCanvas.
                if (Build.VERSION.SDK_INT >= 26)
                    canvas = getHolder().lockHardwareCanvas();
                else
                    canvas = getHolder().lockCanvas();
            } catch (IllegalStateException ignored) {
                canvas = getHolder().lockCanvas();
            }
            try {
                // lockCanvas can return null while the surface is unavailable; that frame is
                // skipped.
                if (canvas != null)
                    drawFrame(canvas, frame, textFrame);
            } finally {
                if (canvas != null)
                    getHolder().unlockCanvasAndPost(canvas);
            }

            // Deadlines advance on a fixed 16.67 ms grid, so sleep jitter doesn't accumulate. If
            // the loop falls more than one frame behind, the grid restarts from now instead of
            // rushing frames.
            nextFrameAt += DISPLAY_STEP_NS;
            long sleepNs = nextFrameAt - System.nanoTime();
            if (sleepNs > 0) {
                try {
                    // The wait is split into milliseconds and leftover nanoseconds: 5,400,000 ns
                    // becomes sleep(5, 400000).
                    Thread.sleep(sleepNs / 1_000_000L, (int) (sleepNs % 1_000_000L));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            } else if (sleepNs < -DISPLAY_STEP_NS)
                nextFrameAt = System.nanoTime();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // State is rebuilt from every pointer still down. The lifting pointer on ACTION_POINTER_UP
        // is skipped, and on UP or CANCEL all pointers are skipped, so everything is released.
        Arrays.fill(pad, false);
        int pointerUp = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP
                ? event.getActionIndex() : -1;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (event.getActionMasked() == MotionEvent.ACTION_UP
                    || event.getActionMasked() == MotionEvent.ACTION_CANCEL
                    || i == pointerUp)
                continue;
            float x = event.getX(i);
            float y = event.getY(i);
            applyDpad(x, y);
            for (Button button : buttons) {
                if (button.rect.contains(x, y))
                    pad[button.id] = true;
            }
        }
        // All 14 states are sent on every event, including unchanged ones.
        for (int i = 0; i < pad.length; i++)
            NativeBriroZo.nativeSetButton(i, pad[i]);
        return true;
    }

    private void drawFrame(Canvas canvas, float[] frame, String[] textFrame) {
        // Lays out the controls from the canvas size if the first frame is drawn before
        // surfaceChanged has run.
        if (gameRect.isEmpty())
            layoutControls(canvas.getWidth(), canvas.getHeight());

        canvas.drawColor(Color.BLACK);
        int save = canvas.save();
        canvas.clipRect(gameRect);
        canvas.translate(gameRect.left, gameRect.top);
        // gameRect keeps the 16:9 ratio, so both axes get the same scale factor.
        canvas.scale(gameRect.width() / GAME_W, gameRect.height() / GAME_H);

        // A trailing partial record shorter than FRAME_STRIDE is ignored.
        for (int i = 0; i + FRAME_STRIDE <= frame.length; i += FRAME_STRIDE)
            drawSprite(canvas, frame, i);
        drawTexts(canvas, textFrame);
        canvas.restoreToCount(save);

        drawDpad(canvas);
        drawButtons(canvas);
    }

    private void drawSprite(Canvas canvas, float[] frame, int base) {
        int pack = (int) frame[base];
        int texture = (int) frame[base + 1];
        // Records naming a pack whose path isn't known yet are skipped.
        if (pack < 0 || pack >= packPaths.length)
            return;
        TadStore.Texture t = textures.get(packPaths[pack], texture);
        // A texture that isn't available yet is skipped for this frame.
        if (t == null)
            return;

        // Texture coordinates are fractions of the bitmap: u = 0.5 on a 256-pixel-wide bitmap
        // gives x 128.
        sourcePoints[0] = frame[base + 5] * t.bitmap.getWidth();
        sourcePoints[1] = frame[base + 6] * t.bitmap.getHeight();
        sourcePoints[2] = frame[base + 9] * t.bitmap.getWidth();
        sourcePoints[3] = frame[base + 10] * t.bitmap.getHeight();
        sourcePoints[4] = frame[base + 13] * t.bitmap.getWidth();
        sourcePoints[5] = frame[base + 14] * t.bitmap.getHeight();
        targetPoints[0] = frame[base + 3]; targetPoints[1] = frame[base + 4];
        targetPoints[2] = frame[base + 7]; targetPoints[3] = frame[base + 8];
        targetPoints[4] = frame[base + 11]; targetPoints[5] = frame[base + 12];

        shaderMatrix.reset();
        // Three corner pairs define an affine map from bitmap pixels to game space. The fourth
        // corner's texture position follows from that map. A degenerate triangle makes
        // setPolyToPoly return false, and the sprite is skipped.
        if (!shaderMatrix.setPolyToPoly(sourcePoints, 0, targetPoints, 0, 3))
            return;
        t.shader.setLocalMatrix(shaderMatrix);

        // the ARGB tint is stored bit-for-bit in the last float of the sprite record
        int packedColor = Float.floatToRawIntBits(frame[base + 19]);
        // The top byte of the tint is the alpha; the low 24 bits multiply the texture colours.
        int alpha = Color.alpha(packedColor);
        int rgb = packedColor & 0xFFFFFF;
        // The paint is shared with text and controls, so shader, filter, alpha and anti-aliasing
        // are all restored after the quad is drawn.
        paint.setAntiAlias(false);
        paint.setShader(t.shader);
        paint.setAlpha(alpha);
        // Pure white leaves the texture colours unchanged, so no filter is set; 0x808080, for
        // example, halves each channel.
        if (rgb == 0xFFFFFF)
            paint.setColorFilter(null);
        else {
            ColorFilter filter = colorFilters.get(rgb);
            if (filter == null) {
                filter = new LightingColorFilter(0xFF000000 | rgb, 0);
                colorFilters.put(rgb, filter);
            }
            paint.setColorFilter(filter);
        }

        // The outline visits corners 0, 1, 3, 2 (float offsets 3, 7, 15, 11), so it follows the
        // quad's edge when a record lists its corners as two rows of two.
        quad.reset();
        quad.moveTo(frame[base + 3], frame[base + 4]);
        quad.lineTo(frame[base + 7], frame[base + 8]);
        quad.lineTo(frame[base + 15], frame[base + 16]);
        quad.lineTo(frame[base + 11], frame[base + 12]);
        quad.close();
        canvas.drawPath(quad, paint);
        paint.setShader(null);
        paint.setColorFilter(null);
        paint.setAlpha(255);
        paint.setAntiAlias(true);
    }

    private void drawTexts(Canvas canvas, String[] textFrame) {
        // Entries come in pairs: the text, then comma-separated left, top, right, bottom, align
        // bits, ARGB colour, text size and weight. Weight 700 or more selects bold. Align bit 1
        // centres and bit 2 right-aligns horizontally; bit 4 centres vertically. Parameter lists
        // with fewer than 8 fields are skipped, and a non-numeric field throws
        // NumberFormatException, which isn't caught here.
        for (int i = 0; i + 1 < textFrame.length; i += 2) {
            String text = textFrame[i];
            String[] p = textFrame[i + 1].split(",");
            if (p.length < 8)
                continue;
            float left = Float.parseFloat(p[0]);
            float top = Float.parseFloat(p[1]);
            float right = Float.parseFloat(p[2]);
            float bottom = Float.parseFloat(p[3]);
            int align = Integer.parseInt(p[4]);
            paint.setShader(null);
            paint.setColor(Integer.parseInt(p[5]));
            paint.setTextSize(Integer.parseInt(p[6]));
            paint.setTypeface(Integer.parseInt(p[7]) >= 700 ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            paint.setTextAlign((align & 1) != 0 ? Paint.Align.CENTER :
                    (align & 2) != 0 ? Paint.Align.RIGHT : Paint.Align.LEFT);
            drawWrappedText(canvas, text, left, top, right, bottom, align);
        }
    }

    private void drawWrappedText(Canvas canvas, String text, float left, float top,
                                 float right, float bottom, int align) {
        float width = Math.max(1.0f, right - left);
        float lineHeight = paint.getFontSpacing();
        List<String> lines = new ArrayList<>();
        // The -1 limit keeps trailing empty pieces, so "a\n" yields a text line followed by a
        // blank line.
        for (String raw : text.split("\\n", -1)) {
            if (raw.length() == 0) {
                lines.add("");
                continue;
            }
            int pos = 0;
            while (pos < raw.length()) {
                // Forcing at least one character makes progress even when a single glyph is wider
                // than the box.
                int count = paint.breakText(raw, pos, raw.length(), true, width, null);
                if (count < 1)
                    count = 1;
                lines.add(raw.substring(pos, pos + count));
                pos += count;
            }
        }

        float blockHeight = lines.size() * lineHeight;
        float baseline;
        // Vertical centring: for a 100-unit box and three 20-unit lines, the offset is 20, and
        // subtracting the negative ascent puts the first baseline below the top.
        if ((align & 4) != 0)
            baseline = Math.max(0.0f, (bottom - top - blockHeight) / 2.0f) + top - paint.ascent();
        else
            baseline = top - paint.ascent();
        float x = left;
        if (paint.getTextAlign() == Paint.Align.CENTER)
            x = (left + right) / 2f;
        else if (paint.getTextAlign() == Paint.Align.RIGHT)
            x = right;
        int save = canvas.save();
        canvas.clipRect(left, top, right, bottom);
        for (String line : lines) {
            // Drawing stops at the first line whose descent would pass the bottom; the clip trims
            // any horizontal overflow.
            if (baseline + paint.descent() > bottom)
                break;
            canvas.drawText(line, x, baseline, paint);
            baseline += lineHeight;
        }
        canvas.restoreToCount(save);
    }

    private void startLoop() {
        // Prevents a second render thread when both resume and surfaceCreated start the loop.
        if (running)
            return;
        running = true;
        thread = new Thread(this, "SODOM-R");
        thread.start();
    }

    private void stopLoop() {
        running = false;
        if (thread == null)
            return;
        try {
            // Waits up to 1.5 s; the reference is dropped even if the thread is still running.
            thread.join(1500);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        thread = null;
    }

    private void layoutControls(int width, int height) {
        // Letterboxing: a 2400x1080 surface gives scale min(1.875, 1.5) = 1.5, a 1920x1080 area,
        // and a left edge at 240.
        float scale = Math.min(width / GAME_W, height / GAME_H);
        float drawW = GAME_W * scale;
        float drawH = GAME_H * scale;
        gameRect.set((width - drawW) / 2f, (height - drawH) / 2f,
                (width + drawW) / 2f, (height + drawH) / 2f);

        // Controls are sized from the shorter side. For 1080 this gives margin 37.8, dSize 135 and
        // a dpad 364.5 wide.
        float unit = Math.min(width, height);
        float margin = unit * 0.035f;
        float dSize = unit * 0.125f;
        dpadRect.set(margin, height - margin - dSize * 2.7f, margin + dSize * 2.7f, height - margin);
        float centerX = dpadRect.centerX();
        // For a 1080 short side, small is about 50.2. The row above the dpad holds A, D and S,
        // with D raised and 5% larger.
        float small = dSize * 0.372f;
        float upY = dpadRect.top - small * 1.35f;
        setButton(6, dpadRect.left + small * 0.90f, upY, small);
        setButton(4, centerX, upY - small * 0.25f, small * 1.05f);
        setButton(7, dpadRect.right - small * 0.90f, upY, small);

        // For 1080, aSize is about 61.6. The right-hand cluster holds Z, X, C and F, with V and M
        // in a smaller column further left.
        float aSize = dSize * 0.456f;
        float right = width - margin - aSize;
        float bottom = height - margin - aSize;
        setButton(0, right, bottom - aSize * 1.10f, aSize);
        setButton(1, right - aSize * 2.30f, bottom, aSize);
        setButton(2, right, bottom - aSize * 3.40f, aSize);
        setButton(3, right - aSize * 2.30f, bottom - aSize * 2.30f, aSize);
        setButton(8, right - aSize * 4.60f, bottom - aSize * 2.30f, aSize * 0.88f);
        setButton(5, right - aSize * 4.60f, bottom, aSize * 0.78f);
    }

    // index refers to the position in the buttons array, not the pad id
    private void setButton(int index, float cx, float cy, float radius) {
        // The rect is the bounding square of a circle, used both for hit tests and for drawOval.
        buttons[index].rect.set(cx - radius, cy - radius, cx + radius, cy + radius);
    }

    private void applyDpad(float x, float y) {
        if (!dpadRect.contains(x, y))
            return;
        float dx = x - dpadRect.centerX();
        float dy = y - dpadRect.centerY();
        // The dead zone is 13% of the dpad width (about 47 px for a 364.5 px dpad). A touch past
        // it on both axes sets two directions, giving a diagonal.
        float dead = dpadRect.width() * 0.13f;
        if (dx < -dead) pad[0x02] = true;
        if (dx > dead) pad[0x03] = true;
        if (dy < -dead) pad[0x00] = true;
        if (dy > dead) pad[0x01] = true;
    }

    private void drawDpad(Canvas canvas) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(75, 245, 245, 245));
        canvas.drawOval(dpadRect, paint);
        paint.setColor(Color.argb(130, 245, 245, 245));
        float cx = dpadRect.centerX();
        float cy = dpadRect.centerY();
        // Draws the two cross arms, each 0.9 s wide and 3.1 s long, centred on the dpad.
        float s = dpadRect.width() * 0.22f;
        canvas.drawRect(cx - s * 0.45f, cy - s * 1.55f, cx + s * 0.45f, cy + s * 1.55f, paint);
        canvas.drawRect(cx - s * 1.55f, cy - s * 0.45f, cx + s * 1.55f, cy + s * 0.45f, paint);
    }

    private void drawButtons(Canvas canvas) {
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        for (Button b : buttons) {
            // Pressed buttons are tinted from the pad array that onTouchEvent last filled.
            paint.setColor(pad[b.id] ? Color.argb(190, 216, 195, 90) : Color.argb(92, 245, 245, 245));
            canvas.drawOval(b.rect, paint);
            paint.setColor(Color.WHITE);
            paint.setTextSize(b.rect.height() * 0.38f);
            // Moving the baseline down 13% of the height roughly centres the label in the circle.
            canvas.drawText(b.label, b.rect.centerX(), b.rect.centerY() + b.rect.height() * 0.13f, paint);
        }
    }

    private static void installSaveFiles(Context context) {
        // Copies the defaults save0..save3.dat and system.dat from the system assets folder into
        // files/system. Existing files are skipped, so saves already on the device are never
        // overwritten, and an asset that fails to open is skipped silently.
        File dir = new File(context.getFilesDir(), "system");
        if (!dir.exists())
            dir.mkdirs();
        for (int i = 0; i < 5; i++) {
            String name = i < 4 ? "save" + i + ".dat" : "system.dat";
            File out = new File(dir, name);
            if (out.exists())
                continue;
            try (InputStream in = context.getAssets().open("system/" + name);
                 FileOutputStream stream = new FileOutputStream(out)) {
                byte[] buffer = new byte[8192];
                int n;
                // Copying stops when read returns -1 at end of stream.
                while ((n = in.read(buffer)) > 0)
                    stream.write(buffer, 0, n);
            } catch (IOException ignored) {
            }
        }
    }
}
