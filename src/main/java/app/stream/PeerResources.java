/*
 * Mutable holder for one WebRTC peer setup: the EGL context, connection factory, audio device
 * module, ICE server list, two decode-strategy slots, an audio session lease and an initialized
 * flag, plus one closeable resource. Most fields are volatile, so a value set on one thread is
 * seen by the next read on another. A get followed by a set from separate calls is still not
 * atomic. The closeable resource is guarded instead by the instance monitor, which setResource and
 * closeResource share.
 */
package app.stream;

import kotlin.collections.CollectionsKt;
import kotlin.jdk7.AutoCloseableKt;

import com.dc.dcsdk.audio.AudioSession;

import java.util.List;

import org.webrtc.EglBase;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.audio.AudioDeviceModule;

public final class PeerResources {
    /**
     * This field is not volatile; it is touched only inside the two synchronized methods, which
     * give both visibility and a single close.
     */
    public AutoCloseable resource;
    public volatile EglBase eglBase;
    /**
     * Set only through setInitialized; nothing here ties this flag to the other fields being
     * filled in.
     */
    public volatile boolean initialized;
    public volatile List iceServers;
    public volatile PeerConnectionFactory factory;
    public volatile AudioDeviceModule audioDeviceModule;
    public volatile VideoDecodeStrategy videoTrack;
    public volatile VideoDecodeStrategy audioTrack;
    public volatile AudioSession.Lease statsObserver;

    public PeerResources() {
        // The list starts empty and the setter rejects null, so getIceServers never returns null.
        this.iceServers = CollectionsKt.emptyList();
    }

    public final Releasable getHandle() {
        return null;
    }

    public final EglBase getEglBase() {
        return this.eglBase;
    }

    public final boolean isInitialized() {
        return this.initialized;
    }

    public final List getIceServers() {
        return this.iceServers;
    }

    public final PeerConnectionFactory getFactory() {
        return this.factory;
    }

    public final AudioDeviceModule getAudioDeviceModule() {
        return this.audioDeviceModule;
    }

    public final VideoDecodeStrategy getVideoTrack() {
        return this.videoTrack;
    }

    public final VideoDecodeStrategy getAudioTrack() {
        return this.audioTrack;
    }

    public final AudioSession.Lease getStatsObserver() {
        return this.statsObserver;
    }

    public final synchronized void setResource(AutoCloseable resource) {
        this.resource = resource;
    }

    public final void setEglBase(EglBase eglBase) {
        this.eglBase = eglBase;
    }

    public final void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    public final void setIceServers(List list) {
        list.getClass();
        this.iceServers = list;
    }

    public final void setFactory(PeerConnectionFactory peerConnectionFactory) {
        this.factory = peerConnectionFactory;
    }

    public final void setAudioDeviceModule(AudioDeviceModule audioDeviceModule) {
        this.audioDeviceModule = audioDeviceModule;
    }

    public final void setVideoTrack(VideoDecodeStrategy videoDecodeStrategy) {
        this.videoTrack = videoDecodeStrategy;
    }

    public final void setAudioTrack(VideoDecodeStrategy videoDecodeStrategy) {
        this.audioTrack = videoDecodeStrategy;
    }

    public final void setStatsObserver(AudioSession.Lease lease) {
        this.statsObserver = lease;
    }

    /**
     * The field is cleared after the handoff, so repeated calls do nothing. If close throws, the
     * field stays set.
     */
    public final synchronized void closeResource() {
        AutoCloseable autoCloseable = this.resource;
        if (autoCloseable == null) {
            return;
        }
        // With a null cause, closeFinally simply calls close, and no earlier exception is attached
        // as suppressed.
        AutoCloseableKt.closeFinally(autoCloseable, null);
        this.resource = null;
    }
}
