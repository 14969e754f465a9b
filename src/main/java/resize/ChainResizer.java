/*
 * Applies its resizers in insertion order, feeding each result to the next; an empty chain returns
 * the input size unchanged.
 */
package resize;

import java.util.ArrayList;
import java.util.List;

import media.Size;

public class ChainResizer implements Resizer {
   public final List resizers = new ArrayList<>();

   @Override
   public Size resize(Size size) {
      for(Resizer resizer : (List<Resizer>)this.resizers) {
         size = resizer.resize(size);
      }

      return size;
   }

   public void add(Resizer resizer) {
      this.resizers.add(resizer);
   }
}
