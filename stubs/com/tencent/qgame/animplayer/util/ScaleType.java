/* Stand-in for Tencent VAP's ScaleType (com.tencent.qgame.animplayer.util): how an AnimView fits its video. */
package com.tencent.qgame.animplayer.util;

public enum ScaleType { CENTER_CROP }
