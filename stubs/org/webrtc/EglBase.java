// Stand-in for WebRTC's org.webrtc.EglBase: keeps the context and surface state the callers ask about; draws nothing (no EGL here).
package org.webrtc;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.view.Surface;

public interface EglBase {
  interface Context {
    long getNativeEglContext();
  }

  int[] CONFIG_PLAIN = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
      EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_NONE};
  int[] CONFIG_PIXEL_BUFFER = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
      EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
      EGL14.EGL_NONE};

  /**
   * Ignores the config attributes and opens no EGL context; WebRTC picks a config from them and
   * throws when none matches.
   */
  static EglBase create(Context sharedContext, int[] configAttributes) {
    return new Impl(sharedContext == null ? 0 : sharedContext.getNativeEglContext());
  }

  static EglBase createEgl14(android.opengl.EGLContext sharedContext, int[] configAttributes) {
    return new Impl(sharedContext == null ? 0 : sharedContext.getNativeHandle());
  }

  void createSurface(Surface surface);

  void createSurface(SurfaceTexture surfaceTexture);

  void createDummyPbufferSurface();

  boolean hasSurface();

  void makeCurrent();

  void detachCurrent();

  void swapBuffers();

  void releaseSurface();

  void release();

  final class Impl implements EglBase {
    private final long sharedContext;
    private boolean surface;
    private boolean released;

    Impl(long sharedContext) {
      this.sharedContext = sharedContext;
    }

    private void checkNotReleased() {
      if (released) throw new RuntimeException("This object has been released");
    }

    private void attachSurface() {
      checkNotReleased();
      if (surface) throw new RuntimeException("Already has an EGLSurface");
      surface = true;
    }

    /**
     * Takes null too and only sets the flag; WebRTC throws for input that is neither a Surface nor
     * a SurfaceTexture.
     */
    @Override public void createSurface(Surface s) { attachSurface(); }
    @Override public void createSurface(SurfaceTexture s) { attachSurface(); }
    @Override public void createDummyPbufferSurface() { attachSurface(); }
    @Override public boolean hasSurface() { return surface; }

    @Override
    public void makeCurrent() {
      checkNotReleased();
      if (!surface) throw new RuntimeException("No EGLSurface - can't make current");
    }

    @Override public void detachCurrent() {}

    @Override
    public void swapBuffers() {
      checkNotReleased();
      if (!surface) throw new RuntimeException("No EGLSurface - can't swap buffers");
    }

    @Override public void releaseSurface() { surface = false; }

    @Override
    public void release() {
      checkNotReleased();
      surface = false;
      released = true;
    }
  }
}
