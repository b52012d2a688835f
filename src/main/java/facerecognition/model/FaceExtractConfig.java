/*
 * Keeps a bitmask of which face outputs to extract, read through four has* queries that each test
 * one bit via hasFlag. The default and reset value 0x7FFFFFFF sets every bit except the sign bit,
 * so all four queries start out true.
 */
package facerecognition.model;

public class FaceExtractConfig {
    public int flags = 0x7FFFFFFF;
    
    private static final int FLAG_LANDMARKS = 4;
    private static final int FLAG_BOUNDING_BOX = 2;
    private static final int FLAG_POSE = 16;
    private static final int FLAG_FEATURES = 8;
    
    /**
     * A nonzero AND means the bit is shared: flags 6 with flag 4 gives 4, so true; flags 6 with
     * flag 8 gives 0, so false.
     */
    public static boolean hasFlag(int flags, int flag) {
        return (flags & flag) != 0;
    }
    
    /**
     * 将配置重置为默认值，所有字段启用
     */
    public void reset() {
        this.flags = 0x7FFFFFFF;
    }
    
    public int getFlags() {
        return flags;
    }
    
    public boolean hasBoundingBox() {
        return hasFlag(flags, FLAG_BOUNDING_BOX);
    }
    
    public boolean hasFeatures() {
        return hasFlag(flags, FLAG_FEATURES);
    }
    
    public boolean hasLandmarks() {
        return hasFlag(flags, FLAG_LANDMARKS);
    }
    
    public boolean hasPose() {
        return hasFlag(flags, FLAG_POSE);
    }
    
    @Override
    public String toString() {
        return "FaceRecognitionExtractConfig{" +
                "boundingBox=" + hasBoundingBox() +
                ", landmarks=" + hasLandmarks() +
                ", pose=" + hasPose() +
                ", features=" + hasFeatures() +
                '}';
    }
}
