package com.mt.facerecognition.engine;

import android.graphics.Bitmap;
import android.util.Log;

import facerecognition.model.DetectionParameter;
import facerecognition.model.FaceAttribute;
import facerecognition.model.FaceExtractConfig;
import facerecognition.model.FaceFeature;
import facerecognition.model.FaceInfo;
import facerecognition.model.FaceLandmark;
import facerecognition.model.FacePose;
import facerecognition.model.FaceRecognitionConfig;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * FaceRecognitionManager - JNI wrapper around the MTFaceRecognition native library
 *
 * Face detection, landmark, pose and feature extraction are done in native code.
 * The results are cached in Java per image index and face index.
 *
 * <p><strong>Requirements:</strong>
 * <ul>
 *   <li>Native library MTFaceRecognition must be available</li>
 * </ul>
 *
 * <p><strong>Typical Usage Flow:</strong>
 * call initialize(...), then extractFace(...), then query getFaceInfo, getFaceLandmark,
 * getFaceAttribute or getFaceFeature by image and face index, and finally release().
 */
public class FaceRecognitionManager {
    /**
     * Runs once when the class is first loaded. Rethrowing makes a missing library fail class
     * initialization, so no instance can exist without its native methods bound.
     */
    private static final String TAG = "FaceRecognitionManager";
    
    // Native library name
    private static final String NATIVE_LIB_NAME = "MTFaceRecognition";
    
