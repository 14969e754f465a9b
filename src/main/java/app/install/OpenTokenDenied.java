/*
 * Stateless singleton OpenTokenResult for a denied token; any instance of the class counts as
 * equal, and toString returns a fixed placeholder.
 */
package app.install;

public final class OpenTokenDenied implements OpenTokenResult {
	public static final OpenTokenDenied INSTANCE = new OpenTokenDenied();

	@Override
	public final boolean equals(Object other) {
		return this == other || (other instanceof OpenTokenDenied);
	}

	@Override
	public final int hashCode() {
		return 203278228;
	}

	@Override
	public final String toString() {
		return "-";
	}
}
