/* Stand-in for SVGAPlayer's SVGACallback (com.opensource.svgaplayer): the playback events of an SVGAImageView. */
package com.opensource.svgaplayer;

public interface SVGACallback {
    void onFinished();

    void onRepeat();

    void onStep(int frame, double percentage);
}