    // Load native library
    static {
        try {
            System.loadLibrary(NATIVE_LIB_NAME);
            Log.i(TAG, "Native library loaded successfully");
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "Failed to load native library: " + NATIVE_LIB_NAME, e);
            throw new RuntimeException("Failed to load native library", e);
        }
    }
    
    /**
     * Set only by initialize (true when nativeInit returns 0) and cleared by release. Every native
     * call this class makes, other than nativeInit, happens only while it is true.
     */
    public boolean engineReady = false;
    
    // Store extraction options
    public Map extractionOptions = new HashMap();
    
    // Cache for detected face data: imageIndex -> (faceIndex -> FaceData)
    public Map faceCache = new HashMap();

    /**
     * ImageBuffer - Container for raw image pixel data
     * 
     * This class wraps raw image pixel data for processing.
     */
    public static class ImageBuffer {
        public byte[] data;      // Raw pixel data, 4 bytes per pixel
        public int width;
        public int height;
        public int stride;

        public ImageBuffer(byte[] data, int width, int height, int stride) {
            this.data = data;
            this.width = width;
            this.height = height;
            this.stride = stride;
        }

        /**
         * Convert Android Bitmap to ImageBuffer
         */
        public static ImageBuffer fromBitmap(Bitmap bitmap) {
            // A null or recycled bitmap yields null, so callers must check before adding the
            // result to an image list.
            if (bitmap == null || bitmap.isRecycled()) {
                return null;
            }

            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int stride = width * 4; // ARGB_8888 format

            // Example: 640 x 480 gives stride 2560 and 1,228,800 bytes. copyPixelsToBuffer throws
            // if the bitmap holds more bytes than this buffer.
            int byteCount = stride * height;
            ByteBuffer buffer = ByteBuffer.allocate(byteCount);
            bitmap.copyPixelsToBuffer(buffer);

            // ByteBuffer.allocate is heap-backed, so array() returns its own backing array,
            // already filled by copyPixelsToBuffer.
            byte[] data = buffer.array();

            return new ImageBuffer(data, width, height, stride);
        }

        public boolean isValid() {
            // Rows may be padded: stride only has to cover width * 4 bytes. Width 100 needs a
            // stride of at least 400.
            return data != null && width > 0 && height > 0 && stride >= width * 4;
        }
    }
    
    /**
     * FaceData - Internal container for cached face detection data
     */
    public static class FaceData {
        /**
         * A field stays null when its flag was not requested or the native call returned null.
         */
        public FaceInfo faceInfo;
        public FaceLandmark landmarks;
        public FaceAttribute attribute;
        public FaceFeature feature;
    }

    // ========== Lifecycle Methods ==========

    /**
     * Initialize the Face Recognition Engine with model paths
     * 
     * <p>Initializes the native Face Recognition Engine with the specified model files
     * and a default configuration.
     * This method must be called before any other operations.
     *
     * @param detectionModelPath Full path to detection model file
     * @param detectionParamPath Full path to detection param file
     * @param extractionModelPath Full path to feature extraction model file
     * @param extractionParamPath Full path to feature extraction param file
     * @return true if initialization successful, false otherwise
     */
    public boolean initialize(String detectionModelPath, String detectionParamPath,
                             String extractionModelPath, String extractionParamPath) {
        // Delegates with a default-constructed config, so thread counts and modes come from
        // FaceRecognitionConfig's own defaults.
        return initialize(detectionModelPath, detectionParamPath, 
                         extractionModelPath, extractionParamPath, new FaceRecognitionConfig());
    }

    /**
     * Initialize the Face Recognition Engine with model paths and configuration
     * 
     * <p>Initializes the native Face Recognition Engine with the specified model files.
     * This method must be called before any other operations.
     * 
     * <p>Threading settings from the config are applied after initialization.
     *
     * @param detectionModelPath Full path to detection model file
     * @param detectionParamPath Full path to detection param file
     * @param extractionModelPath Full path to feature extraction model file
     * @param extractionParamPath Full path to feature extraction param file
     * @param config Initialization configuration (threading, options)
     * @return true if initialization successful, false otherwise
     */
    public boolean initialize(String detectionModelPath, String detectionParamPath,
                             String extractionModelPath, String extractionParamPath,
                             FaceRecognitionConfig config) {
        // Initialize native engine
        int result = nativeInit(detectionModelPath, detectionParamPath,
                               extractionModelPath, extractionParamPath);
        // nativeInit reports success with 0; any other code leaves the engine unusable and skips
        // all setup below.
        engineReady = (result == 0);
        
        // config must be non-null when native init succeeds, as it is read only in this branch.
        // Defaults are written before applyExtractionOptions so every option has an entry to push;
        // this also discards values stored in an earlier session.
        if (engineReady) {
            // Set default options after native init
            setDefaultOptions();
            
            // Apply initialization configuration
            Log.i(TAG, "Applying initialization config: " + config);
            
            // Only positive thread counts are sent; zero or negative leaves the native setting
            // alone. The native return codes are not checked.
            if (config.getMaxDetectionThreads() > 0) {
                nativeSetDetectionThreadCount(config.getMaxDetectionThreads());
                Log.d(TAG, "Set detection threads: " + config.getMaxDetectionThreads());
            }
            
            if (config.getMaxExtractionThreads() > 0) {
                nativeSetExtractionThreadCount(config.getMaxExtractionThreads());
                Log.d(TAG, "Set extraction threads: " + config.getMaxExtractionThreads());
            }
            
            // Apply stored extraction options to native code
            applyExtractionOptions();
            
            Log.i(TAG, String.format("Engine initialized: mode=%s, detectionSpeed=%s, extractionSpeed=%s",
                    config.getMode(), config.getDetectionSpeedLevel(),
                    config.getExtractionSpeedLevel()));
        }
        
        // Reflects nativeInit alone; an option that fails to apply during setup does not change
        // it.
        return engineReady;
    }

    /**
     * Check if the engine is initialized and ready to use
     * 
     * @return true if engine is initialized, false otherwise
     */
    public boolean isInitialized() {
        return engineReady;
    }

    /**
     * Release all resources held by the Face Recognition Engine
     * 
     * @return true if resources released successfully, false otherwise
     */
    public boolean release() {
        // Calling release twice, or before initialize, does nothing and reports success.
        if (!engineReady) {
            return true; // Already released
        }
        
        int result = nativeFinalize();
        // Cleared even when nativeFinalize reports an error, so initialize is needed before
        // further use either way.
        engineReady = false;
        // extractionOptions is kept; the next initialize resets it to defaults.
        faceCache.clear();
        
        return result == 0;
    }

    // ========== Main Operations ==========

    /**
     * Extract faces from multiple images based on configuration flags
     * 
     * <p>Detects faces and extracts requested data based on config flags.
     * Clears previous detection cache and populates new data at Java level.
     * 
     * <p>Config flags determine what data is extracted:
     * <ul>
     *   <li>0x02: face rectangles</li>
     *   <li>0x04: facial landmarks</li>
     *   <li>0x08: feature vectors</li>
     *   <li>0x10: face pose</li>
     * </ul>
     *
     * @param config Detection configuration specifying which data to extract
     * @param images List of image buffers to detect faces in
     * @return List of face counts per image, null if failed
     */
    public List<Integer> extractFace(FaceExtractConfig config, List<ImageBuffer> images) {
        if (!engineReady) {
            Log.e(TAG, "Engine not initialized");
            return null;
        }
        // These checks come before the cache is cleared, so a rejected call keeps the previous
        // results readable. An empty list is rejected.
        if (config == null || images == null || images.isEmpty()) {
            Log.e(TAG, "Invalid arguments to extractFace");
            return null;
        }
        
        // Clear previous detection cache
        faceCache.clear();
        
        // One entry per input image, in order, so results.get(i) is the face count for
        // images.get(i).
        List<Integer> results = new ArrayList<Integer>();
        int flags = config.getFlags();
        
        // Process each image
        for (int imgIdx = 0; imgIdx < images.size(); imgIdx++) {
            ImageBuffer img = images.get(imgIdx);
            
            // An unusable image counts as 0 faces and gets no cache entry; getters for that index
            // return null.
            if (img == null || !img.isValid()) {
                Log.w(TAG, "Invalid image buffer at index " + imgIdx);
                results.add(0);
                continue;
            }
            
            // Detect faces
            int faceCount = nativeDetectFaces(
                img.data, img.width, img.height, img.stride
            );
            
            // A failed detection is reported as 0 faces, indistinguishable from an image with
            // none, and leaves no cache entry.
            if (faceCount < 0) {
                Log.w(TAG, "Detection failed for image " + imgIdx);
                results.add(0);
            } else {
                results.add(faceCount);
                Log.d(TAG, "Image " + imgIdx + ": detected " + faceCount + " faces");
                
                // Create cache for this image
                Map imageCacheMap = new HashMap();
                
                // Extract data for each face based on flags
                for (int faceIdx = 0; faceIdx < faceCount; faceIdx++) {
                    // Created for every detected face even with no flags set, so getters return
                    // null fields rather than logging a missing face.
                    FaceData faceData = new FaceData();
                    
                    // Get face rectangle
                    if (FaceExtractConfig.hasFlag(flags, 2)) {
                        // The per-face native getters take only a face index, so they read the
                        // most recent nativeDetectFaces result; all of them must run before the
                        // next image is detected.
                        float[] faceInfoArray = nativeGetFaceRect(faceIdx);
                        if (faceInfoArray != null) {
                            FaceInfo faceInfo = FaceInfo.fromArray(faceInfoArray);
                            faceData.faceInfo = faceInfo;
                            // fromArray may yield null; the id assigned is the face's index within
                            // this image.
                            if (faceInfo != null) {
                                faceInfo.setFaceId(faceIdx);
                            }
                        }
                    }
                    
                    // Get landmarks
                    if (FaceExtractConfig.hasFlag(flags, 4)) {
                        float[] landmarkArray = nativeGetLandmarks(faceIdx);
                        if (landmarkArray != null) {
                            faceData.landmarks = FaceLandmark.fromArray(landmarkArray);
                        }
                    }
                    
                    // Get face attributes (pose)
                    if (FaceExtractConfig.hasFlag(flags, 16)) {
                        float[] poseArray = nativeGetPose(faceIdx);
                        if (poseArray != null) {
                            FacePose pose = FacePose.fromArray(poseArray);
                            // The attribute wraps only the pose.
                            faceData.attribute = new FaceAttribute(pose);
                        }
                    }
                    
                    // Get features
                    if (FaceExtractConfig.hasFlag(flags, 8)) {
                        float[] featureArray = nativeExtractFeature(faceIdx);
                        if (featureArray != null) {
                            faceData.feature = FaceFeature.fromArray(featureArray);
                        }
                    }
                    
                    // Store in cache
                    imageCacheMap.put(faceIdx, faceData);
                }
                
                // Store image cache in main cache
                faceCache.put(imgIdx, imageCacheMap);
            }
        }
        
        return results;
    }

    /**
     * Compare two face features and return similarity score
     * 
     * <p>The raw native score is calibrated to the range 0.0-1.0;
     * a higher score means more similar features.
     *
     * @param feature1 First face feature (must be valid)
     * @param feature2 Second face feature (must be valid)
     * @return Similarity score between 0.0 and 1.0, or -1.0 if the engine is not
     *         initialized, a feature is invalid or the comparison failed
     */
    public float compareFaceFeature(FaceFeature feature1, FaceFeature feature2) {
        if (!engineReady) {
            Log.e(TAG, "Engine not initialized");
            return -1.0f;
        }
        // -1 cannot collide with a real result, which calibrateScore keeps between 0 and 1.
        if (feature1 == null || feature2 == null || !feature1.isValid() || !feature2.isValid()) {
            Log.e(TAG, "Invalid feature objects");
            return -1.0f;
        }
        
        // Compare using feature vectors
        float rawScore = nativeCompareFeatures(feature1.getValues(), feature2.getValues());
        
        // A NaN raw score fails this test and comes out of calibration as NaN.
        if (rawScore < 0.0f) {
            return -1.0f; // Error from native code
        } else {
            // Calibrate score
            return calibrateScore(rawScore);
        }
    }

    /**
     * Calibrate raw feature comparison score to standardized range
     * 
     * <p>Subtracts 1.0 from the raw score, clamps the result to 0.0-1.0 and
     * raises it to the power 0.185.
     * 
     * @param score Raw comparison score from native engine
     * @return Calibrated score between 0.0 and 1.0
     */
    public final float calibrateScore(float score) {
        // Raw scores of 1.0 or less map to 0 and 2.0 or more map to 1. Example: raw 1.5 gives 0.5,
        // then 0.5^0.185 ≈ 0.88.
        final float minimumThreshold = 1.0f;
        // An exponent below 1 lifts small values: 0.01 becomes about 0.43.
        final float maximumTarget = 0.185f;
        
        // Apply threshold and normalize to 0-1 range
        float thresholded = Math.max(0.0f, Math.min(1.0f, score - minimumThreshold));
        
        // Apply power transformation: pow(normalized, maximumTarget)
        // This creates a power-law curve to spread the range
        float calibrated = (float) Math.pow(thresholded, maximumTarget);
        
        return calibrated;
    }

    // ========== Option Setters ==========

    /**
     * Set extraction option by DetectionParameter enum
     * 
     * <p>Applies the option in native code where supported and stores its value.
     * 
     * @param option The DetectionParameter enum specifying which option to set
     * @param value The integer value for the option
     * @return true if option was set successfully, false otherwise
     */
    public boolean setExtractionOption(DetectionParameter option, int value) {
        if (!engineReady) {
            Log.e(TAG, "Engine not initialized");
            return false;
        }
        
        // Apply directly to native based on option type
        int result = -1;
        // A null option throws NullPointerException from the enum switch. Only the first three
        // cases reach native code, and their value is stored only when native returns 0.
        switch (option) {
            case MIN_FACE_WIDTH:
                result = nativeSetFaceMinWidth(value);
                break;
            case MAX_FACE_WIDTH:
                result = nativeSetFaceMaxWidth(value);
                break;
            case DETECTION_OUTPUT_ORDER:
                result = nativeSetOutputOrder(value);
                break;
            // Stored without a native call and reported as success; nothing in this class sends
            // them to native code later, and initialize overwrites them with defaults.
            case DETECTION_SPEED_LEVEL:
            case DETECTION_MODE:
            case TRACKING_MODE:
                // These require engine reinitialization
                Log.w(TAG, "Option " + option + " requires engine reinitialization");
                extractionOptions.put(option, value);
                return true;
            // Any other enum constant is rejected without being stored.
            default:
                return false;
        }
        
        if (result == 0) {
            extractionOptions.put(option, value);
            return true;
        }
        
        return false;
    }

    /**
     * Get extraction option value
     * 
     * @param option The DetectionParameter enum
     * @return The option value, or 0 if option not set
     */
    public int getExtractionOption(DetectionParameter option) {
        Integer value = (Integer) extractionOptions.get(option);
        // An option that was never set and one stored as 0 both read as 0.
        return value != null ? value : 0;
    }

    // ========== Result Getters (by Java indices) ==========

    /**
     * Get face rectangle information by Java indices
     * 
     * <p>Retrieves face rectangle from cached detection results.
     * 
     * @param imageIndex Java index of the image (0 to numImages-1)
     * @param faceIndex Java index of the face within the image (0 to numFaces-1)
     * @return FaceInfo object or null if not found
     */
    public FaceInfo getFaceInfo(int imageIndex, int faceIndex) {
        // Retrieve from cache
        Map imageCacheMap = (Map) faceCache.get(imageIndex);
        // Null when extractFace has not run, skipped or failed this image, or release cleared the
        // cache.
        if (imageCacheMap == null) {
            Log.w(TAG, "No cached data for imageIndex " + imageIndex);
            return null;
        }
        
        FaceData faceData = (FaceData) imageCacheMap.get(faceIndex);
        if (faceData == null) {
            Log.w(TAG, "No cached data for imageIndex " + imageIndex + ", faceIndex " + faceIndex);
            return null;
        }
        
        // Null unless flag 2 was set and native returned a rectangle that fromArray accepted.
        return faceData.faceInfo;
    }

    /**
     * Get facial landmark information by Java indices
     * 
     * <p>Retrieves facial landmarks from cached detection results.
     * Only available if the landmark flag was set during extractFace().
     * 
     * @param imageIndex Java index of the image (0 to numImages-1)
     * @param faceIndex Java index of the face within the image (0 to numFaces-1)
     * @return FaceLandmark object or null if not found or not extracted
     */
    public FaceLandmark getFaceLandmark(int imageIndex, int faceIndex) {
        // Retrieve from cache
        Map imageCacheMap = (Map) faceCache.get(imageIndex);
        if (imageCacheMap == null) {
            Log.w(TAG, "No cached data for imageIndex " + imageIndex);
            return null;
        }
        
        FaceData faceData = (FaceData) imageCacheMap.get(faceIndex);
        if (faceData == null) {
            Log.w(TAG, "No cached data for imageIndex " + imageIndex + ", faceIndex " + faceIndex);
            return null;
        }
        
        // Null unless flag 4 was set and native returned landmarks.
        return faceData.landmarks;
    }

    /**
     * Get face feature data by Java indices
     * 
     * <p>Retrieves feature vector from cached detection results.
     * Only available if the feature flag was set during extractFace(),
     * where the feature extraction is done.
     * 
     * @param imageIndex Java index of the image (0 to numImages-1)
     * @param faceIndex Java index of the face within the image (0 to numFaces-1)
     * @return FaceFeature object or null if not found or not extracted
     */
    public FaceFeature getFaceFeature(int imageIndex, int faceIndex) {
        // Retrieve from cache
        Map imageCacheMap = (Map) faceCache.get(imageIndex);
        if (imageCacheMap == null) {
            Log.w(TAG, "No cached data for imageIndex " + imageIndex);
            return null;
        }
        
        FaceData faceData = (FaceData) imageCacheMap.get(faceIndex);
        if (faceData == null) {
            Log.w(TAG, "No cached data for imageIndex " + imageIndex + ", faceIndex " + faceIndex);
            return null;
        }
        
        // Null unless flag 8 was set and native returned a feature.
        return faceData.feature;
    }
    
    /**
     * Get face attribute data by Java indices
     * 
     * <p>Retrieves face attributes (pose) from cached detection results.
     * Only available if pose estimation requested during extractFace().
     * 
     * @param imageIndex Java index of the image (0 to numImages-1)
     * @param faceIndex Java index of the face within the image (0 to numFaces-1)
     * @return FaceAttribute object or null if not found or not extracted
     */
    public FaceAttribute getFaceAttribute(int imageIndex, int faceIndex) {
        // Retrieve from cache
        Map imageCacheMap = (Map) faceCache.get(imageIndex);
        if (imageCacheMap == null) {
            Log.w(TAG, "No cached data for imageIndex " + imageIndex);
            return null;
        }
        
        FaceData faceData = (FaceData) imageCacheMap.get(faceIndex);
        if (faceData == null) {
            Log.w(TAG, "No cached data for imageIndex " + imageIndex + ", faceIndex " + faceIndex);
            return null;
        }
        
        // Null unless flag 16 was set and native returned a pose.
        return faceData.attribute;
    }

    // ========== Helper Methods ==========

    /**
     * Set default extraction options
     * Store defaults in Java map
     */
    public final void setDefaultOptions() {
        // Set default values
        extractionOptions.put(DetectionParameter.MIN_FACE_WIDTH, 0);
        // All six options get an entry, so applyExtractionOptions visits every one; only the width
        // and order entries reach native code.
        extractionOptions.put(DetectionParameter.MAX_FACE_WIDTH, 32767);
        extractionOptions.put(DetectionParameter.DETECTION_SPEED_LEVEL, 0);
        extractionOptions.put(DetectionParameter.DETECTION_OUTPUT_ORDER, 0);
        extractionOptions.put(DetectionParameter.DETECTION_MODE, 0);
        extractionOptions.put(DetectionParameter.TRACKING_MODE, 0);
    }

    /**
     * Apply all stored extraction options to native detector after initialization
     */
    public final boolean applyExtractionOptions() {
        // setExtractionOption puts into this map while it is being iterated. That only replaces
        // values of existing keys, which HashMap does not treat as a structural change, so the
        // iterator stays valid; adding a new key here would break the iteration.
        for (Iterator it = extractionOptions.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry) it.next();
            DetectionParameter param = (DetectionParameter) entry.getKey();
            int value = (Integer) entry.getValue();
            // Stops at the first failure. HashMap order is unspecified, so which options were
            // applied before it is not fixed.
            if (!setExtractionOption(param, value)) {
                Log.w(TAG, "Failed to apply extraction option: " + param);
                return false;
            }
        }
        return true;
    }
    
    // ========== Native Method Declarations ==========
    // 
    // Face detection and extraction are done in native code.
    
    /**
     * Initialize the native Face Recognition Engine
     * 
     * @param detectionModelPath Full path to detection model file
     * @param detectionParamPath Full path to detection param file
     * @param extractionModelPath Full path to feature extraction model file
     * @param extractionParamPath Full path to feature extraction param file
     * @return 0 if successful, non-zero error code otherwise
     */
    public native int nativeInit(String detectionModelPath, String detectionParamPath,
                                  String extractionModelPath, String extractionParamPath);
    
    /**
     * Detect all faces in an image
     * @return Number of faces detected, negative if failed
     */
    public native int nativeDetectFaces(byte[] imageData, int width, int height, int stride);
    
    /**
     * Get face rectangle for a detected face
     * @return Float array containing face rectangle data, or null if failed
     */
    public native float[] nativeGetFaceRect(int faceIndex);
    
    /**
     * Get facial landmarks for a detected face
     * @return Float array containing all landmark data, or null if failed
     */
    public native float[] nativeGetLandmarks(int faceIndex);
    
    /**
     * Get face pose for a detected face
     * @return Float array containing pose data, or null if failed
     */
    public native float[] nativeGetPose(int faceIndex);
    
    /**
     * Compare two feature vectors
     * @return Similarity score, or a negative value if failed
     */
    public native float nativeCompareFeatures(float[] features1, float[] features2);
    
    /**
     * Extract feature for a detected face
     * @return Float array containing feature data, or null if failed
     */
    public native float[] nativeExtractFeature(int faceIndex);

    /**
     * Finalize the native Face Recognition Engine
     * @return 0 if successful, non-zero error code otherwise
     */
    public native int nativeFinalize();
    
    /**
     * Set detection thread count
     * @param threadCount Number of threads for detection
     */
    public native int nativeSetDetectionThreadCount(int threadCount);
    
    /**
     * Set extraction thread count
     * @param threadCount Number of threads for feature extraction
     */
    public native int nativeSetExtractionThreadCount(int threadCount);
    
    /**
     * Set face minimum width
     * @param minWidth Minimum face width
     * @return 0 if successful, non-zero error code otherwise
     */
    public native int nativeSetFaceMinWidth(int minWidth);
    
    /**
     * Set face maximum width
     * @param maxWidth Maximum face width
     * @return 0 if successful, non-zero error code otherwise
     */
    public native int nativeSetFaceMaxWidth(int maxWidth);
    
    /**
     * Set output order
     * @param orderType Output order type
     * @return 0 if successful, non-zero error code otherwise
     */
    public native int nativeSetOutputOrder(int orderType);
}
