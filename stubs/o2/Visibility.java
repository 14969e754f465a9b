// Stand-in for the image pipeline's visibility state (named o2.Visibility in the tree).
package o2;

public enum Visibility { VISIBLE, INVISIBLE }
