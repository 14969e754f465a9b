package app.stream;

public final class SourcePair {
    public final PlaybackSession channel;
    public final DcPlayerError primary;
    public DcPlayerError secondary;

    /**
     * Only channel must be non-null. primary is fixed, while secondary can be replaced later.
     */
    public SourcePair(PlaybackSession channel, DcPlayerError primary, BaseMarker baseMarker, DcPlayerError dcPlayerError) {
        channel.getClass();
        this.channel = channel;
        this.primary = primary;
        this.secondary = dcPlayerError;
    }

    public final void setSecondary(DcPlayerError dcPlayerError) {
        this.secondary = dcPlayerError;
    }

    public final PlaybackSession getChannel() {
        return this.channel;
    }

    public final DcPlayerError getPrimary() {
        return this.primary;
    }

    public final BaseMarker getFrameSink() {
        return null;
    }
}
