// Stand-in for the image pipeline's releasable marker (named y1.Releasable in the tree).
package y1;

public interface Releasable {}
