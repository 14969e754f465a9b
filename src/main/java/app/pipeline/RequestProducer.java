/*
 * Turns consumer callbacks for one image request into timestamped updates of a shared
 * RequestState, and forwards each change to listeners. Start, intermediate, success, failure and
 * release each read the clock, fill the state, then call notifyEvent. notifyEvent records the
 * event and informs the primary listener, then the optional secondary one. Visibility changes go
 * through setVisible and setInvisible, which report through notifyVisibility. With autoPublish, a
 * start also marks the state visible and a release marks it invisible. close resets the state
 * through releaseResources.
 */
package app.pipeline;

import java.io.Closeable;

import d3.CloseableImage;

import m1.Clock;

import o2.BaseConsumer;
import o2.RequestCallbacks;
import o2.ListenerEvent;
import o2.ProducerListener;
import o2.RequestState;
import o2.Visibility;

import y1.Releasable;

public class RequestProducer extends BaseConsumer implements Closeable, Releasable {

    /**
     * Optional second receiver of every event and visibility change; while it is null, only the
     * primary listener is told.
     */
    public ProducerListener secondaryListener = null;
    public final Clock clock;
    public final RequestState recorder;
    public final ProducerListener primaryListener;
    /**
     * When true, starting a request also marks it visible and releasing it marks it invisible. The
     * three-argument constructor sets it to true.
     */
    public final boolean autoPublish;

    public RequestProducer(Clock clock, RequestState state, ProducerListener listener, boolean autoPublish) {
        this.clock = clock;
        this.recorder = state;
        this.primaryListener = listener;
        this.autoPublish = autoPublish;
    }

    public RequestProducer(Clock clock, RequestState state, ProducerListener listener) {
        this(clock, state, listener, true);
    }

    @Override
    public void onNewResult(String str, Object obj, RequestCallbacks.ConsumerContext consumerContext) {
        reportSuccess(str, (CloseableImage) obj, consumerContext);
    }

    @Override
    public void startRequest(String str, Object obj, RequestCallbacks.ConsumerContext consumerContext) {
        long now = this.clock.now();
        RequestState requestState = this.recorder;
        requestState.resetTimes();
        requestState.setStartTime(now);
        requestState.setSourceId(str);
        requestState.setPayload(obj);
        requestState.setConsumerContext(consumerContext);
        notifyEvent(requestState, ListenerEvent.REQUESTED);
        if (this.autoPublish) {
            setVisible(requestState, now);
        }
    }

    /**
     * The result time and the end time get the same clock reading, so success ends the request at
     * the moment its result arrives.
     */
    public void reportSuccess(String requestId, CloseableImage result, RequestCallbacks.ConsumerContext context) {
        long now = this.clock.now();
        RequestState state = this.recorder;
        state.setConsumerContext(context);
        state.setResultTime(now);
        state.setEndTime(now);
        state.setSourceId(requestId);
        state.setImage(result);
        notifyEvent(state, ListenerEvent.SUCCESS);
    }

    public void reportIntermediate(String requestId, CloseableImage result) {
        long now = this.clock.now();
        RequestState state = this.recorder;
        state.setIntermediateTime(now);
        state.setSourceId(requestId);
        state.setImage(result);
        notifyEvent(state, ListenerEvent.INTERMEDIATE_AVAILABLE);
    }

    public final void setInvisible(RequestState state, long time) {
        state.setVisible(false);
        state.setInvisibleTime(time);
        notifyVisibility(state, Visibility.INVISIBLE);
    }

    public void setVisible(RequestState state, long time) {
        state.setVisible(true);
        state.setVisibleTime(time);
        notifyVisibility(state, Visibility.VISIBLE);
    }

    public void releaseResources() {
        this.recorder.reset();
    }

    public final void notifyEvent(RequestState state, ListenerEvent event) {
        // The event is stored on the state before any listener runs, so listeners that read the
        // state see the current event.
        state.setEvent(event);
        this.primaryListener.onEvent(state, event);
        ProducerListener secondary = this.secondaryListener;
        if (secondary != null) {
            secondary.onEvent(state, event);
        }
    }

    public final void notifyVisibility(RequestState state, Visibility visibility) {
        this.primaryListener.onVisibility(state, visibility);
        ProducerListener secondary = this.secondaryListener;
        if (secondary != null) {
            secondary.onVisibility(state, visibility);
        }
    }

    @Override
    public void onIntermediateResult(String str, Object obj) {
        reportIntermediate(str, (CloseableImage) obj);
    }

    @Override
    public void onDraw() {
    }

    @Override
    public void onFailure(String str, Throwable t, RequestCallbacks.ConsumerContext consumerContext) {
        long now = this.clock.now();
        RequestState state = this.recorder;
        state.setConsumerContext(consumerContext);
        state.setFailureTime(now);
        state.setSourceId(str);
        state.setError(t);
        notifyEvent(state, ListenerEvent.ERROR);
        setInvisible(state, now);
    }

    @Override
    public void onRelease(String str, RequestCallbacks.ConsumerContext consumerContext) {
        long now = this.clock.now();
        RequestState state = this.recorder;
        state.setConsumerContext(consumerContext);
        state.setSourceId(str);
        notifyEvent(state, ListenerEvent.RELEASED);
        if (this.autoPublish) {
            setInvisible(state, now);
        }
    }

    @Override
    public void onVisibilityChanged(boolean z) {
        RequestState state = this.recorder;
        if (z) {
            setVisible(state, this.clock.now());
        } else {
            setInvisible(state, this.clock.now());
        }
    }

    @Override
    public void close() {
        releaseResources();
    }
}
