/*
 * Stand-in for the phone's display, for runs under Robolectric only (registered for every run in
 * src/test/resources/robolectric.properties). Robolectric gives a SurfaceView no surface, so the
 * app's clock, timer and timeout views could never draw. This shadow gives each SurfaceView a
 * valid surface and a bitmap of the view's size to draw on once the view is laid out, calls the
 * holder's surfaceCreated and surfaceChanged then, as the window manager would, and draws the last
 * posted frame wherever the window itself is drawn.
 */
package de.dravitra.nerdalarm.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.ImageReader;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.concurrent.locks.ReentrantLock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(SurfaceView.class)
public class ShadowDisplaySurfaceView extends ShadowSurfaceView {

    private final DisplayHolder holder = new DisplayHolder();

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        boolean changed = reflector(SurfaceViewReflector.class, realView).setFrame(left, top, right, bottom);
        holder.layout(right - left, bottom - top);
        return changed;
    }

    @Implementation
    protected void dispatchDraw(Canvas canvas) {
        holder.lock.lock();
        try {
            if (holder.frame != null) {
                canvas.drawBitmap(holder.frame, 0, 0, null);
            }
        } finally {
            holder.lock.unlock();
        }
    }

    /** The surface of one view: valid once laid out; drawing threads take turns through the lock. */
    private static class DisplayHolder extends FakeSurfaceHolder {
        private final ReentrantLock lock = new ReentrantLock();
        private Surface surface = new Surface();
        private Bitmap frame;

        void layout(int width, int height) {
            if (width <= 0 || height <= 0
                    || (frame != null && frame.getWidth() == width && frame.getHeight() == height)) {
                return;
            }
            boolean created = frame != null;
            lock.lock();
            try {
                frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                surface = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 1).getSurface();
            } finally {
                lock.unlock();
            }
            for (SurfaceHolder.Callback callback : getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
                if (!created) {
                    callback.surfaceCreated(this);
                }
                callback.surfaceChanged(this, PixelFormat.RGBA_8888, width, height);
            }
        }

        @Override
        public Surface getSurface() {
            return surface;
        }

        @Override
        public Rect getSurfaceFrame() {
            return frame == null ? new Rect() : new Rect(0, 0, frame.getWidth(), frame.getHeight());
        }

        @Override
        public Canvas lockCanvas() {
            lock.lock();
            if (frame == null) {
                lock.unlock();
                return null;
            }
            return new Canvas(frame);
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return lockCanvas();
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            lock.unlock();
        }
    }

    @ForType(SurfaceView.class)
    interface SurfaceViewReflector {
        @Direct
        boolean setFrame(int left, int top, int right, int bottom);
    }
}
