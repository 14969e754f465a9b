package app.install;

public final class PlaceholderA extends AbstractPlaceholder {
	public static final PlaceholderA INSTANCE = new PlaceholderA();
}
