package app.install;

public final class PlaceholderB extends AbstractPlaceholder {
	public static final PlaceholderB INSTANCE = new PlaceholderB();
}
