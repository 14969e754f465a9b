package app.render

/** The kind of view a player renders into. */
enum class RenderViewType { TEXTURE_VIEW }
