package app.stream;

import java.util.Map;

import kotlin.jvm.functions.Function1;

public interface TaskFactory {
   /**
    * Creates a task from a label and properties; the returned handle allows cancellation.
    */
   Cancellable create(String label, Map<String, String> props, Function1<FetchResult, kotlin.Unit> callback);
}
