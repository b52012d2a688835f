package mask

/** YUV layout names used by the frame converters. */
object YuvFormat {
    /** How a 4:2:0 frame's chroma is laid out: separate U and V planes, or interleaved UV (NV12) or VU (NV21). */
    enum class ChromaLayout {
        PLANAR,
        NV12,
        NV21,
    }
}
