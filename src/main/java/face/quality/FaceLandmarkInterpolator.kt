/*
 * Builds intermediate face lists between two anchor frames. interpolate first runs
 * validateEndpoints, then hands each index pair to FaceInterpolator and files the result for each
 * frame into that frame's list. Faces are paired by position, and every pair must share an ID and
 * have overlapping rectangles.
 */
package face.quality

import android.graphics.RectF
import app.facerecog.FaceObject

/**
 * 人脸关键点线性差值工具
 *
 * 在两帧人脸数据之间（起始锚点 → 结束锚点）生成中间帧的人脸数据。
 *
 * 人脸匹配采用人脸 ID 一一对应的模式。
 */
object FaceLandmarkInterpolator {

    // ─── 公共 API ───────────────────────────────────────

    /**
     * 在 [start] 与 [end] 之间插值，生成 [totalFrames] 帧中间人脸数据。
     *
     * @param start      起始锚点人脸列表
     * @param end        结束锚点人脸列表
     * @param totalFrames 要生成的总帧数
     * @return [InterpolationResult.Success] 包含按时间顺序排列的 [totalFrames] 组人脸数据；
     *         [InterpolationResult.Failure] 包含失败原因。
     */
    fun interpolate(
        start: List<FaceObject>,
        end: List<FaceObject>,
        totalFrames: Int
    ): InterpolationResult {
        val validation = validateEndpoints(start, end)
        if (validation.isFailure) {
            val e = validation.exceptionOrNull()
            // The cast holds because validateEndpoints fails only with FaceRecognitionException
            // values.
            return InterpolationResult.Failure(e as FaceRecognitionException)
        }

        // 每帧一个 List<FaceObject>
        val frames = List(totalFrames) { mutableListOf<FaceObject>() }

        // Frame lists fill in start's order, so within every frame face i comes from start[i]; a
        // negative totalFrames makes List() throw, and more generated faces than totalFrames would
        // index past the end.
        for (i in start.indices) {
            FaceInterpolator.interpolate(start[i], end[i], totalFrames).forEachIndexed { frameIdx, face ->
                frames[frameIdx].add(face)
            }
        }

        return InterpolationResult.Success(frames)
    }

    /**
     * 校验两个锚点人脸列表是否可插值。
     *
     * 校验链：
     *   1. 列表非空且长度一致
     *   2. ID 一一对应
     *   3. 对应人脸矩形相交
     */
    fun validateEndpoints(
        start: List<FaceObject>,
        end: List<FaceObject>
    ): Result<Unit> {
        // 1. 空值 & 长度
        if (start.isEmpty() || end.isEmpty()) {
            return Result.failure(FaceRecognitionException.EmptyFaceArrayException)
        }
        if (start.size != end.size) {
            return Result.failure(
                FaceRecognitionException.FaceCountMismatch(start.size, end.size)
            )
        }

        // 2-3. 逐个 ID 校验
        for (i in start.indices) {
            // Pairing is by index, so the same IDs in another order fail here rather than being
            // re-sorted.
            if (start[i].id != end[i].id) {
                return Result.failure(
                    FaceRecognitionException.FaceIdMismatch(start[i].id, end[i].id)
                )
            }
            // RectF.intersects uses strict comparisons, so rectangles that only touch at an edge
            // count as not intersecting.
            if (!RectF.intersects(start[i].rect, end[i].rect)) {
                return Result.failure(
                    FaceRecognitionException.FaceRectNoIntersection(start[i].rect, end[i].rect)
                )
            }
        }

        return Result.success(Unit)
    }

}
