// Stand-in for the image pipeline's decoded image type (named d3.CloseableImage in the tree).
package d3;

public interface CloseableImage {}
