package app.qoe

/** The host app as sent in each batch header (appPackage, appName, appVersion). */
data class AppInfo(
    val packageName: String,
    val appName: String,
    val appVersion: String,
)
