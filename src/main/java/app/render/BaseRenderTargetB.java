/*
 * Abstract RenderTarget base of the same shape that also leaves getValue to subclasses.
 */
package app.render;

public abstract class BaseRenderTargetB implements RenderTarget {
   public abstract Object getValue();
}
