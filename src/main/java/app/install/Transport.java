package app.install;

/**
 * A referrer source: its label is the code it read, its session how the read went, and send clears it.
 */
public interface Transport {
    String getLabel();

    ClipMatchResult getSession();

    void send(String value, boolean flag);
}
