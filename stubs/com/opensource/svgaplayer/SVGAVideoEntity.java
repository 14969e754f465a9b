/* Stand-in for SVGAPlayer's SVGAVideoEntity (com.opensource.svgaplayer), a library no registry serves: a parsed animation; the stand-in keeps no frames. */
package com.opensource.svgaplayer;

public class SVGAVideoEntity {
    SVGAVideoEntity() {}
}
