/*
 * Single-method contract for objects whose resources are given up by calling release.
 */
package app.render;

public interface Releasable {
   void release();
}
