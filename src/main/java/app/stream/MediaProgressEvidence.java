/*
 * Immutable snapshot of media-progress signals: whether audio and video advanced, whether their
 * traffic advanced, a surface generation number, a surface capability, and whether video was
 * presented on the current surface. All seven values are fixed at construction. equals, hashCode
 * and toString each cover all seven in the same order, so two instances are equal exactly when
 * every field matches.
 */
package app.stream;

public final class MediaProgressEvidence {
    public final boolean audioAdvanced;
    public final boolean videoAdvanced;
    public final boolean videoTrafficAdvanced;
    /**
     * surfaceGeneration has no getter, so callers read the public final field directly.
     */
    public final long surfaceGeneration;
    public final SurfaceCapability capability;
    public final boolean videoPresentedOnCurrentSurface;
    public final boolean audioTrafficAdvanced;

    public MediaProgressEvidence(boolean audioAdvanced, boolean videoAdvanced, boolean videoTrafficAdvanced, long surfaceGeneration, SurfaceCapability capability, boolean videoPresentedOnCurrentSurface, boolean audioTrafficAdvanced) {
        // Only capability is checked for null because the other six values are primitives; a null
        // capability fails here with a NullPointerException rather than later in hashCode.
        capability.getClass();
        this.audioAdvanced = audioAdvanced;
        this.videoAdvanced = videoAdvanced;
        this.videoTrafficAdvanced = videoTrafficAdvanced;
        this.surfaceGeneration = surfaceGeneration;
        this.capability = capability;
        this.videoPresentedOnCurrentSurface = videoPresentedOnCurrentSurface;
        this.audioTrafficAdvanced = audioTrafficAdvanced;
    }

    public final boolean isAudioAdvanced() {
        return this.audioAdvanced;
    }

    public final boolean isAudioTrafficAdvanced() {
        return this.audioTrafficAdvanced;
    }

    public final SurfaceCapability getCapability() {
        return this.capability;
    }

    public final boolean isVideoAdvanced() {
        return this.videoAdvanced;
    }

    public final boolean isVideoPresentedOnCurrentSurface() {
        return this.videoPresentedOnCurrentSurface;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        // instanceof is false for null, so equals(null) returns false without reaching the cast.
        if (!(object instanceof MediaProgressEvidence)) {
            return false;
        }
        MediaProgressEvidence mediaProgressEvidence = (MediaProgressEvidence) object;
        if (this.audioAdvanced != mediaProgressEvidence.audioAdvanced) {
            return false;
        }
        if (this.videoAdvanced != mediaProgressEvidence.videoAdvanced) {
            return false;
        }
        if (this.videoTrafficAdvanced != mediaProgressEvidence.videoTrafficAdvanced) {
            return false;
        }
        if (this.surfaceGeneration != mediaProgressEvidence.surfaceGeneration) {
            return false;
        }
        // capability is compared with ==, so two distinct but otherwise equal capability objects
        // make the instances unequal.
        if (this.capability != mediaProgressEvidence.capability) {
            return false;
        }
        if (this.videoPresentedOnCurrentSurface != mediaProgressEvidence.videoPresentedOnCurrentSurface) {
            return false;
        }
        return this.audioTrafficAdvanced == mediaProgressEvidence.audioTrafficAdvanced;
    }

    public final boolean isVideoTrafficAdvanced() {
        return this.videoTrafficAdvanced;
    }

    public int hashCode() {
        // Fields are folded with multiplier 31 in declaration order. Boolean.hashCode gives 1231
        // for true and 1237 for false, and Long.hashCode mixes the high and low halves of
        // surfaceGeneration. Overflow just wraps, which only affects how the hashes spread.
        int hash = ((((((Boolean.hashCode(this.audioAdvanced) * 31 + Boolean.hashCode(this.videoAdvanced)) * 31 + Boolean.hashCode(this.videoTrafficAdvanced)) * 31 + Long.hashCode(this.surfaceGeneration)) * 31 + this.capability.hashCode()) * 31 + Boolean.hashCode(this.videoPresentedOnCurrentSurface)) * 31 + Boolean.hashCode(this.audioTrafficAdvanced));
        return hash;
    }

    public String toString() {
        boolean audioAdvanced = this.audioAdvanced;
        boolean videoAdvanced = this.videoAdvanced;
        boolean videoTrafficAdvanced = this.videoTrafficAdvanced;
        long surfaceGeneration = this.surfaceGeneration;
        SurfaceCapability capability = this.capability;
        boolean videoPresentedOnCurrentSurface = this.videoPresentedOnCurrentSurface;
        boolean audioTrafficAdvanced = this.audioTrafficAdvanced;
        // The output is labelled RtmpMediaProgressEvidence rather than with the class name, so
        // search logs for that text.
        return "RtmpMediaProgressEvidence(audioAdvanced=" + audioAdvanced + ", videoAdvanced=" + videoAdvanced + ", videoTrafficAdvanced=" + videoTrafficAdvanced + ", surfaceGeneration=" + surfaceGeneration + ", capability=" + capability + ", videoPresentedOnCurrentSurface=" + videoPresentedOnCurrentSurface + ", audioTrafficAdvanced=" + audioTrafficAdvanced + ")";
    }
}
