/*
 * Renders WebRTC frames through EglRenderer onto a TextureView or a plain Surface, and adds
 * aspect-fit letterboxing, first-frame and resolution callbacks, and a FrameStats registered for
 * this sink. initWithContext must run before any output is attached. It uses a throttled drawer
 * and a render observer when EglContextRegistry holds an EglCore for the shared context. When the
 * view destroys its texture, the texture and its EGL surface are kept for one second so a
 * returning view can reuse them. Teardown releases the EGL surface before its SurfaceTexture.
 */
package app.render;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.TextureView;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kotlin.jvm.functions.Function0;

import org.webrtc.EglBase;
import org.webrtc.EglRenderer;
import org.webrtc.GlRectDrawer;
import org.webrtc.RendererCommon;
import org.webrtc.VideoFrame;

import com.dc.dcsdk.render.EglCore;
import com.dc.dcsdk.render.FrameRenderObserver;
import com.dc.dcsdk.render.ThrottledGlDrawer;

import kotlin.math.MathKt;

import kotlin.ranges.RangesKt;

import app.stream.Logger;

import kotlin.Unit;

import video.FrameHandle;

/**
 * Custom EglRenderer that renders to a TextureView with scaling support.
 */
public final class TextureRtcRenderer extends EglRenderer {
    /**
     * Longest time, in milliseconds, that releaseEglSurfaceSync blocks while it waits for the EGL
     * surface release to finish.
     */
    private static final int RELEASE_TIMEOUT = 500;
    private final ScalingGlDrawer drawer;
    private final FrameStats frameStats;
    private final Handler mainHandler;
    /**
     * Posted 1000 ms after the view destroys a texture that was kept; it frees the texture only if
     * no view has taken it back by then.
     */
    private final Runnable releaseTimeout;
    /**
     * Texture that backs the live EGL surface when output comes from a TextureView; it stays null
     * for plain Surface output, so tearing that output down frees no texture.
     */
    private SurfaceTexture surfaceTexture;
    private boolean initialized;
    /**
     * True while a destroyed texture is held back from the view. Only then does
     * releaseSurfaceTexture release the SurfaceTexture itself; otherwise the TextureView owns it.
     */
    private boolean surfaceReleasing;
    /**
     * True once an EGL surface exists. releaseEglSurfaceSync clears it and skips the EGL release
     * when it is already false.
     */
    private boolean surfaceReady;
    private TextureView textureView;
    private volatile RendererCommon.ScalingType scalingType;
    private FrameEvents frameListener;
    private boolean firstFrameSeen;
    /**
     * Last buffer size and rotation reported to frameListener. Rotation starts at
     * Integer.MIN_VALUE, which no real rotation equals, so the first frame always reports a
     * change.
     */
    private int frameWidth;
    private int frameHeight;
    private int rotation;
    private FrameObserverProxy frameObserver;
    /**
     * Ratio requested through setScaledAspectRatio, never negative. It is used in every scaling
     * mode except SCALE_ASPECT_FIT.
     */
    private volatile float layoutRatio;
    /**
     * Ratio last passed to setLayoutAspectRatio. NaN means none has been passed yet, which lets
     * the next applyAspectRatio through.
     */
    private volatile float aspectRatio;
    private final TextureView.SurfaceTextureListener surfaceListener;

    public interface FrameEvents {

        void onFirstFrameRendered();

        void onFrameResolutionChanged(int width, int height, int rotation);
    }

    /**
     * Draws through GlRectDrawer, but for SCALE_ASPECT_FIT it first shrinks the viewport so the
     * frame keeps its shape, with bars on two sides. Other scaling types draw into the full
     * viewport unchanged.
     */
    public static final class ScalingGlDrawer implements RendererCommon.GlDrawer {
        private final GlRectDrawer rectDrawer;
        private volatile RendererCommon.ScalingType scalingType;
        private final int[] textureIds;

        public final FrameHandle getFrameHandle() {
            return null;
        }

        public static final class Viewport {
            private final int height;
            private final int width;
            private final int x;
            private final int y;

            public Viewport(int x, int y, int width, int height) {
                this.x = x;
                this.y = y;
                this.width = width;
                this.height = height;
            }

            public final int getHeight() {
                return this.height;
            }

            public final int getWidth() {
                return this.width;
            }

            public final int getX() {
                return this.x;
            }

            public final int getY() {
                return this.y;
            }

            public final boolean equals(Object obj) {
                if (this == obj) {
                    return true;
                }
                if (!(obj instanceof Viewport)) {
                    return false;
                }
                Viewport viewport = (Viewport) obj;
                if (this.x != viewport.x) {
                    return false;
                }
                if (this.y != viewport.y) {
                    return false;
                }
                if (this.width != viewport.width) {
                    return false;
                }
                return this.height == viewport.height;
            }

