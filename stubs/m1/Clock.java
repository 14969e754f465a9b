// Stand-in for the image pipeline's monotonic clock (named m1.Clock in the tree).
package m1;

public interface Clock {
  long now();
}
