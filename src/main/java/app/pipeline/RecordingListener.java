/*
 * Records each request callback into one shared RequestState, stamped with the injected clock's
 * current time. Failure and cancel set an end time, success sets a success time and the payload,
 * and progress sets only an end time and the id. Each callback calls the same setters again on the
 * same state object.
 */
package app.pipeline;

import f3.BaseListenerAdapter;

import i3.RequestInfo;

import m1.Clock;

import o2.RequestState;

public class RecordingListener extends BaseListenerAdapter {
    public final Clock clock;
    public final RequestState recorder;

    public RecordingListener(Clock clock, RequestState state) {
        this.clock = clock;
        this.recorder = state;
    }

    @Override
    public void onFailure(RequestInfo requestInfo, String s, Throwable th, boolean flag) {
        long now = this.clock.now();
        RequestState requestState = this.recorder;
        requestState.setEndTime(now);
        requestState.setRequestInfo(requestInfo);
        requestState.setRequestId(s);
        requestState.setRequestFlag(flag);
    }

    @Override
    public void onSuccess(RequestInfo requestInfo, Object obj, String s, boolean flag) {
        long now = this.clock.now();
        RequestState requestState = this.recorder;
        requestState.setSuccessTime(now);
        requestState.setRequestInfo(requestInfo);
        requestState.setPayload(obj);
        requestState.setRequestId(s);
        requestState.setRequestFlag(flag);
    }

    @Override
    public void onCancel(RequestInfo requestInfo, String s, boolean flag) {
        long now = this.clock.now();
        RequestState requestState = this.recorder;
        requestState.setEndTime(now);
        requestState.setRequestInfo(requestInfo);
        requestState.setRequestId(s);
        requestState.setRequestFlag(flag);
    }

    @Override
    public void onProgress(String s) {
        long now = this.clock.now();
        RequestState requestState = this.recorder;
        requestState.setEndTime(now);
        requestState.setRequestId(s);
    }
}
