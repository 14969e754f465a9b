/*
 * Sits between an EglRenderer and another render-frame observer: each callback is passed on
 * unchanged when a delegate exists, and the proxy adds its own bookkeeping to two of them. A
 * presentation callback bumps the shared FrameStats once per distinct timestamp. A release
 * callback calls resetFrames on the stats even when the delegate throws.
 */
package app.render;

import android.graphics.Matrix;

import org.webrtc.EglRenderer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoFrameDrawer;

import callback.FrameCallback;

/**
 * Forwards [EglRenderer.RenderFrameObserver] events to an optional delegate and counts
 * each newly presented frame in the owning [FrameStats].
 */
public final class FrameObserverProxy implements EglRenderer.RenderFrameObserver {
   public final FrameStats sink;
   public final EglRenderer.RenderFrameObserver delegate;
   /**
    * Timestamp of the last counted frame; starting at Long.MIN_VALUE lets the first real timestamp
    * count.
    */
   public long lastFrameTimestamp;

   public FrameObserverProxy(FrameStats sink, EglRenderer.RenderFrameObserver delegate) {
      super();
      this.sink = sink;
      this.delegate = delegate;
      this.lastFrameTimestamp = Long.MIN_VALUE;
   }

   /**
    * Accepts a callback but keeps no reference to it.
    */
   public final void bindFrameSink(FrameCallback callback) {
   }

   @Override
   public void onDrawFrame(VideoFrame frame, long timestamp, VideoFrameDrawer frameDrawer) {
      EglRenderer.RenderFrameObserver observer = this.delegate;
      if (observer != null) {
         observer.onDrawFrame(frame, timestamp, frameDrawer);
      }

   }

   @Override
   public void onFramePresented(long timestamp) {
      // Repeated reports for one timestamp count once, so timestamps 100, 100, 133 add two frames.
      if (timestamp != this.lastFrameTimestamp) {
         this.lastFrameTimestamp = timestamp;
         this.sink.countFrame();
      }

      EglRenderer.RenderFrameObserver observer = this.delegate;
      if (observer != null) {
         observer.onFramePresented(timestamp);
      }

   }

   @Override
   public void onRelease() {
      try {
         EglRenderer.RenderFrameObserver observer = this.delegate;
         if (observer != null) {
            observer.onRelease();
         }
      } finally {
         this.sink.resetFrames();
      }

   }

   @Override
   public void onWindowDrawGeometry(long timestamp, VideoFrame frame, Matrix unscaledDrawMatrix, int arg3, int arg4, int arg5, int arg6, int arg7, int arg8) {
      EglRenderer.RenderFrameObserver observer = this.delegate;
      if (observer != null) {
         observer.onWindowDrawGeometry(timestamp, frame, unscaledDrawMatrix, arg3, arg4, arg5, arg6, arg7, arg8);
      }

   }

   @Override
   public void onDrawFrame(VideoFrame frame, long timestamp) {
      EglRenderer.RenderFrameObserver observer = this.delegate;
      if (observer != null) {
         observer.onDrawFrame(frame, timestamp);
      }

   }
}
