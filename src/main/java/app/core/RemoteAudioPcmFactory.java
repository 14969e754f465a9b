/*
 * Builds RtcRemoteAudioPcm readers for a remote AudioTrack and hands them out as
 * DecodeEvidenceReader sessions. openDecodeSession asks the PeerConnectionHolder for a lease whose
 * resource is created by createRemoteAudioPcm, then wraps that lease in RemoteAudioPcmWrapper.
 * openDecodeSessionDefaults turns the mask into the evidence flag before delegating. bridgeLazy
 * caches, after its first use, whether the native envelope bridge reports version 1.
 */
package app.core;

import com.dc.dcsdk.PeerConnectionHolder;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Result;
import kotlin.ResultKt;

import org.webrtc.AudioTrack;
import org.webrtc.PeerConnection;
import org.webrtc.RtcRemoteAudioPcm;

/**
 * Creates RtcRemoteAudioPcm instances and decode-evidence sessions over them.
 */
public final class RemoteAudioPcmFactory {
    public static final RemoteAudioPcmFactory instance = new RemoteAudioPcmFactory();

    public static RtcRemoteAudioPcm createRemoteAudioPcm(
            AudioTrack audioTrack,
            boolean enableDecodeEvidence,
            PeerConnection owner) {
        RtcRemoteAudioPcm rtcRemoteAudioPcm =
                new RtcRemoteAudioPcm(audioTrack, enableDecodeEvidence);

        return rtcRemoteAudioPcm;
    }

    public static final Lazy bridgeLazy = LazyKt.lazy(RemoteAudioPcmFactory::isBridgeVersionOk);

    /**
     * Any throwable from the native version query becomes a Failure and yields false, so a missing
     * or broken bridge reads as unsupported rather than crashing.
     */
    public static boolean isBridgeVersionOk() {
        Object rs;
        try {
            rs = RtcRemoteAudioPcm.getEnvelopeBridgeVersion() == 1;
        } catch (Throwable e) {
            rs = ResultKt.createFailure(e);
        }
        Boolean falseBool = false;
        return rs instanceof Result.Failure ? falseBool : (Boolean) rs;
    }

    /** Opens a decode-evidence session, with the evidence flag defaulting to true when bit 4 of the mask is set.
     *  Returns null if no lease could be acquired.
     */
    public static DecodeEvidenceReader openDecodeSessionDefaults(RemoteAudioPcmFactory remoteAudioPcmFactory, PeerConnectionHolder h, AudioTrack trk, boolean __, int mask, Object marker) {
        // Example: mask 4 with a false flag passed becomes true; mask 0 keeps the passed flag.
        if ((mask & 4) != 0) {
            __ = true;
        }
        return remoteAudioPcmFactory.openDecodeSession(h, trk, __);
    }


    public final DecodeEvidenceReader openDecodeSession(PeerConnectionHolder h, AudioTrack trk, boolean enableEvidence) {
        // The holder supplies its owner to the factory lambda; a null lease means no session, so
        // callers must handle null.
        PeerConnectionHolder.Lease lease = h.acquireLease$DCSDK_release(owner ->
                createRemoteAudioPcm(trk, enableEvidence, (PeerConnection) owner));
        if (lease == null) {
            return null;
        } else {
            return new RemoteAudioPcmWrapper(lease);
        }
    }
}
