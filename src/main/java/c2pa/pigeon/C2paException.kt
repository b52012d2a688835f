package c2pa.pigeon

/** Error carrying a code, a message and optional details. */
class C2paException(val code: String, override val message: String?, val details: Any?) : Throwable()


/** Name the plugin gives the error it sends back over the channel. */
typealias C2paFlutterError = C2paException
