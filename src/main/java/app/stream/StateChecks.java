/*
 * Throws an IllegalStateException whose message is the given text followed by the player id and a
 * closing parenthesis.
 */
package app.stream;

public final class StateChecks {
    public static void throwIllegalState(String message, long playerId) {
        String text = new StringBuilder(message).append(playerId).append(")").toString();
        throw new IllegalStateException(text.toString());
    }
}
