/*
 * Java front end to a native stabilizer loaded from the NativeStabilizer library. The constructor
 * creates a native instance whose handle is passed to every instance call. initializeProcess sets
 * that instance up with a cut level, maximum angle, data file and start time, after which
 * getFrameAdjustmentInfo and getAdjustedFrame read results into the inner holder classes.
 * getFrameAdjustmentInfo also shrinks the native cut margins in Java to allow for rotation.
 * uninitializeProcess tears the instance down and zeroes the handle.
 */
package com.torletro.stabilizer;

import android.media.MediaMetadataRetriever;

import java.util.Locale;

import app.log.Logger;

public class StabilizerProcessor {
    static {
        System.loadLibrary("NativeStabilizer");
    }

    private static final boolean ENABLE_DEBUG_LOG = false;
    private static final String DEBUG_TAG = StabilizerProcessor.class.getSimpleName();

    private static int DEFAULT_CUT_LEVEL = 50;
    private static float DEFAULT_MAX_ANGLE = (float) -1;

    private long mStabilizerInstance = 0;
    private int m_nCutLevel = DEFAULT_CUT_LEVEL;
    private float m_fMaxAngle = DEFAULT_MAX_ANGLE;

    public StabilizerProcessor() {
        mStabilizerInstance = nativeCreate();
    }

    /**
     * Takes the vector from the frame centre to the cut corner (half size minus cut) and rotates
     * it by +fMaxAngle and -fMaxAngle radians. It then finds the ratios that keep the rotated
     * corner's y (first rotation) and x (second rotation) within the original half extents. Both
     * half extents are scaled by the smaller ratio, floored and turned back into margins. Example:
     * 1920x1080 with cut 96x54 and angle 0.1 gives half extents 864x486, ratios about 0.853 and
     * 0.951, scaled 736x414 and adjusted cut 224x126. An angle of 0 leaves the cut unchanged.
     */
    private void adjustmentCutSizeForRotation(AdjustmentInfo info) {
        // Integer halving drops the odd pixel of an odd width or height.
        float fLengthPt_1_cutWidth = (float)(info.nOriginalWidth / 2 - info.nCutX);
        float fLengthPt_1_cutHeight = (float)(info.nOriginalHeight / 2 - info.nCutY);
        float fPtRotate_cutWidth = fLengthPt_1_cutWidth * (float)Math.cos(info.fMaxAngle) - fLengthPt_1_cutHeight * (float)Math.sin(info.fMaxAngle);
        float fPtRotate_cutHeight = fLengthPt_1_cutWidth * (float)Math.sin(info.fMaxAngle) + fLengthPt_1_cutHeight * (float)Math.cos(info.fMaxAngle);

        float fPtRotate_2_cutWidth = fLengthPt_1_cutWidth * (float)Math.cos(-info.fMaxAngle) - fLengthPt_1_cutHeight * (float)Math.sin(-info.fMaxAngle);
        float fPtRotate_2_cutHeight = fLengthPt_1_cutWidth * (float)Math.sin(-info.fMaxAngle) + fLengthPt_1_cutHeight * (float)Math.cos(-info.fMaxAngle);
        debugLog("adjustmentCutSizeForRotation(), adjusted size (%fx%f), (%fx%f)", fPtRotate_cutWidth, fPtRotate_cutHeight, fPtRotate_2_cutWidth, fPtRotate_2_cutHeight);

        float fRatio = Math.min((float)(fLengthPt_1_cutHeight) / (float)(fPtRotate_cutHeight), (float)(fLengthPt_1_cutWidth) / (float)(fPtRotate_2_cutWidth));

        int nAdjustedCutX = (int)Math.floor(fLengthPt_1_cutWidth * fRatio);
        int nAdjustedCutY = (int)Math.floor(fLengthPt_1_cutHeight * fRatio);

        int adjustedCutX = (info.nOriginalWidth / 2) - nAdjustedCutX;
        int adjustedCutY = (info.nOriginalHeight / 2) - nAdjustedCutY;

        debugLog("adjustmentCutSizeForRotation(), adjusted cut size (%dx%d), by ratio %f", adjustedCutX, adjustedCutY, fRatio);

        info.nAdjustedCutX = adjustedCutX;
        info.nAdjustedCutY = adjustedCutY;
    }

    /**
     * Always logs, using tag as a Locale.US format string for args.
     */
    public static void debugError(String tag, Object... args)
    {
        Logger.error(DEBUG_TAG, String.format(Locale.US, tag, args));
    }
    /**
     * Formats and logs only when ENABLE_DEBUG_LOG is true; while it is false, calls still build
     * the argument array but print nothing.
     */
    public static void debugLog(String tag, Object... args)
    {
        if (ENABLE_DEBUG_LOG) {
            Logger.error(DEBUG_TAG, String.format(Locale.US, tag, args));
        }
    }

    private static native boolean nativeCheckSuitableDataFile(String dataFileName, String sourceFileName, long startTime, long endTime);

    private native long nativeCreate();

    private native boolean nativeGetAdjustedFrame(long handle, StabilizationResult ret);

    private native boolean nativeGetDataFileInfo(String result, DataFileInfo dataFileName);

    private native void nativeGetFrameAdjustmentInfo(long handle, AdjustmentInfo ret);

    private native void nativeInitializeProcess(long handle, int cutLevel, float maxAngle, String dataFileName, long startTime);

    private native void nativeRelease(long handle);

    private native void nativeSetStartTime(long handle, long addTime);

    private native void nativeUninitialize(long handle);

