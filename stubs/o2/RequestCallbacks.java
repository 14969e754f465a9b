// Stand-in for the image pipeline's request callbacks (named o2.RequestCallbacks in the tree): only the context type passed along.
package o2;

public interface RequestCallbacks {
  class ConsumerContext {}
}
