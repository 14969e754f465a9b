package resize;

import media.Size;

/**
 * Maps an input size to the size to produce.
 */
public interface Resizer {
    Size resize(Size size);
}
