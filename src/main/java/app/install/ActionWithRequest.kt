package app.install

internal data class ActionWithRequest(val source: PendingWork, val target: Request) : Action() {
    override fun toString(): String = "-"
}
