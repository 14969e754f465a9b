// Stand-in for the image pipeline's request description (named i3.RequestInfo in the tree).
package i3;

public interface RequestInfo {}
