/*
 * Stores a head pose as three public float angles, either set directly or taken from an array
 * whose first three entries are yaw, pitch and roll.
 */
package facerecognition.model;

/**
 * 人脸姿态信息类
 * 包含偏航(Yaw)、俯仰(Pitch)和翻滚(Roll)三个角度信息
 */
public class FacePose {
    public float yaw;
    public float pitch;
    public float roll;

    public FacePose(float yaw, float pitch, float roll) {
        this.yaw = yaw;
        this.pitch = pitch;
        this.roll = roll;
    }

    /**
     * 获取人脸的俯仰角
     *
     * @return 俯仰角（单位：度）
     */
    public float getPitch() {
        return pitch;
    }

    /**
     * 获取人脸的翻滚角
     *
     * @return 翻滚角（单位：度）
     */
    public float getRoll() {
        return roll;
    }

    /**
     * 获取人脸的偏航角
     *
     * @return 偏航角（单位：度）
     */
    public float getYaw() {
        return yaw;
    }

    /**
     * 从float数组创建FacePose实例
     *
     * @param pose 姿态数组，顺序为[yaw(偏航角), pitch(俯仰角), roll(翻滚角)]
     * @return 新的FacePose实例，如果输入不合法则返回null
     */
    public static FacePose fromArray(float[] pose) {
        // An array longer than three is accepted, and its extra entries are ignored.
        if (pose == null || pose.length < 3)
            return null;

        float yaw = pose[0];
        float pitch = pose[1];
        float roll = pose[2];

        return new FacePose(yaw, pitch, roll);
    }

    @Override
    public String toString() {
        // Each angle prints with one decimal place, so a yaw of 12.34 shows as 12.3° where the
        // locale uses a dot.
        return String.format("FacePose{yaw=%.1f°, pitch=%.1f°, roll=%.1f°}", yaw, pitch, roll);
    }
}
