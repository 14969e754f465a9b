/*
 * A WebRTC SurfaceViewRenderer that, once a scale policy is set, replaces the library's
 * measurement with ScaleSupport.fit over the rotated frame size. The frame size is not set by
 * callers; it comes from onFrameResolutionChanged. Both that callback and setScalePolicy request
 * layout only when the value changes, and they route requestLayout to the main thread. With no
 * policy or no frame yet, measurement falls back to super.onMeasure.
 */
package com.dc.dcsdk.widget

import android.content.Context
import android.os.Looper
import android.util.AttributeSet
import com.dc.dcsdk.render.ScaleSupport
import com.dc.dcsdk.render.ScaleSupport.ScalePolicy
import org.webrtc.SurfaceViewRenderer

class AspectRatioSurfaceViewRenderer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : SurfaceViewRenderer(context, attrs) {

    private var frameWidth = 0
    private var frameHeight = 0
    private var scalePolicy: ScalePolicy? = null

    private fun requestLayoutOnMainThread() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            requestLayout()
        } else {
            post { requestLayout() }
        }
    }

    override fun onFrameResolutionChanged(videoWidth: Int, videoHeight: Int, rotation: Int) {
        super.onFrameResolutionChanged(videoWidth, videoHeight, rotation)

        // Any rotation that is not a multiple of 180 swaps the sides. For example, 640x480 at
        // rotation 90 or -90 is stored as 480x640, since -90 % 180 is -90, not 0.
        val rotatedWidth = if (rotation % 180 != 0) videoHeight else videoWidth
        val rotatedHeight = if (rotation % 180 != 0) videoWidth else videoHeight
        if (frameWidth == rotatedWidth && frameHeight == rotatedHeight) {
            return
        }

        frameWidth = rotatedWidth
        frameHeight = rotatedHeight
        requestLayoutOnMainThread()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // A local copy makes the null check and the fit call see the same policy.
        val policy = scalePolicy
        if (policy != null && frameWidth > 0 && frameHeight > 0) {
            val specWidth = if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
                frameWidth
            } else {
                MeasureSpec.getSize(widthMeasureSpec)
            }
            val specHeight = if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
                frameHeight
            } else {
                MeasureSpec.getSize(heightMeasureSpec)
            }
            val (width, height) = ScaleSupport.fit(
                specWidth = specWidth,
                specHeight = specHeight,
                frameWidth = frameWidth,
                frameHeight = frameHeight,
                policy = policy
            )
            setMeasuredDimension(width, height)
            return
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    /**
     * Unlike the other views, the policy is written on the calling thread; only the layout request
     * is moved to the main thread.
     */
    fun setScalePolicy(policy: ScalePolicy?) {
        if (scalePolicy == policy) return
        scalePolicy = policy
        requestLayoutOnMainThread()
    }
}
