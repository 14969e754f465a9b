/* Stand-in for Tencent VAP's AnimConfig (com.tencent.qgame.animplayer), a library no registry serves: the configuration of an animation file; the stand-in reads none. */
package com.tencent.qgame.animplayer;

public class AnimConfig {
    AnimConfig() {}
}
