// Stand-in for WebRTC's org.webrtc.EglRenderer (with the fork's RenderFrameObserver): takes frames and reports each one as drawn and presented to the observer and frame listeners; draws no pixels (no EGL here).
package org.webrtc;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import java.util.ArrayList;
import java.util.Iterator;

public class EglRenderer implements VideoSink {
  public interface FrameListener {
    void onFrame(Bitmap frame);
  }

  public interface RenderFrameObserver {
    void onDrawFrame(VideoFrame frame, long timestamp);

    void onDrawFrame(VideoFrame frame, long timestamp, VideoFrameDrawer frameDrawer);

    void onFramePresented(long timestamp);

    void onRelease();

    default void onWindowDrawGeometry(long timestamp, VideoFrame frame, Matrix drawMatrix,
        int frameWidth, int frameHeight, int viewportX, int viewportY, int viewportWidth,
        int viewportHeight) {}
  }

  private static final class ListenerAndScale {
    final FrameListener listener;
    final float scale;

    ListenerAndScale(FrameListener listener, float scale) {
      this.listener = listener;
      this.scale = scale;
    }
  }

  protected final String name;
  private final Object lock = new Object();
  private final ArrayList<ListenerAndScale> frameListeners = new ArrayList<>();
  private final VideoFrameDrawer frameDrawer = new VideoFrameDrawer();
  private EglBase eglBase;
  private RendererCommon.GlDrawer drawer;
  private RenderFrameObserver renderFrameObserver;
  private boolean paused;

  public EglRenderer(String name) {
    this.name = name;
  }

  public void init(EglBase.Context sharedContext, int[] configAttributes, RendererCommon.GlDrawer drawer) {
    synchronized (lock) {
      if (eglBase != null) throw new IllegalStateException(name + "Already initialized");
      this.drawer = drawer;
      eglBase = EglBase.create(sharedContext, configAttributes);
    }
  }

  public void createEglSurface(Surface surface) {
    synchronized (lock) {
      if (eglBase != null && !eglBase.hasSurface()) eglBase.createSurface(surface);
    }
  }

  public void createEglSurface(SurfaceTexture surfaceTexture) {
    synchronized (lock) {
      if (eglBase != null && !eglBase.hasSurface()) eglBase.createSurface(surfaceTexture);
    }
  }

  /** Drops the surface, then runs the callback (inline: there is no render thread). */
  public void releaseEglSurface(Runnable completionCallback) {
    synchronized (lock) {
      if (eglBase != null) eglBase.releaseSurface();
    }
    completionCallback.run();
  }

  public void release() {
    RenderFrameObserver observer;
    synchronized (lock) {
      if (eglBase == null) return;
      if (drawer != null) drawer.release();
      frameDrawer.release();
      eglBase.release();
      eglBase = null;
      drawer = null;
      frameListeners.clear();
      observer = renderFrameObserver;
    }
    if (observer != null) observer.onRelease();
  }

  public void setRenderFrameObserver(RenderFrameObserver observer) {
    synchronized (lock) {
      renderFrameObserver = observer;
    }
  }

  /** Nothing is drawn here, so the layout aspect ratio changes nothing. */
  public void setLayoutAspectRatio(float layoutAspectRatio) {}

  public void pauseVideo() {
    synchronized (lock) {
      paused = true;
    }
  }

  public void disableFpsReduction() {
    synchronized (lock) {
      paused = false;
    }
  }

  public void addFrameListener(FrameListener listener, float scale) {
    addFrameListener(listener, scale, null, false);
  }

  public void addFrameListener(FrameListener listener, float scale, RendererCommon.GlDrawer drawer,
      boolean applyFpsReduction) {
    synchronized (lock) {
      frameListeners.add(new ListenerAndScale(listener, scale));
    }
  }

  public void removeFrameListener(FrameListener listener) {
    synchronized (lock) {
      Iterator<ListenerAndScale> it = frameListeners.iterator();
      while (it.hasNext()) {
        if (it.next().listener == listener) it.remove();
      }
    }
  }

  /**
   * A frame reaching a renderer with a surface is reported to the observer as drawn and presented
   * under its own timestamp; each waiting frame listener gets one bitmap of the scaled frame size
   * and is then removed, as the library does.
   */
  @Override
  public void onFrame(VideoFrame frame) {
    RenderFrameObserver observer;
    ArrayList<ListenerAndScale> listeners;
    synchronized (lock) {
      if (eglBase == null || paused || !eglBase.hasSurface()) return;
      observer = renderFrameObserver;
      listeners = new ArrayList<>(frameListeners);
      frameListeners.clear();
    }
    long timestamp = frame.getTimestampNs();
    if (observer != null) {
      observer.onDrawFrame(frame, timestamp, frameDrawer);
      observer.onFramePresented(timestamp);
    }
    for (ListenerAndScale l : listeners) {
      int width = (int) (l.scale * frame.getRotatedWidth());
      int height = (int) (l.scale * frame.getRotatedHeight());
      l.listener.onFrame(width == 0 || height == 0 ? null
          : Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
    }
  }
}
