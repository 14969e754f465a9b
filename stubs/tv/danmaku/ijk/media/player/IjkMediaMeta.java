// Stand-in for ijkplayer's tv.danmaku.ijk.media.player.IjkMediaMeta: the video and audio stream metadata fields the tree reads.
package tv.danmaku.ijk.media.player;

public class IjkMediaMeta {
  public IjkStreamMeta mVideoStream;
  public IjkStreamMeta mAudioStream;

  public static class IjkStreamMeta {
    public String mCodecName;
    public long mBitrate;
    public int mSampleRate;
    public long mChannelLayout;
  }
}
