package app.mask

/**
 * I420 影像：Y, U, V 三個平面與寬高
 * */
data class I420(
    val y: ByteArray,
    val u: ByteArray,
    val v: ByteArray,
    val width: Int,
    val height: Int
)
