/*
 * Mutable boolean box whose volatile field makes writes visible across threads.
 */
package app.install;

public final class FlagHolder {
	public volatile boolean flag;
}
