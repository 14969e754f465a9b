/*
 * Abstract class that declares no members and holds no values itself.
 */
package app.stream;

public abstract class AbstractSettings {
}
