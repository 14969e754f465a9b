package model;

/** Legacy AppInstall install data: the channel code and the other params as a JSON object text. */
public final class InstallRequest {
    public String channel = "";
    public String params = "";

    @Override
    public String toString() {
        return "InstallData(channel=" + channel + ", params=" + params + ")";
    }
}