            public final int hashCode() {
                return (((((Integer.hashCode(this.x) * 31) + Integer.hashCode(this.y)) * 31) + Integer.hashCode(this.width)) * 31) + Integer.hashCode(this.height);
            }

            public final String toString() {
                return "Viewport(x=" + this.x + ", y=" + this.y + ", width=" + this.width + ", height=" + this.height + ")";
            }
        }

        public ScalingGlDrawer() {
            this.rectDrawer = new GlRectDrawer();
            this.scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FILL;
            this.textureIds = new int[1];
        }

        public final void setScalingType(RendererCommon.ScalingType scalingType) {
            scalingType.getClass();
            this.scalingType = scalingType;
        }

        /**
         * Example in fit mode: a 2000x1000 frame (ratio 2.0) in a 1000x1000 viewport is the wider
         * one, so height = round(1000 / 2.0) = 500 and y moves down (1000 - 500) / 2 = 250. A
         * 1000x2000 frame (0.5) takes the last branch: width = round(1000 * 0.5) = 500, and x
         * moves right by 250.
         */
        public final Viewport computeViewport(int frameWidth, int frameHeight, int viewportX, int viewportY, int viewportWidth, int viewportHeight) {
            // A non-positive size would make a ratio zero or undefined, so in that case the
            // viewport is returned unchanged, as in the other modes.
            if (this.scalingType != RendererCommon.ScalingType.SCALE_ASPECT_FIT || frameWidth <= 0 || frameHeight <= 0 || viewportWidth <= 0 || viewportHeight <= 0) {
                return new Viewport(viewportX, viewportY, viewportWidth, viewportHeight);
            }
            float f = (float) frameWidth / frameHeight;
            float viewAspect = (float) viewportWidth / viewportHeight;
            if (f > viewAspect) {
                int b = MathKt.roundToInt((float) viewportWidth / f);
                // The clamp keeps an extremely wide frame from shrinking the height to zero
                // pixels.
                int fitHeight = RangesKt.coerceAtLeast(b, 1);
                return new Viewport(viewportX, viewportY + ((viewportHeight - fitHeight) / 2), viewportWidth, fitHeight);
            }
            int fitHeight = RangesKt.coerceAtLeast(MathKt.roundToInt((float) viewportHeight * f), 1);
            return new Viewport(viewportX + ((viewportWidth - fitHeight) / 2), viewportY, fitHeight, viewportHeight);
        }

        public final void applyViewport(Viewport viewport) {
        }

        public final void release() {
            rectDrawer.release();
        }

        /**
         * Each draw method computes the fitted rectangle and passes it to GlRectDrawer with the
         * original frame size, so OES, RGB and YUV frames letterbox the same way.
         */
        public final void drawOes(int oesTextureId, float[] textureMatrix, int frameWidth, int frameHeight, int viewportX, int viewportY, int viewportWidth, int viewportHeight) {
            textureMatrix.getClass();
            Viewport viewport = computeViewport(frameWidth, frameHeight, viewportX, viewportY, viewportWidth, viewportHeight);
            applyViewport(viewport);
            rectDrawer.drawOes(oesTextureId, textureMatrix, frameWidth, frameHeight, viewport.getX(), viewport.getY(), viewport.getWidth(), viewport.getHeight());
        }

        public final void drawRgb(int textureId, float[] textureMatrix, int frameWidth, int frameHeight, int viewportX, int viewportY, int viewportWidth, int viewportHeight) {
            textureMatrix.getClass();
            Viewport viewport = computeViewport(frameWidth, frameHeight, viewportX, viewportY, viewportWidth, viewportHeight);
            applyViewport(viewport);
            rectDrawer.drawRgb(textureId, textureMatrix, frameWidth, frameHeight, viewport.getX(), viewport.getY(), viewport.getWidth(), viewport.getHeight());
        }

        public final void drawYuv(int[] yuvTextures, float[] textureMatrix, int frameWidth, int frameHeight, int viewportX, int viewportY, int viewportWidth, int viewportHeight) {
            yuvTextures.getClass();
            textureMatrix.getClass();
            Viewport viewport = computeViewport(frameWidth, frameHeight, viewportX, viewportY, viewportWidth, viewportHeight);
            applyViewport(viewport);
            rectDrawer.drawYuv(yuvTextures, textureMatrix, frameWidth, frameHeight, viewport.getX(), viewport.getY(), viewport.getWidth(), viewport.getHeight());
        }
    }

