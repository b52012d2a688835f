package app.mask

/**
 * I420 影像：Y, U, V 三個平面與寬高
 * */
data class I420Frame(
    val yPlane: ByteArray,
    val uPlane: ByteArray,
    val vPlane: ByteArray,
    val width: Int,
    val height: Int
)
