/*
 * Describes one detected face through public fields: bounding rectangle, confidence, id and
 * quality. fromArray builds one from a flat float array, setting id to -1 and quality to 0, and
 * setFaceId can assign the id afterwards.
 */
package facerecognition.model;

import android.graphics.RectF;

public class FaceInfo {
    public RectF rect;
    public float confidence;
    public int faceId;
    public float quality;

    public FaceInfo(RectF rect, float confidence, int faceId, float quality) {
        this.rect = rect;
        this.confidence = confidence;
        this.faceId = faceId;
        this.quality = quality;
    }

    public float getConfidence() {
        return confidence;
    }

    public RectF getRect() {
        return rect;
    }

    public void setFaceId(int faceId) {
        this.faceId = faceId;
    }

    /**
     * create FaceInfo from array
     *
     * @param faceInfo FaceInfo array，phase1: left coordinate，phase2: top coordinate，phase3: right coordinate，phase4: bottom coordinate，phase5: confidence
     * @return face info object，return null if input is invalid
     */
    public static FaceInfo fromArray(float[] faceInfo) {
        // Fewer than five entries gives null; entries past index 4 are ignored.
        if (faceInfo == null || faceInfo.length < 5)
            return null;

        // For {10, 20, 110, 220, 0.9} the rectangle runs left 10, top 20, right 110, bottom 220,
        // and confidence is 0.9.
        RectF rect = new RectF(faceInfo[0], faceInfo[1], faceInfo[2], faceInfo[3]);
        float confidence = faceInfo[4];

        return new FaceInfo(rect, confidence, -1, 0.0f);
    }

    @Override
    public String toString() {
        return "FaceInfo{" +
                "rect=" + rect +
                ", confidence=" + confidence +
                ", faceId=" + faceId +
                ", quality=" + quality +
                '}';
    }
}
