/*
 * Collects detection and extraction settings in public mutable fields. The defaults are preference
 * NONE, DEFAULT speed levels for both stages, thread counts of 0 and IMAGE mode; setters store
 * their argument as given, with no check for null or range.
 */
package facerecognition.model;

public class FaceRecognitionConfig {
    /**
     * preference has a setter but no getter, and mode has a getter but no setter, so the missing
     * direction goes through these public fields.
     */
    public Preference preference = Preference.NONE;
    public SpeedLevel detectionSpeedLevel = SpeedLevel.DEFAULT;
    public int maxDetectionThreads = 0;
    public SpeedLevel extractionSpeedLevel = SpeedLevel.DEFAULT;
    public int maxExtractionThreads = 0;
    public FaceMode mode = FaceMode.IMAGE;

    public SpeedLevel getDetectionSpeedLevel() {
        return this.detectionSpeedLevel;
    }

    public SpeedLevel getExtractionSpeedLevel() {
        return this.extractionSpeedLevel;
    }

    public int getMaxDetectionThreads() {
        return this.maxDetectionThreads;
    }

    public int getMaxExtractionThreads() {
        return this.maxExtractionThreads;
    }

    public FaceMode getMode() {
        return this.mode;
    }

    public void setDetectionSpeedLevel(SpeedLevel level) {
        this.detectionSpeedLevel = level;
    }

    public void setExtractionSpeedLevel(SpeedLevel level) {
        this.extractionSpeedLevel = level;
    }

    public void setMaxDetectionThreads(int threads) {
        this.maxDetectionThreads = threads;
    }

    public void setMaxExtractionThreads(int threads) {
        this.maxExtractionThreads = threads;
    }

    public void setPreference(Preference preference) {
        this.preference = preference;
    }

    /**
     * Lists all six fields, so a field added to this class needs its own entry here before it
     * shows up.
     */
    @Override
    public String toString() {
        return "FaceRecognitionConfig{" +
                "preference=" + preference +
                ", detectionSpeedLevel=" + detectionSpeedLevel +
                ", maxDetectionThreads=" + maxDetectionThreads +
                ", extractionSpeedLevel=" + extractionSpeedLevel +
                ", maxExtractionThreads=" + maxExtractionThreads +
                ", mode=" + mode +
                '}';
    }
}
