/*
 * Empty abstract type that declares no members and carries no behavior.
 */
package app.render;

public abstract class RenderMarker {
}
