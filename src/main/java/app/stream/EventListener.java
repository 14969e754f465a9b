/*
 * Callback receiving a named event with its source and attribute map.
 */
package app.stream;

import java.util.Map;

public interface EventListener {
    void onEvent(EventSource source, String str, Map map);
}
