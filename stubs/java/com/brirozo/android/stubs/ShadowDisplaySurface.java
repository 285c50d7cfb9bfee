/*
 * Shadows SurfaceView so a test can read the posted frame through frameOnShow; updateSurface fires
 * the holder callbacks.
 */
package com.brirozo.android.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the device's display surface under Robolectric, whose SurfaceView has no surface
 * and draws nothing. The surface exists while the view is attached, shown and laid out; canvases
 * draw into a bitmap of its size, and the last one posted is the frame on show.
 */
@Implements(SurfaceView.class)
public class ShadowDisplaySurface extends ShadowView {
    @RealObject
    private SurfaceView view;
    private final List<SurfaceHolder.Callback> callbacks = new CopyOnWriteArrayList<>();
    private final Rect frame = new Rect();
    private volatile boolean created;
    private Bitmap drawing;
    private Bitmap shown;
    private final Surface surface = new Surface() {
        @Override
        public boolean isValid() {
            return created;
        }
    };
    private final SurfaceHolder holder = new SurfaceHolder() {
        @Override
        public void addCallback(Callback callback) {
            callbacks.add(callback);
        }

        @Override
        public void removeCallback(Callback callback) {
            callbacks.remove(callback);
        }

        @Override
        public boolean isCreating() {
            // Always false, whereas a real holder reports true during its creation callbacks.
            return false;
        }

        @Override
        public void setType(int type) {
        }

        // Ignored, unlike a real SurfaceView, which then sizes the surface to these values instead
        // of to the view.
        @Override
        public void setFixedSize(int width, int height) {
        }

        @Override
        public void setSizeFromLayout() {
        }

        @Override
        public void setFormat(int format) {
        }

        @Override
        public void setKeepScreenOn(boolean screenOn) {
        }

        @Override
        public Canvas lockCanvas() {
            return lockCanvas(null);
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            if (!created)
                return null;
            drawing = Bitmap.createBitmap(frame.width(), frame.height(), Bitmap.Config.ARGB_8888);
            return new Canvas(drawing);
        }

        @Override
        public Canvas lockHardwareCanvas() {
            return lockCanvas(null);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            // The canvas argument goes unchecked, whereas Android throws for one not returned by
            // the last lock; here the last locked bitmap is shown.
            synchronized (ShadowDisplaySurface.this) {
                if (shown != null)
                    shown.recycle();
                shown = drawing;
            }
        }

        @Override
        public Rect getSurfaceFrame() {
            return frame;
        }

        @Override
        public Surface getSurface() {
            return surface;
        }
    };

    @Implementation
    protected SurfaceHolder getHolder() {
        return holder;
    }

    /** Called by SurfaceView when it is attached, laid out, shown, hidden or detached. */
    @Implementation
    protected void updateSurface() {
        int width = view.getWidth();
        int height = view.getHeight();
        boolean visible = ReflectionHelpers.<Boolean>getField(view, "mRequestedVisible");
        if (!visible || width == 0 || height == 0) {
            if (created) {
                created = false;
                for (SurfaceHolder.Callback callback : callbacks)
                    callback.surfaceDestroyed(holder);
            }
            return;
        }
        if (created && frame.width() == width && frame.height() == height)
            return;
        frame.set(0, 0, width, height);
        if (!created) {
            created = true;
            for (SurfaceHolder.Callback callback : callbacks)
                callback.surfaceCreated(holder);
        }
        for (SurfaceHolder.Callback callback : callbacks)
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
    }

    /** A copy of the last frame posted, or null before the first. */
    public synchronized Bitmap frameOnShow() {
        return shown == null ? null : shown.copy(Bitmap.Config.ARGB_8888, false);
    }
}
