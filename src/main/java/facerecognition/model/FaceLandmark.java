/*
 * Holds face landmarks as a PointF array kept by reference, with count taken from its length once,
 * at construction. fromArray converts an interleaved x,y float array into points.
 */
package facerecognition.model;

import android.graphics.PointF;

public class FaceLandmark {
    public PointF[] points;
    public int count;

    public FaceLandmark(PointF[] points) {
        this.points = points;
        this.count = points != null ? points.length : 0;
    }

    public int getCount() {
        return count;
    }

    public PointF[] getPoints() {
        return points;
    }

    public boolean isValid() {
        return points != null && points.length > 0;
    }

    /**
     * 从float数组创建FaceLandmark实例
     *
     * @param points 关键点坐标数组，按x1,y1,x2,y2,...顺序排列
     * @return 新的FaceLandmark实例，如果输入为null或长度为奇数则返回null
     */
    public static FaceLandmark fromArray(float[] points) {
        if (points == null || points.length % 2 != 0)
            return null;

        // Pairs entries in order: {1, 2, 3, 4} gives points (1, 2) and (3, 4); an empty array
        // yields zero points, which isValid reports as false.
        PointF[] pointFs = new PointF[points.length / 2];
        for (int i = 0; i < pointFs.length; i++) {
            pointFs[i] = new PointF(points[i * 2], points[i * 2 + 1]);
        }
        return new FaceLandmark(pointFs);
    }

    @Override
    public String toString() {
        return "FaceLandmark{" +
               "count=" + count +
               ", valid=" + isValid() +
               '}';
    }
}
