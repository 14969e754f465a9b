/*
 * Adapts a SurfaceView to the RenderTarget contract by feeding a TextureRtcRenderer and handing it
 * the view's Surface as the Surface becomes available. init sets up the renderer and registers
 * this object as the holder callback. The callbacks then attach the surface on creation, update
 * the aspect ratio on resize and call detachTextureView on destruction. release unregisters the
 * callback and releases the renderer, so init and release may run again on the same view.
 */
package app.render;

import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import org.webrtc.EglBase;
import org.webrtc.EglRenderer;
import org.webrtc.RendererCommon;
import org.webrtc.VideoSink;

/**
 * [RenderTarget] that draws straight into a [SurfaceView]'s surface through a [TextureRtcRenderer].
 */
public final class PlainSurfaceViewRenderTarget implements RenderTarget, SurfaceHolder.Callback {
   /**
    * Guards init and release so each runs once per cycle.
    */
   public boolean initialized;
   public final SurfaceView surfaceView;
   public final TextureRtcRenderer sink;
   public final String tag;

   public PlainSurfaceViewRenderTarget(SurfaceView surfaceView) {
      super();
      this.surfaceView = surfaceView;
      this.sink = new TextureRtcRenderer("SurfaceViewRtc-" + System.identityHashCode(surfaceView));
      this.tag = "plain-sv-" + System.identityHashCode(surfaceView);
   }

   @Override
   public VideoSink getVideoSink() {
      return this.sink;
   }

   @Override
   public void removeFrameListener(EglRenderer.FrameListener listener) {
      this.sink.removeFrameListener(listener);
   }

   @Override
   public void disableOutput() {
      this.sink.pauseVideo();
   }

   @Override
   public void enableOutput() {
      this.sink.disableFpsReduction();
   }

   @Override
   public String getName() {
      return this.tag;
   }

   @Override
   public void addFrameListener(EglRenderer.FrameListener listener, float scale) {
      this.sink.addFrameListener(listener, scale, null, true);
   }

   @Override
   public View getView() {
      return this.surfaceView;
   }

   /**
    * Mirroring is not applied for this target; the flag is ignored.
    */
   @Override
   public void setMirror(boolean enabled) {
   }

   @Override
   public void init(EglBase.Context context, RendererCommon.RendererEvents events) {
      if (!this.initialized) {
         this.initialized = true;
         this.sink.initWithContext(context, events);
         this.surfaceView.getHolder().addCallback(this);
         // A surface created before the callback was added gets no surfaceCreated call, so it is
         // attached here.
         Surface surface = this.surfaceView.getHolder().getSurface();
         if (!surface.isValid()) {
            surface = null;
         }

         if (surface != null) {
            this.sink.attachSurface(surface);
         }

      }
   }

   @Override
   public void setScalingType(RendererCommon.ScalingType scalingType) {
      this.sink.setScalingType(scalingType);
   }

   @Override
   public void release() {
      if (this.initialized) {
         this.initialized = false;
         // The callback is removed before the renderer is released so later surface events do not
         // reach it.
         this.surfaceView.getHolder().removeCallback(this);
         this.sink.release();
      }
   }

   @Override
   public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
      // Zero sizes are skipped to avoid a zero or infinite ratio; a 1080 by 1920 surface gives
      // 0.5625.
      if (width > 0 && height > 0) {
         this.sink.setScaledAspectRatio((float)width / (float)height);
      }

   }

   @Override
   public void surfaceCreated(SurfaceHolder holder) {
      Surface holderSurface = holder.getSurface();
      Surface surface = holderSurface;
      if (!holderSurface.isValid()) {
         surface = null;
      }

      if (surface != null) {
         this.sink.attachSurface(surface);
      }

   }

   @Override
   public void surfaceDestroyed(SurfaceHolder holder) {
      this.sink.detachTextureView();
   }
}
