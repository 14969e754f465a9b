package app.install;

/**
 * Implementations hold one string value and report a TransportState.
 */
public interface Transport {
    String getValue();

    void setValue(String value, boolean flag);

    TransportState getState();
}
