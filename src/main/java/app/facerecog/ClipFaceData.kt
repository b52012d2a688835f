package app.facerecog

/**
 * Every field has a default, so an instance can be built with no arguments.
 */
data class ClipFaceData(
    var uuid: String = "",
    var data: List<Any?> = arrayListOf(), // 数据
    var exclusivity: MutableMap<Any?, Any?> = linkedMapOf(), // 独占模式
    var images: MutableMap<Any?, Any?> = linkedMapOf(), // 图片数据
    var selectedFaces: List<Any?> = arrayListOf(), // 选中的人脸
    var timelineMap: MutableMap<Any?, Any?> = linkedMapOf(), // 时间线映射
)
