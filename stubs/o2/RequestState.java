// Stand-in for the image pipeline's per-request state record (named o2.RequestState in the tree): holds what app/pipeline's listeners record.
package o2;

import d3.CloseableImage;
import i3.RequestInfo;

public class RequestState {
  private long startTime = -1, endTime = -1, successTime = -1, resultTime = -1, intermediateTime = -1,
      failureTime = -1, visibleTime = -1, invisibleTime = -1;
  private String sourceId, requestId;
  private Object payload;
  private RequestInfo requestInfo;
  private RequestCallbacks.ConsumerContext consumerContext;
  private CloseableImage image;
  private Throwable error;
  private ListenerEvent event;
  private boolean requestFlag, visible;

  public void resetTimes() {
    startTime = endTime = successTime = resultTime = intermediateTime = failureTime = -1;
  }

  public void reset() {
    resetTimes();
    visibleTime = invisibleTime = -1;
    sourceId = requestId = null;
    payload = null;
    requestInfo = null;
    consumerContext = null;
    image = null;
    error = null;
    event = null;
    requestFlag = visible = false;
  }

  public void setStartTime(long time) { startTime = time; }
  public void setEndTime(long time) { endTime = time; }
  public void setSuccessTime(long time) { successTime = time; }
  public void setResultTime(long time) { resultTime = time; }
  public void setIntermediateTime(long time) { intermediateTime = time; }
  public void setFailureTime(long time) { failureTime = time; }
  public void setVisibleTime(long time) { visibleTime = time; }
  public void setInvisibleTime(long time) { invisibleTime = time; }
  public void setSourceId(String id) { sourceId = id; }
  public void setRequestId(String id) { requestId = id; }
  public void setPayload(Object value) { payload = value; }
  public void setRequestInfo(RequestInfo info) { requestInfo = info; }
  public void setConsumerContext(RequestCallbacks.ConsumerContext context) { consumerContext = context; }
  public void setImage(CloseableImage value) { image = value; }
  public void setError(Throwable value) { error = value; }
  public void setEvent(ListenerEvent value) { event = value; }
  public void setRequestFlag(boolean value) { requestFlag = value; }
  public void setVisible(boolean value) { visible = value; }
}
