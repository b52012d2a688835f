package app.facerecog;

/**
 * One comparison of two face features: its score (the engine's similarity, later raised or lowered by the
 * matching rules), whether the engine found it at or above the threshold, and which face and track it compared.
 */
public class CompareResult {
    public float score;
    public boolean matched;
    public int faceIndex = -1;
    public int trackIndex = -1;

    public void setSimilarity(float similarity) {
        this.score = similarity;
    }

    public void setMatched(boolean matched) {
        this.matched = matched;
    }

    public float getConfidence() {
        return score;
    }

    public boolean isValid() {
        return matched;
    }
}
