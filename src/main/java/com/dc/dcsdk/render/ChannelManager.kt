package com.dc.dcsdk.render

import android.view.Surface
import java.util.concurrent.ConcurrentHashMap

/**
 * Per-frame geometry of the frames queued on one decoder input surface, looked up by the frame's
 * timestamp. Each registry is registered under its surface for as long as the surface is in use.
 */
internal class ChannelManager {
    class Geometry(val width: Int, val height: Int, val sarNum: Int, val sarDen: Int)

    private val frames = ConcurrentHashMap<Long, Geometry>()

    fun geometryAt(timestamp: Long): Geometry? = frames[timestamp]

    companion object {
        private val registries = ConcurrentHashMap<Surface, ChannelManager>()

        fun register(surface: Surface, registry: ChannelManager) {
            registries[surface] = registry
        }

        fun unregister(surface: Surface) {
            registries.remove(surface)
        }
    }
}
