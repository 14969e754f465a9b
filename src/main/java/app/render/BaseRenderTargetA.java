/*
 * Abstract RenderTarget base whose subclasses must supply an untyped value through getValue.
 */
package app.render;

public abstract class BaseRenderTargetA implements RenderTarget {
   public abstract Object getValue();
}
