/*
 * Holds one detected face (box, pose, landmarks, plus mutable id and confidence) and converts it
 * to and from a flat string-keyed map. toMap writes the box as left, top, width and height, and
 * each landmark as an x/y map. fromMap reads the same keys back and rebuilds the box from them.
 */
package app.facerecog

import android.graphics.PointF
import android.graphics.RectF
import facerecognition.model.FacePose

/**
* 人脸数据对象
 */
data class FaceObject(
    val rect: RectF,
    val pose: FacePose,
    val landmarks: List<PointF>
) {
    /**
     * Declared outside the constructor, so id and confidence take no part in the data class's
     * equals, hashCode, copy or toString; -1 is the unset value that fromMap also uses.
     */
    var id: Int = -1
    var confidence: Float = 0f


    fun toMap(): Map<String, Any> {
        return mapOf(
            "id" to this.id,
            // 人脸rect
            "x" to this.rect.left,
            "y" to this.rect.top,
            "width" to rect.width(),
            "height" to rect.height(),
            // 人脸姿态
            "pitch" to this.pose.pitch,
            "yaw" to this.pose.yaw,
            "roll" to this.pose.roll,
            // 人脸关键点
            "landmarks" to this.landmarks.map { landmark ->
                mapOf("x" to landmark.x, "y" to landmark.y)
            },
            // 人脸置信度
            "confidence" to this.confidence
        )
    }


    companion object FaceObjectFactory {
        fun fromMap(map: Map<String, Any?>): FaceObject {
            // 解析 rect 部分
            val rectX = (map["x"] as? Double)?.toFloat() ?: 0f
            val rectY = (map["y"] as? Double)?.toFloat() ?: 0f
            val rectWidth = (map["width"] as? Double)?.toFloat() ?: 0f
            // The box is rebuilt as right = x + width and bottom = y + height, e.g. x 10 and width
            // 50 give right 60.
            val rectHeight = (map["height"] as? Double)?.toFloat() ?: 0f

            // 解析 pose 部分
            val pitch = (map["pitch"] as? Double)?.toFloat() ?: 0f
            val yaw = (map["yaw"] as? Double)?.toFloat() ?: 0f
            val roll = (map["roll"] as? Double)?.toFloat() ?: 0f

            // 解析 landmarks 部分
            val landmarksList = map["landmarks"] as? List<Map<String, Any?>> ?: emptyList()
            val landmarks = landmarksList.map {
                val x = (it["x"] as? Double)?.toFloat() ?: 0f
                val y = (it["y"] as? Double)?.toFloat() ?: 0f
                PointF(x, y) // 将关键点转换为 PointF
            }

            // 创建并返回 FaceObject
            return FaceObject(
                RectF(rectX, rectY, rectX + rectWidth, rectY + rectHeight),
                FacePose(yaw, pitch, roll),
                landmarks
            ).apply {
                id = (map["id"] as? Double)?.toInt() ?: -1
                confidence = (map["confidence"] as? Double)?.toFloat() ?: 0f
            }
        }
    }
}