    public TextureRtcRenderer(String name) {
        super(name);
        FrameStats stats = new FrameStats(true);
        FrameSinkRegistry.INSTANCE.registerObserver(this, stats);
        this.frameStats = stats;
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.releaseTimeout = () -> releaseIfDetached(this);
        // MIN_VALUE rotation and a NaN aspect ratio make the first frame report its resolution and
        // apply its ratio.
        this.rotation = Integer.MIN_VALUE;
        this.scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FILL;
        this.aspectRatio = Float.NaN;
        this.drawer = new ScalingGlDrawer();

        this.surfaceListener = new TextureView.SurfaceTextureListener() {
            public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
                texture.getClass();
                // Textures that arrive before initWithContext are ignored; initWithContext picks
                // up an already available texture itself.
                if (!TextureRtcRenderer.this.initialized) {
                    return;
                }
                TextureRtcRenderer.this.mainHandler.removeCallbacks(TextureRtcRenderer.this.releaseTimeout);
                if (TextureRtcRenderer.this.surfaceTexture != null) {
                    SurfaceTexture currentTexture = TextureRtcRenderer.this.surfaceTexture;
                    // Gives the kept texture back to the view, resized, so the existing EGL
                    // surface stays valid and no new one is created.
                    if (currentTexture != texture) {
                        try {
                            currentTexture.setDefaultBufferSize(width, height);
                            TextureView tv = TextureRtcRenderer.this.textureView;
                            tv.setSurfaceTexture(currentTexture);
                        } catch (RuntimeException e) {
                            Logger.warn("TextureRtcRenderer", "Texture reattach failed; rebuilding output: " + e.getClass().getSimpleName());
                            TextureRtcRenderer.releaseOutput(TextureRtcRenderer.this);
                            TextureRtcRenderer.this.surfaceTexture = texture;
                            TextureRtcRenderer.this.createEglSurface(texture);
                            TextureRtcRenderer.this.surfaceReady = true;
                            return;
                        }
                    }
                    // The kept texture is in use again, so the delayed task must leave it alone.
                    TextureRtcRenderer.this.surfaceReleasing = false;
                    return;
                }
                TextureRtcRenderer.this.surfaceTexture = texture;
                TextureRtcRenderer.this.createEglSurface(texture);
                TextureRtcRenderer.this.surfaceReady = true;
            }

            public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
                texture.getClass();
                // Returning true lets the TextureView release any texture this renderer does not
                // hold.
                if (!TextureRtcRenderer.this.initialized || TextureRtcRenderer.this.surfaceTexture != texture) {
                    return true;
                }
                // Keeps the texture for 1000 ms in case the view returns. Returning false tells
                // TextureView not to release the texture, so releaseIfDetached has to release it.
                TextureRtcRenderer.this.surfaceReleasing = true;
                TextureRtcRenderer.this.mainHandler.removeCallbacks(TextureRtcRenderer.this.releaseTimeout);
                TextureRtcRenderer.this.mainHandler.postDelayed(TextureRtcRenderer.this.releaseTimeout, 1000L);
                return false;
            }

