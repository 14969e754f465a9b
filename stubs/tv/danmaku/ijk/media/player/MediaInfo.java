// Stand-in for ijkplayer's tv.danmaku.ijk.media.player.MediaInfo: the stream metadata of the open media (none is known here).
package tv.danmaku.ijk.media.player;

public class MediaInfo {
  public IjkMediaMeta mMeta;
}
