/*
 * Holds an accepted list and a rejected list, as given, in final fields.
 */
package app.install;

import java.util.ArrayList;

public final class ListPair {
   public final ArrayList accepted;
   public final ArrayList rejected;

   public ListPair(ArrayList accepted, ArrayList rejected) {
      this.accepted = accepted;
      this.rejected = rejected;
   }
}
