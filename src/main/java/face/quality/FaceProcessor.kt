/*
 * Scores every detected face in one frame and turns those reaching qualityThreshold into PfsdkFace
 * results. extractFaces first checks validity. computeQualities then scores each face index with
 * FaceQualityScorer, and buildFaceResults filters on those scores and wraps the survivors via
 * createFaceResult. FaceExtractionResult is read as parallel lists indexed by face number, each
 * expected to hold at least faceCount entries. Both passes rebuild the same widened rect and
 * landmark list, so the stored geometry matches what was scored.
 */
package face.quality

import android.graphics.PointF
import android.graphics.RectF
import android.util.Log
import app.facerecog.PfsdkFace
import facerecognition.model.FaceInfo
import facerecognition.model.FaceLandmark
import java.util.Locale

class FaceProcessor(
    private val qualityThreshold: Float
) {
    companion object {
        private val DEBUG = true
        private val TAG = "FaceProcessor"
    }

    /**
     * 전체 파이프라인: FaceData로부터 PfsdkFace 리스트 생성
     */
    fun extractFaces(result: FaceExtractionResult, frameIndex: Int?): List<PfsdkFace> {
        // An invalid result yields an empty list, and no face is scored or logged.
        if (!result.isValid()) {
            return emptyList()
        }

        val qualities = computeQualities(result)
        return buildFaceResults(result, qualities, frameIndex)
    }

    /**
     * 품질 기준 미달 얼굴 제외 -> 최종 PfsdkFace 리스트 생성
     */
    private fun buildFaceResults(faceData: FaceExtractionResult, qualities: List<Number>, frameIndex: Int?): MutableList<PfsdkFace> {
        val result = mutableListOf<PfsdkFace>()
        
        for (i in 0 until faceData.faceCount) {
            val quality = qualities[i].toFloat()
            // The threshold is inclusive: with qualityThreshold 0.5 a face scoring 0.5 is kept and
            // one scoring 0.4999 is dropped, so output positions need not match input face
            // indices.
            if (quality < qualityThreshold) {
                Log.i(TAG, String.format(Locale.US, "Face %d quality is too low: %.4f", i, qualities[i]))
                continue
            }
            
            val pfsdkFace = createFaceResult(faceData, i, quality, frameIndex)
            result.add(pfsdkFace)
        }
        
        return result
    }

    /**
     * Reads entry index from each parallel list, so faceInfos, features, faceLandmarks and poses
     * must stay aligned by face.
     */
    private fun createFaceResult(faceData: FaceExtractionResult, index: Int, quality: Float, frameIndex: Int?): PfsdkFace {
        val faceInfo = faceData.faceInfos[index]
        val embedding = faceData.features[index]
        val landmarks = faceData.faceLandmarks[index]

        // 1. Inset Rect 계산
        val inset = insetRect(faceInfo)

        // 2. 랜드마크 리스트 변환
        val landmarkList = toLandmarkList(landmarks)

        // A null frameIndex is logged as -1 but still stored as null in the result.
        Log.d(TAG, "frameIndex: ${frameIndex ?: -1}, face $index: rect=$inset, ${String.format(Locale.US, "quality=%.4f", quality)}, attr=${embedding.hashCode()}")

        // 3. 결과 객체 생성
        val pfsdkFace = PfsdkFace(
            faceRect = inset,
            faceFeature = faceData.features[index],
            faceLandmarks = landmarkList,
            facePose = faceData.poses[index],
            faceQuality = quality,
            frameIndex = frameIndex
        )

        return pfsdkFace
    }

    /**
     * 각 얼굴의 최종 Quality Score 계산
     */
    private fun computeQualities(faceData: FaceExtractionResult): MutableList<Float> {
        val outQuality = mutableListOf<Float>()
        
        for (i in 0 until faceData.faceCount) {
            val faceInfos = faceData.faceInfos[i]
            val landmark = faceData.faceLandmarks[i]
            val pose = faceData.poses[i]

            val inset = insetRect(faceInfos)
            val landmarkList = toLandmarkList(landmark)
            val confidence = faceInfos.confidence

            val q = FaceQualityScorer.qualityScore(inset, pose, confidence, landmarkList)
            
            Log.d(TAG, String.format(Locale.US, "--- Face %d quality=%.4f", i, q))
            outQuality.add(q)
        }
        return outQuality
    }

    // Helper: bbox를 각 변마다 너비/높이의 1/8씩 넓힘
    private fun insetRect(faceInfos: FaceInfo): RectF {
        val original = faceInfos.rect
        val width = original.width()
        val height = original.height()
        val shrinkW = -width / 8.0f
        val shrinkH = -height / 8.0f
        return RectF(
            original.left + shrinkW, original.top + shrinkH,
            original.right - shrinkW, original.bottom - shrinkH
        )
    }

    // Helper: FaceLandmark -> List<PointF> 변환
    private fun toLandmarkList(faceLandmarks: FaceLandmark): List<PointF> {
        // Keeps the first count points; if count exceeds the stored points all are kept, and a
        // negative count makes take throw.
        return faceLandmarks.points.take(faceLandmarks.count)
    }
}
