/* Stand-in for Flutter's Android embedding (io.flutter), which no registry serves: only the members this tree uses. */
package io.flutter.embedding.engine.loader;

public final class FlutterLoader {
    /** Flutter packs the app's assets under flutter_assets/ in the APK's assets. */
    public String getLookupKeyForAsset(String asset) {
        return "flutter_assets/" + asset;
    }
}
