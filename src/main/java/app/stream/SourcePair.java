/*
 * Groups a playback session, which must be non-null, with a primary player error fixed at
 * construction and a secondary one that can be replaced later; either error may be null.
 */
package app.stream;

public final class SourcePair {
    public final PlaybackSession channel;
    public final DCPlayerError primary;
    public DCPlayerError secondary;

    public SourcePair(PlaybackSession channel, DCPlayerError primary, BaseMarker baseMarker, DCPlayerError dcPlayerError) {
        channel.getClass();
        this.channel = channel;
        this.primary = primary;
        this.secondary = dcPlayerError;
    }

    public final void setSecondary(DCPlayerError dcPlayerError) {
        this.secondary = dcPlayerError;
    }

    public final PlaybackSession getChannel() {
        return this.channel;
    }

    public final DCPlayerError getPrimary() {
        return this.primary;
    }

    public final BaseMarker getFrameSink() {
        return null;
    }
}
