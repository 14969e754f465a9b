// Stand-in for the image pipeline's request consumer base (named o2.BaseConsumer in the tree): the callbacks app/pipeline's producer receives.
package o2;

public abstract class BaseConsumer {
  public abstract void startRequest(String id, Object callerContext, RequestCallbacks.ConsumerContext context);

  public abstract void onNewResult(String id, Object result, RequestCallbacks.ConsumerContext context);

  public abstract void onIntermediateResult(String id, Object result);

  public abstract void onFailure(String id, Throwable throwable, RequestCallbacks.ConsumerContext context);

  public abstract void onRelease(String id, RequestCallbacks.ConsumerContext context);

  public abstract void onVisibilityChanged(boolean visible);

  public abstract void onDraw();
}
