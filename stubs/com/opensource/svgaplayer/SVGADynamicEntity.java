/* Stand-in for SVGAPlayer's SVGADynamicEntity (com.opensource.svgaplayer): per-play changes to an animation, here the hidden layers. */
package com.opensource.svgaplayer;

import java.util.HashMap;
import java.util.Map;

public class SVGADynamicEntity {
    final Map<String, Boolean> hidden = new HashMap<>();

    public void setHidden(boolean value, String forKey) {
        hidden.put(forKey, value);
    }
}
