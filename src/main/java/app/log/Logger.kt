/*
 * Every method below passes through the four-argument log, which filters by level and hands the
 * text to the printer; the alias methods differ only in priority, tag and whether a throwable is
 * attached. Printer and level are volatile, so a setPrinter or setLevel on one thread is seen by
 * the next call on any thread.
 */
package app.log

import android.util.Log

/**
 * The app's one log facade. Lines go to the installed printer when their priority reaches the
 * level; the printer is Android's log until setPrinter installs another.
 */
object Logger {
    @Volatile private var printer: app.analytics2.Logger = app.analytics2.Logger.ANDROID_LOGGER
    /**
     * VERBOSE is Android's lowest priority, so every line passes until setLevel raises it.
     */
    @Volatile private var level: Int = Log.VERBOSE

    @JvmStatic fun setPrinter(printer: app.analytics2.Logger) { this.printer = printer }
    @JvmStatic fun setLevel(level: Int) { this.level = level }

    @JvmStatic fun log(priority: Int, tag: String?, msg: Any?, t: Throwable? = null) {
        // Android priorities rise from VERBOSE to ASSERT; at level WARN (5), a DEBUG line (3)
        // returns here before any text is built.
        if (priority < level) return
        // A null msg becomes the text null; with a throwable, its stack trace follows after a
        // newline.
        val text = if (t == null) msg.toString() else msg.toString() + '\n' + Log.getStackTraceString(t)
        // A null tag reaches the printer as empty text.
        printer.println(priority, tag ?: "", text)
    }

    @JvmStatic fun log(tag: String?, msg: Any?) = log(Log.DEBUG, tag, msg)
    @JvmStatic fun d(tag: String?, msg: Any?) = log(Log.DEBUG, tag, msg)
    @JvmStatic fun debug(tag: String?, msg: Any?) = log(Log.DEBUG, tag, msg)
    @JvmStatic fun debugError(tag: String?, msg: Any?, t: Throwable?) = log(Log.DEBUG, tag, msg, t)
    @JvmStatic fun i(tag: String?, msg: Any?) = log(Log.INFO, tag, msg)
    @JvmStatic fun info(tag: String?, msg: Any?) = log(Log.INFO, tag, msg)
    @JvmStatic fun w(tag: String?, msg: Any?) = log(Log.WARN, tag, msg)
    @JvmStatic fun w(tag: String?, msg: Any?, t: Throwable?) = log(Log.WARN, tag, msg, t)
    @JvmStatic fun warn(tag: String?, msg: Any?) = log(Log.WARN, tag, msg)
    @JvmStatic fun warn(tag: String?, msg: Any?, t: Throwable?) = log(Log.WARN, tag, msg, t)
    @JvmStatic fun warning(tag: String?, msg: Any?) = log(Log.WARN, tag, msg)
    @JvmStatic fun warning(tag: String?, msg: Any?, t: Throwable?) = log(Log.WARN, tag, msg, t)
    @JvmStatic fun warnError(tag: String?, msg: Any?, t: Throwable?) = log(Log.WARN, tag, msg, t)
    @JvmStatic fun e(tag: String?, msg: Any?) = log(Log.ERROR, tag, msg)
    @JvmStatic fun e(msg: String?, t: Throwable?) = log(Log.ERROR, null, msg, t)
    @JvmStatic fun e(tag: String?, msg: Any?, t: Throwable?) = log(Log.ERROR, tag, msg, t)
    @JvmStatic fun error(tag: String?, msg: Any?) = log(Log.ERROR, tag, msg)
    @JvmStatic fun error(msg: String?, t: Throwable?) = log(Log.ERROR, null, msg, t)
    @JvmStatic fun error(tag: String?, msg: Any?, t: Throwable?) = log(Log.ERROR, tag, msg, t)
    @JvmStatic fun errorWithCause(tag: String?, msg: Any?, t: Throwable?) = log(Log.ERROR, tag, msg, t)
    @JvmStatic fun exception(msg: String?, t: Throwable?) = log(Log.ERROR, null, msg, t)
    @JvmStatic fun exception(tag: String?, msg: Any?, t: Throwable?) = log(Log.ERROR, tag, msg, t)
    /**
     * The throwable's message is the text; a null throwable logs the text null with no trace.
     */
    @JvmStatic fun logThrowable(tag: String?, t: Throwable?) = log(Log.ERROR, tag, t?.message, t)
    @JvmStatic fun report(tag: String?, msg: Any?) = log(Log.ERROR, tag, msg)
    @JvmStatic fun report(tag: String?, msg: Any?, t: Throwable?) = log(Log.ERROR, tag, msg, t)

    /** Where a log call was made (file, line, method), with its parameters. */
    class Location(frame: StackTraceElement, vararg params: Any?) {
        @JvmField val message: String =
            "(${frame.fileName}:${frame.lineNumber}) ${frame.methodName}: " + params.joinToString(" ")
    }
}
