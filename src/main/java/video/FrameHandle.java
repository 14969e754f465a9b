package video;

/**
 * Handle of the frame a drawer last drew; TextureRtcRenderer.ScalingGlDrawer.getFrameHandle returns one.
 */
public interface FrameHandle {
}
