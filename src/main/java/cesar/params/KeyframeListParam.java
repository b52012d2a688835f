/*
 * Stores an ordered list of Keyframe objects, each with a progress and four values, and samples
 * them at any timestamp. addKeyframe keeps the list sorted by ascending progress with at most one
 * keyframe per progress. sampleAt relies on that order to find the pair of keyframes around a
 * timestamp. This param has no uniform binder and its setAmount is empty; its data is read through
 * sampleAt and toLines.
 */
package cesar.params;

import java.util.ArrayList;
import java.util.List;

public class KeyframeListParam extends Param {

    public enum KeyframeMode {
        LINER, BEZIER
        ;
        /**
         * Returns a new array holding both modes on each call, so callers may change it.
         */
        public static KeyframeMode[] allValues() {
            return new KeyframeMode[]{LINER, BEZIER};
        }
    }

    //---------------------------------------------------------------------------------------------

    public  List  keyframes = new ArrayList();
    /**
     * Chooses how sampleAt blends between neighbouring keyframes; the blend is computed only for
     * LINER.
     */
    public  KeyframeMode mode2 = KeyframeMode.LINER;

    //---------------------------------------------------------------------------------------------

    public KeyframeListParam() {
        super(ParamType.KEYFRAMELIST.code);
    }

    public KeyframeListParam(KeyframeListParam src) {
        super(src);
        mode2 = src.mode2;
        // Each keyframe is copied, so the two lists share no Keyframe objects.
        for (int i = 0; i < src.keyframes.size(); i++) {
            Keyframe keyframe = new Keyframe((Keyframe)src.keyframes.get(i));
            this.keyframes.add(keyframe);
        }
    }

    //---------------------------------------------------------------------------------------------

    @Override
    public KeyframeListParam    copy() { return new KeyframeListParam(this);    }
    @Override
    public ParamType getType() {
        return ParamType.KEYFRAMELIST;
    }
    @Override
    public String describe() {
        return "[GLFXParamKeyframeList(" + index + ") " + uniformName + "]";
    }
    @Override
    public void setAmount(float amount) {
    }

    //---------------------------------------------------------------------------------------------

    public void addKeyframe(Keyframe keyframe) {
        // First pass: a keyframe at exactly the same progress is replaced rather than duplicated.
        for (int i = keyframes.size() - 1; i >= 0; i--) {
            Keyframe k = (Keyframe)keyframes.get(i);
            int ret = Float.compare(keyframe.progress, k.progress);
            if (0 == ret) {
                keyframes.set(i, keyframe);
                return;
            }
        }

        // Second pass: insert after the last keyframe with a smaller progress. For progresses 0.0,
        // 0.5 and 1.0 plus a new 0.7, index 2 fails and index 1 matches, so the new keyframe goes
        // in at index 2.
        for (int i = keyframes.size() - 1; i >= 0; i--) {
            Keyframe k = (Keyframe)keyframes.get(i);
            if (keyframe.progress > k.progress) {
                keyframes.add(i + 1, keyframe);
                return;
            }
        }

        // Reached when the list is empty or every progress is larger, so the new keyframe goes
        // first.
        keyframes.add(0, keyframe);
    }

    public Keyframe sampleAt(float timestamp) {
        int count = keyframes.size();
        if (count <= 0) {
            return null;
        }

        Keyframe before = null, after = (Keyframe)keyframes.get(0), sample = null;
        // Stops at the first keyframe at or beyond the timestamp; before trails one step behind,
        // so it is set whenever i > 0.
        for (int i = 0; i < count; i++) {
            after = (Keyframe)keyframes.get(i);
            if (after.progress >= timestamp) {  // after is bigger
                if (0 == i) {
                    // A timestamp at or before the first keyframe gives a copy of that keyframe.
                    sample = new Keyframe(after);
                } else { // interpolate sample between before and after keyframes
                    // Here before.progress < timestamp <= after.progress, so the divisor is
                    // positive. For keyframes at 0.2 (value 10) and 0.6 (value 30) sampled at 0.5,
                    // the ratio is 0.75 and the value is 25.
                    float ratio = (timestamp - before.progress) /(after.progress - before.progress);
                    if (KeyframeMode.LINER == mode2) {
                        sample = new Keyframe(timestamp,
                            before.value  + ((after.value  - before.value)  * ratio),
                            before.value2 + ((after.value2 - before.value2) * ratio),
                            before.value3 + ((after.value3 - before.value3) * ratio),
                            before.value4 + ((after.value4 - before.value4) * ratio)
                        );
                    }
                }
                break;
            }
            before = after;
        }

        // If the loop never broke, after is the last keyframe and its progress is below the
        // timestamp, so a copy of the last keyframe is returned.
        return after.progress < timestamp ? new Keyframe(after) : sample;
    }

    //---------------------------------------------------------------------------------------------

    @Override
    public List toLines(int indent) {
        List lines = new ArrayList();
        String indentString = "";
        // The indent becomes that many dots, which prefix every line.
        for (int i = 0; i < indent; i++) {
            indentString += ".";
        }
        lines.add(indentString + "[GLFXParamKeyframeList(" + index + ") " + uniformName + "]\n");
        for (int i = 0; i < keyframes.size(); i++) {
            Keyframe keyframe = (Keyframe)keyframes.get(i);
            lines.add("\n" + indentString + ".<Keyframe " + i + ", progress " + keyframe.progress + ", value " + keyframe.value + ", " + keyframe.value2 + ", " + keyframe.value3 + ", " + keyframe.value4 + ">\n");
        }
        return lines;
    }

    @Override
    public TextureBase createTexture() {
        return null;
    }
}
