package pf.flutter.utils

/** The kind of file an ISO BMFF ftyp box names, as IsoBmffClassifier tells it. */
enum class MediaType(private val value: String) {
    UNKNOWN("unknown"),
    MP4("mp4"),
    M4V("m4v"),
    M4A("m4a"),
    OTHER_ISO_BMFF("otherIsoBmff");

    /** The value sent over the channel: the Dart enum's name. */
    fun channelValue(): String = value
}