            public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
                texture.getClass();
            }

            public void onSurfaceTextureUpdated(SurfaceTexture texture) {
                texture.getClass();
            }
        };
    }

    /** Calls initWithContext with default arguments: bit 2 of the mask drops the renderer events. */
    public static void initWithContextDefault(TextureRtcRenderer renderer, EglBase.Context context, RendererCommon.RendererEvents rendererEvents, int defaultMask, Object marker) {
        renderer.initWithContext(context, (defaultMask & 2) != 0 ? null : rendererEvents);
    }

    /**
     * Does nothing if already initialized. With a registered EglCore, drawing goes through a
     * ThrottledGlDrawer wrapped around the scaling drawer, and a FrameRenderObserver is created.
     * Without one, the scaling drawer is used directly and the proxy gets a null observer.
     */
    public void initWithContext(EglBase.Context context, RendererCommon.RendererEvents rendererEvents) {
        context.getClass();
        if (this.initialized) {
            return;
        }
        EglCore renderer = EglContextRegistry.INSTANCE.findRenderer(context);
        ThrottledGlDrawer throttled = renderer != null ? new ThrottledGlDrawer(this.drawer, renderer, false) : null;
        FrameStats stats = this.frameStats;
        RendererCommon.GlDrawer glDrawer = throttled;
        FrameRenderObserver observer = renderer != null ? new FrameRenderObserver(renderer, throttled) : null;
        FrameObserverProxy proxy = new FrameObserverProxy(stats, observer);
        this.drawer.getFrameHandle();
        proxy.bindFrameSink(null);
        this.frameObserver = proxy;
        setRenderFrameObserver(proxy);

        if (glDrawer == null) {
            glDrawer = this.drawer;
        }
        init(context, EglBase.CONFIG_PLAIN, glDrawer);
        this.initialized = true;

        // A view attached before initialization had its texture-available callback ignored, so its
        // texture is taken up here instead.
        TextureView tv = this.textureView;
        if (tv != null && tv.isAvailable()) {
            SurfaceTexture st = tv.getSurfaceTexture();
            st.getClass();
            this.surfaceTexture = st;
            createEglSurface(tv.getSurfaceTexture());
            this.surfaceReady = true;
        }
    }

    /**
     * Switching to a different view first releases the old view's surface and listener. If the new
     * view's texture already exists and the renderer is initialized, the EGL surface is built now,
     * because that callback has already fired.
     */
    public void attachTextureView(TextureView textureView) {
        textureView.getClass();
        if (this.textureView != null) {
            TextureView currentTextureView = this.textureView;
            if (currentTextureView != textureView) {
                detachTextureView();
            }
        }

        this.textureView = textureView;
        textureView.setSurfaceTextureListener(this.surfaceListener);
        if (textureView.isAvailable() && this.initialized) {
            SurfaceTexture st = textureView.getSurfaceTexture();
            st.getClass();
            this.surfaceTexture = st;
            createEglSurface(textureView.getSurfaceTexture());
            this.surfaceReady = true;
        }
    }

    /**
     * Ignored before initialization. Any TextureView is detached first so that only one output
     * exists, and surfaceTexture stays null, so later teardown frees only the EGL surface.
     */
    public void attachSurface(Surface surface) {
        surface.getClass();
        if (!this.initialized) {
            return;
        }
        if (this.textureView != null) {
            detachTextureView();
        }
        createEglSurface(surface);
        this.surfaceReady = true;
    }

    /**
     * Releases the output before unhooking the listener. The listener is cleared only if it is
     * still this renderer's, so a listener set by another owner stays in place.
     */
    public final void detachTextureView() {
        releaseSurfaceTexture();
        TextureView tv = this.textureView;
        if (tv != null && tv.getSurfaceTextureListener() == this.surfaceListener) {
            tv.setSurfaceTextureListener(null);
        }
        this.textureView = null;
    }

    public final void releaseSurfaceTexture() {
        this.mainHandler.removeCallbacks(this.releaseTimeout);

        // The SurfaceTexture is freed only when a false destroy return handed it to this renderer.
        final SurfaceTexture st = !this.surfaceReleasing ? null : this.surfaceTexture;
        this.surfaceTexture = null;
        this.surfaceReleasing = false;

        // The texture is released from the completion callback, after the EGL surface built on it
        // is gone.
        releaseEglSurfaceSync(() -> releaseTexture(st));
    }

    /**
     * With no EGL surface, the callback runs at once. Otherwise releaseEglSurface runs the
     * callback after the surface is released, and this thread waits on the latch for up to
     * RELEASE_TIMEOUT ms before it returns.
     */
    public final void releaseEglSurfaceSync(Function0<Unit> releaseTexture) {
        try {
            if (!this.surfaceReady) {
                releaseTexture.invoke();
                return;
            }

            this.surfaceReady = false;
            CountDownLatch latch = new CountDownLatch(1);
            releaseEglSurface(() -> invokeAndCountDown(releaseTexture, latch));
            latch.await(RELEASE_TIMEOUT, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // An interrupt during the wait is rethrown as is, without being wrapped.
            throw sneakyThrow(e);
        }
    }

    public void setFrameListener(FrameEvents frameListener) {
        this.frameListener = frameListener;
    }

    /**
     * Also passed to the drawer, whose computeViewport reads it on every draw.
     */
    public void setScalingType(RendererCommon.ScalingType scalingType) {
        scalingType.getClass();
        this.scalingType = scalingType;
        this.drawer.setScalingType(scalingType);
    }

    /**
     * Negative ratios are clamped to 0. In SCALE_ASPECT_FIT mode the value is only stored, because
     * onFrame then applies each frame's own ratio.
     */
    public void setScaledAspectRatio(float aspectRatio) {
        this.layoutRatio = RangesKt.coerceAtLeast(aspectRatio, 0.0f);
        if (this.scalingType != RendererCommon.ScalingType.SCALE_ASPECT_FIT) {
            this.applyAspectRatio(this.layoutRatio);
        }
    }

    /**
     * Changes below 0.001 are dropped: going from 1.7778 to 1.7780 differs by 0.0002 and is
     * ignored. A NaN current value, set at construction and on release, always lets the new ratio
     * through.
     */
    public final void applyAspectRatio(float ratio) {
        float currentRatio = this.aspectRatio;
        boolean nanRatio = Float.isNaN(currentRatio);
        if (!nanRatio && Math.abs(currentRatio - ratio) < 0.001f) {
            return;
        }
        this.aspectRatio = ratio;
        super.setLayoutAspectRatio(ratio);
    }

    public void onFrame(VideoFrame frame) {
        frame.getClass();
        // Uses the rotated size, with height clamped to 1 to avoid dividing by zero: a 1280x720
        // buffer rotated 90 degrees gives 720 / 1280 = 0.5625.
        float frameRatio = (float) frame.getRotatedWidth() / RangesKt.coerceAtLeast(frame.getRotatedHeight(), 1);
        applyAspectRatio(this.scalingType != RendererCommon.ScalingType.SCALE_ASPECT_FIT ? this.layoutRatio : frameRatio);
        // Fires once per stream; release resets the flag.
        if (!this.firstFrameSeen) {
            this.firstFrameSeen = true;
            FrameEvents events = this.frameListener;
            if (events != null) {
                events.onFirstFrameRendered();
            }
        }

        // Compares the unrotated buffer size together with rotation, so a rotation change alone
        // also reports a change.
        int width = frame.getBuffer().getWidth();
        int height = frame.getBuffer().getHeight();
        int rotation = frame.getRotation();
        if (width != this.frameWidth || height != this.frameHeight || rotation != this.rotation) {
            this.frameWidth = width;
            this.frameHeight = height;
            this.rotation = rotation;
            FrameEvents events = this.frameListener;
            if (events != null) {
                events.onFrameResolutionChanged(width, height, rotation);
            }
        }

        // Both callbacks run before EglRenderer receives the frame.
        super.onFrame(frame);
    }

    /**
     * Resets per-stream state so a reused renderer fires its callbacks again and reapplies its
     * ratio. The finally block detaches the view and clears initialized even if
     * EglRenderer.release throws, so initWithContext can run again.
     */
    public void release() {
        this.frameListener = null;
        this.firstFrameSeen = false;
        this.frameHeight = 0;
        this.frameWidth = 0;
        this.rotation = Integer.MIN_VALUE;
        this.aspectRatio = Float.NaN;
        try {
            super.release();
        } finally {
            detachTextureView();
            this.initialized = false;
        }
    }

    public static final boolean isInitialized(TextureRtcRenderer this$0) {
        return this$0.initialized;
    }

    public static final Runnable getReleaseTask(TextureRtcRenderer this$0) {
        return this$0.releaseTimeout;
    }

    public static final Handler getHandler(TextureRtcRenderer this$0) {
        return this$0.mainHandler;
    }

    public static final SurfaceTexture getSurfaceTexture(TextureRtcRenderer this$0) {
        return this$0.surfaceTexture;
    }

    public static final void setSurfaceTexture(TextureRtcRenderer this$0, SurfaceTexture surfaceTexture) {
        this$0.surfaceTexture = surfaceTexture;
    }

    public static final TextureView getTextureView(TextureRtcRenderer this$0) {
        return this$0.textureView;
    }

    public static final void releaseOutput(TextureRtcRenderer this$0) {
        this$0.releaseSurfaceTexture();
    }

    public static final void setSurfaceReady(TextureRtcRenderer this$0, boolean surfaceReady) {
        this$0.surfaceReady = surfaceReady;
    }

    public static final void setSurfaceReleasing(TextureRtcRenderer this$0, boolean surfaceReleasing) {
        this$0.surfaceReleasing = surfaceReleasing;
    }

    /**
     * Run by the delayed task. It frees the kept texture only if no view took it back, because
     * onSurfaceTextureAvailable clears surfaceReleasing when the texture is reused.
     */
    public static void releaseIfDetached(TextureRtcRenderer this$0) {
        if (this$0.surfaceReleasing) {
            this$0.releaseSurfaceTexture();
        }
    }

    /**
     * countDown is in finally so that a failing release still frees the waiting thread.
     */
    public static void invokeAndCountDown(Function0<Unit> function, CountDownLatch latch) {
        try {
            function.invoke();
        } finally {
            latch.countDown();
        }
    }

    /**
     * A null texture means the TextureView kept ownership or there was no texture, so nothing is
     * freed.
     */
    public static Unit releaseTexture(SurfaceTexture surfaceTexture) {
        if (surfaceTexture != null) {
            surfaceTexture.release();
        }
        return Unit.INSTANCE;
    }

    /** Rethrows a checked exception without wrapping or declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
