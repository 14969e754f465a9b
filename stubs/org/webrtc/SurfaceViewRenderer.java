// Stand-in for WebRTC's org.webrtc.SurfaceViewRenderer (with the fork's frame observer and 4-argument frame listener): a SurfaceView whose EglRenderer gets the holder's surface; reports the first frame and each resolution change from the frames it is given.
package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView
    implements SurfaceHolder.Callback, VideoSink, RendererCommon.RendererEvents {
  private final EglRenderer eglRenderer;
  private RendererCommon.RendererEvents rendererEvents;
  private boolean isFirstFrameRendered;
  private int rotatedFrameWidth;
  private int rotatedFrameHeight;
  private int frameRotation;

  public SurfaceViewRenderer(Context context) {
    this(context, null);
  }

  public SurfaceViewRenderer(Context context, AttributeSet attrs) {
    super(context, attrs);
    eglRenderer = new EglRenderer("SurfaceViewRenderer: ");
    getHolder().addCallback(this);
  }

  public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
    init(sharedContext, rendererEvents, EglBase.CONFIG_PLAIN, new GlRectDrawer());
  }

  public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents,
      int[] configAttributes, RendererCommon.GlDrawer drawer) {
    this.rendererEvents = rendererEvents;
    rotatedFrameWidth = 0;
    rotatedFrameHeight = 0;
    eglRenderer.init(sharedContext, configAttributes, drawer);
    if (getHolder().getSurface() != null && getHolder().getSurface().isValid()) {
      eglRenderer.createEglSurface(getHolder().getSurface());
    }
  }

  public void release() {
    eglRenderer.release();
  }

  public void setRenderFrameObserver(EglRenderer.RenderFrameObserver observer) {
    eglRenderer.setRenderFrameObserver(observer);
  }

  public void addFrameListener(EglRenderer.FrameListener listener, float scale,
      RendererCommon.GlDrawer drawer, boolean applyFpsReduction) {
    eglRenderer.addFrameListener(listener, scale, drawer, applyFpsReduction);
  }

  public void removeFrameListener(EglRenderer.FrameListener listener) {
    eglRenderer.removeFrameListener(listener);
  }

  /** Drawing is done by no GPU here, so the scaling type and the hardware scaler change nothing. */
  public void setScalingType(RendererCommon.ScalingType scalingType) {}

  public void setEnableHardwareScaler(boolean enabled) {}

  public void pauseVideo() {
    eglRenderer.pauseVideo();
  }

  public void disableFpsReduction() {
    eglRenderer.disableFpsReduction();
  }

  @Override
  public void onFrame(VideoFrame frame) {
    if (!isFirstFrameRendered) {
      isFirstFrameRendered = true;
      if (rendererEvents != null) rendererEvents.onFirstFrameRendered();
    }
    if (rotatedFrameWidth != frame.getRotatedWidth() || rotatedFrameHeight != frame.getRotatedHeight()
        || frameRotation != frame.getRotation()) {
      if (rendererEvents != null) {
        rendererEvents.onFrameResolutionChanged(
            frame.getBuffer().getWidth(), frame.getBuffer().getHeight(), frame.getRotation());
      }
      rotatedFrameWidth = frame.getRotatedWidth();
      rotatedFrameHeight = frame.getRotatedHeight();
      frameRotation = frame.getRotation();
      onFrameResolutionChanged(frame.getBuffer().getWidth(), frame.getBuffer().getHeight(), frame.getRotation());
    }
    eglRenderer.onFrame(frame);
  }

  @Override
  public void onFirstFrameRendered() {}

  @Override
  public void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation) {}

  @Override
  public void surfaceCreated(SurfaceHolder holder) {
    eglRenderer.createEglSurface(holder.getSurface());
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
    eglRenderer.releaseEglSurface(() -> {});
  }

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}
}
