package app.render;

import android.view.TextureView;
import android.view.View;

import com.dc.dcsdk.widget.AspectRatioTextureView;

import org.webrtc.EglBase;
import org.webrtc.EglRenderer;
import org.webrtc.RendererCommon;
import org.webrtc.VideoSink;

/**
 * [RenderTarget] that draws a video track into a [TextureView] through a [RendererCore].
 */
public final class TextureViewRenderTarget implements RenderTarget {
   public final TextureView textureView;
   public final boolean mirrored;
   public final boolean fillContainer;
   public final RendererCore frameSink;
   public RendererCommon.ScalingType scalingType;
   public RendererCommon.ScalingType fallbackScalingType;
   public RendererCommon.RendererEvents rendererEvents;
   public int frameWidth;
   public int frameHeight;
   public int rotationDegrees;
   public boolean started;
   public boolean listenerAttached;
   public final String tag;
   public final RendererCore.FrameEvents frameListener;
   public final View.OnLayoutChangeListener layoutListener;

   public TextureViewRenderTarget(TextureView textureView, boolean mirrored, boolean fillContainer) {
      super();
      this.textureView = textureView;
      this.mirrored = mirrored;
      this.fillContainer = fillContainer;
      // Naming the renderer by the view's identity hash gives each view's renderer a distinct
      // name.
      this.frameSink = new RendererCore("TextureViewRtcTarget-" + System.identityHashCode(textureView));
      // Both types start equal, so the choice in computeScalingType has no effect until they
      // differ.
      RendererCommon.ScalingType defaultScaling = RendererCommon.ScalingType.SCALE_ASPECT_FIT;
      this.scalingType = defaultScaling;
      this.fallbackScalingType = defaultScaling;
      this.frameListener = new RendererCore.FrameEvents() {
         @Override
         public void onFirstFrameRendered() {
            RendererCommon.RendererEvents events = TextureViewRenderTarget.access$getRendererEvents$p(TextureViewRenderTarget.this);
            if (events != null) {
               events.onFirstFrameRendered();
            }

         }

         @Override
         public void onFrameResolutionChanged(int width, int height, int rotation) {
            TextureViewRenderTarget.access$setFrameWidth$p(TextureViewRenderTarget.this, width);
            TextureViewRenderTarget.access$setFrameHeight$p(TextureViewRenderTarget.this, height);
            TextureViewRenderTarget.access$setRotation$p(TextureViewRenderTarget.this, rotation);
            // In fill mode the view is given the displayed frame size. For example, 640x480 at
            // rotation 90 is passed as 480x640.
            if (TextureViewRenderTarget.access$isFillContainer$p(TextureViewRenderTarget.this) && TextureViewRenderTarget.access$getTextureView$p(TextureViewRenderTarget.this) instanceof AspectRatioTextureView) {
               // A frame rotated by 90 or 270 degrees is shown with width and height swapped.
               boolean rotated = true;
               if (rotation % 180 == 0) {
                  rotated = false;
               }

               int displayWidth = rotated ? height : width;
               int displayHeight = rotated ? width : height;

               ((AspectRatioTextureView)TextureViewRenderTarget.access$getTextureView$p(TextureViewRenderTarget.this)).setFrameAndRotation(displayWidth, displayHeight, 0, 0, 0);
            }

            // The aspect ratio and scaling type are both recomputed from the new frame size before
            // outside listeners hear of the change.
            TextureViewRenderTarget.access$refreshAspectRatio(TextureViewRenderTarget.this);
            TextureViewRenderTarget.access$getSink$p(TextureViewRenderTarget.this).setScalingType(TextureViewRenderTarget.access$computeScalingType(TextureViewRenderTarget.this));
            RendererCommon.RendererEvents events = TextureViewRenderTarget.access$getRendererEvents$p(TextureViewRenderTarget.this);
            if (events != null) {
               events.onFrameResolutionChanged(width, height, rotation);
            }

         }
      };
      // Only a change in width or height triggers a refresh; a view that merely moves keeps its
      // ratio.
      this.layoutListener = (view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
         if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
            access$refreshAspectRatio(this);
         }

      };
      this.tag = "tvrt-" + System.identityHashCode(textureView);
   }

   public static final void access$refreshAspectRatio(TextureViewRenderTarget target) {
      target.updateAspectRatio();
   }

   public static final RendererCommon.RendererEvents access$getRendererEvents$p(TextureViewRenderTarget target) {
      return target.rendererEvents;
   }

   public static final boolean access$isFillContainer$p(TextureViewRenderTarget target) {
      return target.fillContainer;
   }

   public static final RendererCore access$getSink$p(TextureViewRenderTarget target) {
      return target.frameSink;
   }

   public static final TextureView access$getTextureView$p(TextureViewRenderTarget target) {
      return target.textureView;
   }

   public static final RendererCommon.ScalingType access$computeScalingType(TextureViewRenderTarget target) {
      return target.computeScalingType();
   }

   public static final void access$setFrameHeight$p(TextureViewRenderTarget target, int frameHeight) {
      target.frameHeight = frameHeight;
   }

   public static final void access$setRotation$p(TextureViewRenderTarget target, int rotationDegrees) {
      target.rotationDegrees = rotationDegrees;
   }

   public static final void access$setFrameWidth$p(TextureViewRenderTarget target, int frameWidth) {
      target.frameWidth = frameWidth;
   }

   @Override
   public VideoSink getVideoSink() {
      return this.frameSink;
   }

   @Override
   public void addFrameListener(EglRenderer.FrameListener listener) {
      this.frameSink.removeFrameListener(listener);
   }

   @Override
   public void disableOutput() {
      this.frameSink.pauseVideo();
   }

   @Override
   public void enableOutput() {
      this.frameSink.disableFpsReduction();
   }

   @Override
   public String getName() {
      return this.tag;
   }

   @Override
   public void addFrameListenerWithScale(EglRenderer.FrameListener listener, float scale) {
      this.frameSink.addFrameListener(listener, scale, null, true);
   }

   @Override
   public View getView() {
      return this.textureView;
   }

   @Override
   public void setMirror(boolean enabled) {
   }

   @Override
   public void init(EglBase.Context context, RendererCommon.RendererEvents events) {
      // Runs once per start. A repeated call before release is ignored.
      if (!this.started) {
         // A view that already has a SurfaceTextureListener is not set up; nothing is attached or
         // marked started.
         if (this.textureView.getSurfaceTextureListener() != null) {
            throw new IllegalArgumentException("TextureView already has a SurfaceTextureListener; use a raw SurfaceTexture/Surface canvas instead");
         } else {
            if (this.fillContainer) {
               TextureView view = this.textureView;
               if (view instanceof AspectRatioTextureView) {
                  ((AspectRatioTextureView)view).setFillsContainer$DCSDK_release(false);
               }
            }

            // listenerAttached is tracked on its own so that release removes the layout listener
            // exactly once.
            this.textureView.addOnLayoutChangeListener(this.layoutListener);
            this.listenerAttached = true;
            this.started = true;
            this.rendererEvents = events;
            // The frame listener and events are set before the view is attached and initialised,
            // so callbacks raised during init reach them.
            this.frameSink.setFrameListener(this.frameListener);
            this.frameSink.attachTextureView(this.textureView);
            RendererCore.initWithDefaults$default(this.frameSink, context, null, 2, null);
            // Uses the view's current size. A view with no layout yet keeps the default until the
            // layout listener fires.
            this.updateAspectRatio();
         }
      }
   }

   @Override
   public void setScalingType(RendererCommon.ScalingType scalingType) {
      this.scalingType = scalingType;
      // Setting both types makes orientation irrelevant: computeScalingType then returns this type
      // in every case.
      this.fallbackScalingType = scalingType;
      this.frameSink.setScalingType(this.computeScalingType());
      this.updateAspectRatio();
   }

   @Override
   public void release() {
      // The layout listener is removed and events are cleared before the sink is released, so no
      // callback reaches a released target.
      if (this.listenerAttached) {
         this.textureView.removeOnLayoutChangeListener(this.layoutListener);
         this.listenerAttached = false;
      }

      if (this.started) {
         this.started = false;
         this.rendererEvents = null;
         this.frameSink.setFrameListener((RendererCore.FrameEvents)null);
         this.frameSink.release();
      }
   }

   public final void updateAspectRatio() {
      // Fill mode passes 0 rather than the view's ratio. Otherwise 1280x720 gives about 1.78, and
      // a zero-sized view leaves the previous ratio unchanged.
      if (this.fillContainer && this.textureView instanceof AspectRatioTextureView) {
         this.frameSink.setScaledAspectRatio(0.0F);
      } else {
         int width = this.textureView.getWidth();
         int height = this.textureView.getHeight();
         if (width > 0 && height > 0) {
            this.frameSink.setScaledAspectRatio((float)width / (float)height);
         }
      }
   }

   // Uses the primary scaling type when frame and view share the same orientation.
   public final RendererCommon.ScalingType computeScalingType() {
      // Example: a 640x480 frame at rotation 90 counts as 480x640 (portrait). In a 1080x1920 view
      // it uses scalingType; in a landscape view it uses fallbackScalingType. Square sizes count
      // as portrait.
      int rotation = this.rotationDegrees % 180;
      boolean rotated = true;
      if (rotation == 0) {
         rotated = false;
      }

      int rotatedWidth;
      if (rotated) {
         rotatedWidth = this.frameHeight;
      } else {
         rotatedWidth = this.frameWidth;
      }

      int rotatedHeight;
      if (rotated) {
         rotatedHeight = this.frameWidth;
      } else {
         rotatedHeight = this.frameHeight;
      }

      int viewWidth = this.textureView.getWidth();
      int viewHeight = this.textureView.getHeight();
      // Until both the frame and the view have a positive size, the primary type is returned.
      if (rotatedWidth > 0 && rotatedHeight > 0 && viewWidth > 0 && viewHeight > 0) {
         boolean frameLandscape = rotatedWidth > rotatedHeight;
         boolean viewLandscape = viewWidth > viewHeight;

         return frameLandscape == viewLandscape ? this.scalingType : this.fallbackScalingType;
      } else {
         return this.scalingType;
      }
   }
}
