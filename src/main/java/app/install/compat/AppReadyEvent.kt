package app.install.compat

/** The legacy app-ready signal; [AppInstallBridge.onAppReady] ignores its content. */
class AppReadyEvent
