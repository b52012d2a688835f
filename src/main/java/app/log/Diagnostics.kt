package app.log

/** The app's log facade under the name the beauty models and sticker units use: Diagnostics.Logger is [app.log.Logger]. */
object Diagnostics {
    @JvmField
    val Logger = app.log.Logger

    @JvmStatic fun debug(tag: String?, msg: Any?) = Logger.debug(tag, msg)
    @JvmStatic fun warn(tag: String?, msg: Any?) = Logger.warn(tag, msg)
}
