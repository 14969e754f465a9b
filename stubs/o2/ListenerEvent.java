// Stand-in for the image pipeline's request load status (named o2.ListenerEvent in the tree).
package o2;

public enum ListenerEvent { REQUESTED, INTERMEDIATE_AVAILABLE, SUCCESS, ERROR, RELEASED }
