// Stand-in for ijkplayer's tv.danmaku.ijk.media.player.IMediaPlayer: the prepared, info, error and seek listeners and the first-frame info codes.
package tv.danmaku.ijk.media.player;

public interface IMediaPlayer {
  int MEDIA_INFO_VIDEO_RENDERING_START = 3;
  int MEDIA_INFO_AUDIO_RENDERING_START = 10002;

  interface OnPreparedListener {
    void onPrepared(IMediaPlayer mp);
  }

  interface OnInfoListener {
    boolean onInfo(IMediaPlayer mp, int what, int extra);
  }

  interface OnErrorListener {
    boolean onError(IMediaPlayer mp, int what, int extra);
  }

  interface OnSeekCompleteListener {
    void onSeekComplete(IMediaPlayer mp);
  }
}
