/*
 * Keeps a face feature vector as a copy of the caller's float array and derives its length, L2
 * norm and validity from it. equals and hashCode compare element contents through Arrays, and
 * toString prints the length, the validity and the norm to four decimals.
 */
package facerecognition.model;

import java.util.Arrays;

public class FaceFeature {
    public float[] values;
    public int length;

    public FaceFeature(float[] values) {
        // Cloning keeps later edits to the caller's array out of this object; null becomes an
        // empty array, so after construction values is non-null and length is 0.
        this.values = values != null ? values.clone() : new float[0];
        this.length = this.values.length;
    }

    public float[] getValues() {
        return values;
    }

    /**
     * 获取特征的范数（模长）
     *
     * @return 特征的L2范数
     */
    public float getNorm() {
        if (values == null || values.length == 0)
            return 0.0f;

        // For values {3, 4} the squares sum to 25 and the norm is 5.
        float sum = 0.0f;
        for (float value : values) {
            sum += value * value;
        }
        return (float) Math.sqrt(sum);
    }

    /**
     * 检查特征是否有效
     *
     * @return 如果特征数组不为空且有长度，则返回true
     */
    public boolean isValid() {
        return values != null && values.length > 0;
    }

    /**
     * 从float数组创建FaceFeature实例
     *
     * @param values 特征值数组
     * @return 新的FaceFeature实例，如果输入为null或为空则返回null
     */
    public static FaceFeature fromArray(float[] values) {
        if (values == null || values.length == 0)
            return null;
        return new FaceFeature(values);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;

        FaceFeature other = (FaceFeature) obj;
        return Arrays.equals(this.values, other.values);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values);
    }

    @Override
    public String toString() {
        return "FaceFeature{" +
                "length=" + length +
                ", valid=" + isValid() +
                ", norm=" + String.format("%.4f", getNorm()) +
                '}';
    }
}
