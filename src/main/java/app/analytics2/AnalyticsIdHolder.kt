package app.analytics2

/**
 * Holds the listener that keeps the analytics id across launches.
 */
object AnalyticsIdHolder {
    interface IdListener {
        fun set(id: String)

        fun get(): String
    }

    @Volatile
    private var idListener: IdListener? = null

    @JvmStatic
    fun setIdListener(listener: IdListener?) {
        idListener = listener
    }

    /** The installed listener, through which the metrics service reads and hands over its id. */
    @JvmStatic
    fun getIdListener(): IdListener? = idListener
}
