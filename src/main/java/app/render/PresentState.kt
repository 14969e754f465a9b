package app.render

/** How a shown frame fills its view: PRESENTED as the window showed it, CONTENT as the bare video frame. */
enum class PresentState { PRESENTED, CONTENT }
