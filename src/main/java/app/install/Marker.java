package app.install;

public interface Marker {
}
