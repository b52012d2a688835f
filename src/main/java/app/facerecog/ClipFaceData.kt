/*
 * Holds one clip's face recognition state: recognized entries, integer-keyed exclusivity lists,
 * bitmaps, selected faces and timelines, all reassignable.
 */
package app.facerecog

import android.graphics.Bitmap

data class ClipFaceData(
    var uuid: String = "",
    var recognizedData: MutableList<RecognizedData> = arrayListOf(), // 数据
    var exclusivity: Map<Int, List<Int>> = linkedMapOf(), // 独占模式
    var images: Map<Int, Bitmap> = linkedMapOf(), // 图片数据
    var selectedFaces: List<Any?> = arrayListOf(), // 选中的人脸
    var timelineMap: Map<Int, List<TimelineData>> = linkedMapOf(), // 时间线映射
)
