// Stand-in for the image pipeline's request-listener adapter (named f3.BaseListenerAdapter in the tree): every callback does nothing unless overridden.
package f3;

import i3.RequestInfo;

public class BaseListenerAdapter {
  public void onFailure(RequestInfo requestInfo, String requestId, Throwable throwable, boolean isPrefetch) {}

  public void onSuccess(RequestInfo requestInfo, Object result, String requestId, boolean isPrefetch) {}

  public void onCancel(RequestInfo requestInfo, String requestId, boolean isPrefetch) {}

  public void onProgress(String requestId) {}
}