    /**
     * Reads one metadata value from the source, parses it as a long and multiplies it by 1000 to
     * form the end time, with 0 as the start. The retriever is released in finally and any release
     * error is ignored; a missing value makes parseLong throw NumberFormatException.
     */
    public static boolean querySuitableDataFile(String sourceFileName, String dataFileName) {
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        long lTime;
        try {
            mediaMetadataRetriever.setDataSource(sourceFileName);
            lTime = Long.parseLong(mediaMetadataRetriever.extractMetadata('\t'));
        } finally {
            try {
                mediaMetadataRetriever.release();
            } catch (Throwable e) {
            }
        }
        return querySuitableDataFile(sourceFileName, dataFileName, 0, lTime * 1000);
    }

    public static boolean querySuitableDataFile(String sourceFileName, String dataFileName, long startTime, long endTime) {
        // The native check takes the data file name first and the source second, the reverse of
        // this method's order.
        boolean bReturn = nativeCheckSuitableDataFile(dataFileName, sourceFileName, startTime, endTime);
        debugLog("querySuitableDataFile(), source %s, data %s, time (%d~%d), result %b", sourceFileName, dataFileName, startTime, endTime, bReturn);
        return bReturn;
    }

    public StabilizationResult getAdjustedFrame() {
        StabilizationResult result = new StabilizationResult();

        // The native call fills result in place, and its boolean decides whether the caller gets
        // that object or null.
        boolean bReturn = nativeGetAdjustedFrame(mStabilizerInstance, result);

        debugLog("getAdjustedFrame(), result %b, frame %d(time %d~%d), mv (%f, %f), angle %f", bReturn
                , result.nFrameIndex, result.lFrameStart, result.lFrameEnd, result.fOffset_mvx, result.fOffset_mvy, result.dOffsetAngle);

        if (bReturn)
        {
            return result;
        } else {
            return null;
        }
    }

    public DataFileInfo getDataFileInfo(String name) {
        DataFileInfo result = new DataFileInfo();
        // The native return value is ignored, so on failure the caller still gets the object with
        // whatever fields the native code left.
        nativeGetDataFileInfo(name, result);

        debugLog("  DataFileInfo: complete %b", result.bComplete);
        debugLog("                frameCount %d", result.nFrameCount);
        debugLog("                frameRate %d", result.nFrameRate);
        debugLog("                time %d~%d", result.lStartTime, result.lEndTime);
        debugLog("                source file %s", result.szSourceFileName);

        return result;
    }

    public AdjustmentInfo getFrameAdjustmentInfo() {
        AdjustmentInfo ret = new AdjustmentInfo();
        nativeGetFrameAdjustmentInfo(mStabilizerInstance, ret);
        debugLog("getFrameAdjustmentInfo(), original size %dx%d, cutSize %d, %d", ret.nOriginalWidth, ret.nOriginalHeight, ret.nCutX, ret.nCutY);
        // Must follow the native fill, because the rotation adjustment reads the original size,
        // cut and angle written there.
        adjustmentCutSizeForRotation(ret);
        return ret;
    }

    /**
     * The shorter overloads fill in cut level 50, max angle -1 and start time 0.
     */
    public void initializeProcess(String dataFileName)
    {
        initializeProcess(DEFAULT_CUT_LEVEL, DEFAULT_MAX_ANGLE, dataFileName, 0);
    }

    public void initializeProcess(String dataFileName, long startTime)
    {
        initializeProcess(DEFAULT_CUT_LEVEL, DEFAULT_MAX_ANGLE, dataFileName, startTime);
    }

    public void initializeProcess(int cutLevel, float maxAngle, String dataFileName)
    {
        initializeProcess(cutLevel, maxAngle, dataFileName, 0);
    }

    public void initializeProcess(int cutLevel, float maxAngle, String dataFileName, long startTime)
    {
        debugLog("initializeProcess(), cut level %d, max angle %f, data file %s, start time %d", cutLevel, maxAngle, dataFileName, startTime);
        m_nCutLevel = cutLevel;
        m_fMaxAngle = maxAngle;

        nativeInitializeProcess(mStabilizerInstance, cutLevel, maxAngle, dataFileName, startTime);
    }

    public void setStartTime(long lTime) {
        nativeSetStartTime(mStabilizerInstance, lTime);
    }

    public void uninitializeProcess()
    {
        // Tears down processing before releasing the native instance, then zeroes the handle so
        // later calls pass 0 rather than the released handle.
        nativeUninitialize(mStabilizerInstance);
        nativeRelease(mStabilizerInstance);

        mStabilizerInstance = 0;
    }

    /**
     * Filled by nativeGetFrameAdjustmentInfo; nAdjustedCutX and nAdjustedCutY are then overwritten
     * in Java by adjustmentCutSizeForRotation.
     */
    public class AdjustmentInfo {
        public int nCutX;
        public int nCutY;
        public int nAdjustedCutX;
        public int nAdjustedCutY;
        public int nOriginalHeight;
        public int nOriginalWidth;
        public float fMaxAngle;
    }

    /**
     * Filled in place by nativeGetDataFileInfo and returned whatever that call reports.
     */
    public class DataFileInfo {
        private boolean bComplete;
        private int nFrameCount;
        public int nFrameRate;
        public String szSourceFileName = new String();
        public long lEndTime;
        public long lStartTime;
    }

    /**
     * Filled in place by nativeGetAdjustedFrame and returned only when that call reports success.
     */
    public class StabilizationResult {
        public double dOffsetAngle;
        public float fOffset_mvx;
        public float fOffset_mvy;
        public long lFrameEnd;
        public long lFrameStart;
        public int nFrameIndex;
    }
}
