package callback;

/**
 * Callback that a frame observer can be bound to; FrameObserverProxy.bindFrameSink takes one.
 */
public interface FrameCallback {
}
