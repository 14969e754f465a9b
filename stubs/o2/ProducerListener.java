// Stand-in for the image pipeline's request-state listener (named o2.ProducerListener in the tree).
package o2;

public interface ProducerListener {
  void onEvent(RequestState state, ListenerEvent event);

  void onVisibility(RequestState state, Visibility visibility);
}
