// Stand-in for ijkplayer's tv.danmaku.ijk.media.player.IMediaPlayer: the prepared and info listeners and the first-frame info code.
package tv.danmaku.ijk.media.player;

public interface IMediaPlayer {
  int MEDIA_INFO_VIDEO_RENDERING_START = 3;

  interface OnPreparedListener {
    void onPrepared(IMediaPlayer mp);
  }

  interface OnInfoListener {
    boolean onInfo(IMediaPlayer mp, int what, int extra);
  }
}
