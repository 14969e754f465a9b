package app.render;

import android.view.View;

import com.dc.dcsdk.render.EglCore;
import com.dc.dcsdk.render.FrameRenderObserver;
import com.dc.dcsdk.render.ThrottledGlDrawer;

import org.webrtc.EglBase;
import org.webrtc.EglRenderer;
import org.webrtc.GlRectDrawer;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoSink;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.text.StringsKt;

public final class SurfaceViewRendererTarget implements RenderTarget {
   public boolean initialized;
   public FrameObserverProxy currentObserver;
   public boolean usedCustomDrawer;
   public final SurfaceViewRenderer view;
   public final boolean hardwareScaled;
   public final String tag;
   public final FrameStats sink;

   public SurfaceViewRendererTarget(SurfaceViewRenderer view, boolean hardwareScaled) {
      super();
      this.view = view;
      this.hardwareScaled = hardwareScaled;
      this.tag = "svr-" + System.identityHashCode(view);
      // The stats object is registered for this view at construction, whether or not init ever
      // succeeds.
      FrameStats stats = new FrameStats(true);
      SinkRegistry.instance.registerObserver(view, stats);
      this.sink = stats;
   }

   @Override
   public VideoSink getVideoSink() {
      return this.view;
   }

   @Override
   public void addFrameListener(EglRenderer.FrameListener listener) {
      this.view.removeFrameListener(listener);
   }

   @Override
   public void disableOutput() {
      this.view.pauseVideo();
   }

   @Override
   public void enableOutput() {
      this.view.disableFpsReduction();
   }

   @Override
   public String getName() {
      return this.tag;
   }

   @Override
   public void addFrameListenerWithScale(EglRenderer.FrameListener listener, float scale) {
      this.view.addFrameListener(listener, scale, null, true);
   }

   @Override
   public View getView() {
      return this.view;
   }

   @Override
   public void setMirror(boolean enabled) {
      this.view.setEnableHardwareScaler(enabled);
   }

   @Override
   public void init(EglBase.Context context, RendererCommon.RendererEvents events) {
      if (!this.initialized) {
         // The throttled drawer and frame observer are used only when the context has a registered
         // EglCore; otherwise the renderer's default init is used.
         EglCore eglCore = EglContextRegistry.INSTANCE.findRenderer(context);
         ThrottledGlDrawer drawer;
         if (eglCore != null) {
            drawer = new ThrottledGlDrawer(new GlRectDrawer(), eglCore, false);
         } else {
            drawer = null;
         }

         SurfaceViewRenderer renderer = this.view;

         try {
            if (drawer == null) {
               renderer.init(context, events);
            } else {
               renderer.init(context, events, EglBase.CONFIG_PLAIN, drawer);
            }

            renderer = this.view;
            FrameRenderObserver observer;
            if (eglCore != null) {
               observer = new FrameRenderObserver(eglCore, drawer);
            } else {
               observer = null;
            }

            renderer.setRenderFrameObserver(this.wrapObserver(observer));
            this.initialized = true;
         } catch (IllegalStateException e) {
            String message = e.getMessage();
            boolean alreadyInitialized;
            if (message != null && StringsKt.contains(message, "Already initialized", true)) {
               alreadyInitialized = true;
            } else {
               alreadyInitialized = false;
            }

            if (!alreadyInitialized) {
               throw e;
            }

            // The renderer was set up elsewhere; only attach the frame observer.
            this.usedCustomDrawer = eglCore != null;
            SurfaceViewRenderer existing = this.view;
            FrameRenderObserver fallbackObserver;
            if (eglCore != null) {
               fallbackObserver = new FrameRenderObserver(eglCore, null);
            } else {
               fallbackObserver = null;
            }

            existing.setRenderFrameObserver(this.wrapObserver(fallbackObserver));
            this.initialized = true;
         }

      }
   }

   @Override
   public void setScalingType(RendererCommon.ScalingType scalingType) {
      this.view.setScalingType(scalingType);
   }

   public boolean isHardwareScaled() {
      return this.hardwareScaled;
   }

   /**
    * Each call replaces currentObserver. Wrapping keeps FrameStats counting presented frames even
    * when the delegate is null.
    */
   public final FrameObserverProxy wrapObserver(EglRenderer.RenderFrameObserver observer) {
      FrameObserverProxy proxy = new FrameObserverProxy(this.sink, observer);
      proxy.bindFrameSink(null);
      this.currentObserver = proxy;
      return proxy;
   }

   @Override
   public void release() {
      if (this.initialized) {
         // Only hardware-scaled targets release the view itself. Otherwise just the frame observer
         // is detached, and the view stays initialised.
         if (this.isHardwareScaled()) {
            Object result;
            try {
               Result.Companion companion = Result.Companion;
               this.view.release();
               result = Unit.INSTANCE;
            } catch (Throwable e) {
               Result.Companion companion = Result.Companion;
               result = ResultKt.createFailure(e);
            }
         } else {
            this.view.setRenderFrameObserver(null);
         }

         this.currentObserver = null;
         this.initialized = false;
      }
   }
}
