package app.stream;

/**
 * Receives a player error.
 */
public interface EventHandler {
    void handle(DCPlayerError error);
}
