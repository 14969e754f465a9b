package app.render

/** Marks a render target that a WebRTC video track feeds. */
interface RtcTarget
