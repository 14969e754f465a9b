/* Stand-in for Flutter's Android embedding (io.flutter), which no registry serves: only the members this tree uses. */
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

public interface ActivityPluginBinding {
    Activity getActivity();
}
