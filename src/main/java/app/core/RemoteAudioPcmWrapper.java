/*
 * Adapts a PeerConnectionHolder lease over an RtcRemoteAudioPcm to DecodeEvidenceReader.
 */
package app.core;

import com.dc.dcsdk.PeerConnectionHolder;

import org.webrtc.RtcRemoteAudioPcm;

public final class RemoteAudioPcmWrapper implements DecodeEvidenceReader {
    public final PeerConnectionHolder.Lease lease;

    public RemoteAudioPcmWrapper(PeerConnectionHolder.Lease lease) {
        this.lease = lease;
    }

    @Override
    public boolean readDecodeEvidence(long[] out) {
        // Once the lease is closed, this returns false without touching the resource.
        return !lease.isClosed() && ((RtcRemoteAudioPcm) lease.getResource()).readDecodeEvidence(out);
    }

    @Override
    public void close() {
        lease.close();
    }
}
