/*
 * Runs two-stage person pose estimation on a bitmap with two .tflite models behind native calls.
 * detectBBox scales the whole image into a 320x320 detector input and returns person boxes as
 * normalized [x, y, width, height]. detectPose crops one such box, pads it vertically when it
 * touches the top or bottom edge, letterboxes it into a 192x256 pose input and turns the model's
 * keypoints into a Landmarks set. initModel must run before either detection call, setSourceImage
 * must supply the bitmap both calls read, and destroy frees the native handle and recycles that
 * bitmap.
 */
package com.torletro.clgpuimage.fxlib;

import util.MemoryFootprint;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Size;
import android.util.SizeF;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.util.Arrays;
import java.util.List;

public class PoseEstimation2 {
    private final static String TAG = "PoseEstimation2";
    private final Context context;
    /**
     * Every model call below passes this object modelWrapper, the handle returned by its
     * initModel.
     */
    private final PoseEstimationInference inference = new PoseEstimationInference();
    /**
     * Native handle from initModel; it stays 0 until then, and destroy passes it to deallocModel.
     */
    private long modelWrapper;
    private ByteBuffer detectionModelBuffer;
    private ByteBuffer poseModelBuffer;
    /**
     * Joined directly to the model file names, so a replacement path needs its own trailing
     * separator, and it only takes effect if set before initModel.
     */
    private String modelPath = "assets://models/";
    /**
     * Stored as given by setSourceImage and read by both detection calls; destroy recycles it.
     */
    public Bitmap sourceImage;

    /**
     * Detector input in pixels; the whole source image is scaled into it with its aspect ratio
     * kept.
     */
    private final static Size detectionInputSize = new Size(320, 320);
    /**
     * Width 192 by height 256, an aspect of 0.75 that detectPose letterboxes each crop into.
     */
    private final static Size poseInputSize = new Size(192, 256);

    /**
     * One keypoint: after detectPose, x and y are fractions of the source image, inside_frame
     * comes from a frame test, and visible_flag is replaced by
     * overrideVisibleFlagsWithFrameBounds, which keeps the model's value in model_visible_flag.
     */
    public static class Landmark {
        public float x = 0.0f;
        public float y = 0.0f;
        public float z = 0.0f;
        public float visibility = 0.0f;
        public float inside_frame = 0.0f;
        public float inside_confidence = 0.0f;
        public float visible_flag = 0.0f;
        public float model_visible_flag = 0.0f;

        public Landmark() {

        }

        /**
         * The seven-value constructor takes no model_visible_flag, so it is copied separately
         * here.
         */
        public Landmark(Landmark landmark) {
            this(landmark.x, landmark.y, landmark.z, landmark.visibility, landmark.inside_frame, landmark.inside_confidence, landmark.visible_flag);
            this.model_visible_flag = landmark.model_visible_flag;
        }

        public Landmark(float x, float y, float z, float visibility, float inside_frame, float inside_confidence, float visible_flag) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.visibility = visibility;
            this.inside_frame = inside_frame;
            this.inside_confidence = inside_confidence;
            this.visible_flag = visible_flag;
        }

        /**
         * add, sub and both mul overloads return new points that keep this point's visibility,
         * inside and visible values; model_visible_flag is left at 0 in the result.
         */
        public Landmark add(Landmark adder) {
            return new Landmark(this.x + adder.x, this.y + adder.y, this.z + adder.z, this.visibility, this.inside_frame, this.inside_confidence, this.visible_flag);
        }

        public Landmark sub(Landmark subtractor) {
            return new Landmark(this.x - subtractor.x, this.y - subtractor.y, this.z - subtractor.z, this.visibility, this.inside_frame, this.inside_confidence, this.visible_flag);
        }

        public Landmark mul(float x, float y, float z) {
            return new Landmark(this.x * x, this.y * y, this.z * z, this.visibility, this.inside_frame, this.inside_confidence, this.visible_flag);
        }

        /**
         * Scales only x and y, e.g. (0.5, 0.25) with a 640x480 size gives (320, 120); z is kept.
         */
        public Landmark mul(SizeF a) {
            return new Landmark(this.x * a.getWidth(), this.y * a.getHeight(), this.z, this.visibility, this.inside_frame, this.inside_confidence, this.visible_flag);
        }

        /**
         * Averages position, visibility and both inside values, but takes visible_flag from this
         * point only.
         */
        public Landmark avg(Landmark b) {
            return new Landmark((this.x + b.x) / 2, (this.y + b.y) / 2, (this.z + b.z) / 2, (this.visibility + b.visibility) / 2, (this.inside_frame + b.inside_frame) / 2, (this.inside_confidence + b.inside_confidence) / 2, this.visible_flag);
        }

        /**
         * Planar distance; z is ignored.
         */
        public float distance(Landmark anotherPoint) {
            return (float) Math.sqrt((this.x - anotherPoint.x) * (this.x - anotherPoint.x) + (this.y - anotherPoint.y) * (this.y - anotherPoint.y));
        }

        public PointF toPointF() {
            return new PointF(x, y);
        }
    }

    /**
     * Copy of a Landmarks with its points as public fields; each point is a new Landmark, so edits
     * leave the source untouched, and isPadTop is not carried over.
     */
    public static class LandmarksWrapper {
        public Landmark nose = new Landmark();
        public Landmark eyeL = new Landmark();
        public Landmark eyeR = new Landmark();
        public Landmark earL = new Landmark();
        public Landmark earR = new Landmark();
        public Landmark shoulderL = new Landmark();
        public Landmark shoulderR = new Landmark();
        public Landmark elbowL = new Landmark();
        public Landmark elbowR = new Landmark();
        public Landmark wristL = new Landmark();
        public Landmark wristR = new Landmark();
        public Landmark hipL = new Landmark();
        public Landmark hipR = new Landmark();
        public Landmark kneeL = new Landmark();
        public Landmark kneeR = new Landmark();
        public Landmark ankleL = new Landmark();
        public Landmark ankleR = new Landmark();
        public Landmark torsoUp = new Landmark();
        public Landmark torsoLow = new Landmark();
        public List<Landmark> all = MemoryFootprint.h();

        public LandmarksWrapper(Landmarks landmarks) {
            nose = new Landmark(landmarks.nose);
            eyeL = new Landmark(landmarks.eyeL);
            eyeR = new Landmark(landmarks.eyeR);
            earL = new Landmark(landmarks.earL);
            earR = new Landmark(landmarks.earR);
            shoulderL = new Landmark(landmarks.shoulderL);
            shoulderR = new Landmark(landmarks.shoulderR);
            elbowL = new Landmark(landmarks.elbowL);
            elbowR = new Landmark(landmarks.elbowR);
            wristL = new Landmark(landmarks.wristL);
            wristR = new Landmark(landmarks.wristR);
            hipL = new Landmark(landmarks.hipL);
            hipR = new Landmark(landmarks.hipR);
            kneeL = new Landmark(landmarks.kneeL);
            kneeR = new Landmark(landmarks.kneeR);
            ankleL = new Landmark(landmarks.ankleL);
            ankleR = new Landmark(landmarks.ankleR);
            torsoUp = new Landmark(landmarks.torsoUp);
            torsoLow = new Landmark(landmarks.torsoLow);
            makeAll2();
        }

        /**
         * Builds all from the current fields, so it must run again after a field is reassigned for
         * all to be built from the new point.
         */
        public final void makeAll2() {
            all = MemoryFootprint.j(new Landmark[] {nose, eyeL, eyeR, earL, earR, shoulderL, shoulderR, elbowL, elbowR, wristL, wristR, hipL, hipR, kneeL, kneeR, ankleL, ankleR, torsoUp, torsoLow});
        }
    }

    /**
     * Nineteen points as filled by detectPose, plus isPadTop, which records that the pose crop was
     * padded above the box.
     */
    public static class Landmarks {
        Landmark nose = new Landmark();
        Landmark eyeL = new Landmark();
        Landmark eyeR = new Landmark();
        Landmark earL = new Landmark();
        Landmark earR = new Landmark();
        Landmark shoulderL = new Landmark();
        Landmark shoulderR = new Landmark();
        Landmark elbowL = new Landmark();
        Landmark elbowR = new Landmark();
        Landmark wristL = new Landmark();
        Landmark wristR = new Landmark();
        Landmark hipL = new Landmark();
        Landmark hipR = new Landmark();
        Landmark kneeL = new Landmark();
        Landmark kneeR = new Landmark();
        Landmark ankleL = new Landmark();
        Landmark ankleR = new Landmark();
        Landmark torsoUp = new Landmark();
        Landmark torsoLow = new Landmark();
        List<Landmark> all = MemoryFootprint.h();
        public boolean isPadTop = false;
        public Landmarks() {
            makeAll();
        }

        /**
         * Each point is copied and all is rebuilt from the copies, so edits to the new set leave
         * the fields of anotherL untouched.
         */
        public Landmarks(Landmarks anotherL) {
            nose = new Landmark(anotherL.nose);
            eyeL = new Landmark(anotherL.eyeL);
            eyeR = new Landmark(anotherL.eyeR);
            earL = new Landmark(anotherL.earL);
            earR = new Landmark(anotherL.earR);
            shoulderL = new Landmark(anotherL.shoulderL);
            shoulderR = new Landmark(anotherL.shoulderR);
            elbowL = new Landmark(anotherL.elbowL);
            elbowR = new Landmark(anotherL.elbowR);
            wristL = new Landmark(anotherL.wristL);
            wristR = new Landmark(anotherL.wristR);
            hipL = new Landmark(anotherL.hipL);
            hipR = new Landmark(anotherL.hipR);
            kneeL = new Landmark(anotherL.kneeL);
            kneeR = new Landmark(anotherL.kneeR);
            ankleL = new Landmark(anotherL.ankleL);
            ankleR = new Landmark(anotherL.ankleR);
            torsoUp = new Landmark(anotherL.torsoUp);
            torsoLow = new Landmark(anotherL.torsoLow);
            isPadTop = anotherL.isPadTop;
            makeAll();
        }

        /**
         * detectPose writes keypoint k into all.get(k), so the order of all decides which named
         * field each keypoint reaches; this array lists nose first and torsoLow last.
         */
        private void makeAll() {
            all = MemoryFootprint.j(new Landmark[] {nose, eyeL, eyeR, earL, earR, shoulderL, shoulderR, elbowL, elbowR, wristL, wristR, hipL, hipR, kneeL, kneeR, ankleL, ankleR, torsoUp, torsoLow});
        }

        public LandmarksWrapper getLandmarksWrapper() {
            return new LandmarksWrapper(this);
        }

        /**
         * Call once per result: a second call would overwrite model_visible_flag with the
         * frame-bound flag set by the first.
         */
        public void overrideVisibleFlagsWithFrameBounds() {
            {
                for (Landmark landmark: all) {
                    landmark.model_visible_flag = landmark.visible_flag;
                    // The bounds are inclusive, so a point at (1.0, 0.5) counts as visible, while
                    // detectPose's strict test gives it inside_frame 0.
                    landmark.visible_flag = (landmark.x >= 0.0f && landmark.x <= 1.0f && landmark.y >= 0.0f && landmark.y <= 1.0f) ? 1.0f : 0.0f;
                }
            }

            boolean hasShouldersVisible = shoulderL.visible_flag == 1.0f && shoulderR.visible_flag == 1.0f;
            boolean hasFaceVisible = eyeL.visible_flag == 1.0f && eyeR.visible_flag == 1.0f && earL.visible_flag == 1.0f && earR.visible_flag == 1.0f && nose.visible_flag == 1.0f;

            // Top-padded crop showing only the face: hide the lower body points
            if (isPadTop && !hasShouldersVisible && hasFaceVisible) {
                // Face points, shoulders, elbows and wrists keep their flags; only these eight are
                // cleared.
                for (Landmark landmark: Arrays.asList(hipL, hipR, kneeL, kneeR, ankleL, ankleR, torsoUp, torsoLow)) {
                    landmark.visible_flag = 0.0f;
                }
            }

        }
    }

    /**
     * Clamps each pixel box [x, y, width, height] to the image area sz, then divides by it; e.g.
     * in a 320x240 area, [300, 200, 50, 60] clamps to [300, 200, 20, 40] and becomes [0.9375,
     * 0.833, 0.0625, 0.167]. x and y are clamped first because width and height are limited by the
     * space left after them.
     */
    private void alignBox(float[][] objects, Size sz) {
        for (float[] object : objects) {
            object[0] = Math.max(0, Math.min(sz.getWidth(), object[0]));
            object[1] = Math.max(0, Math.min(sz.getHeight(), object[1]));
            object[2] = Math.max(0, Math.min(sz.getWidth() - object[0], object[2]));
            object[3] = Math.max(0, Math.min(sz.getHeight() - object[1], object[3]));

            object[0] /= sz.getWidth();
            object[1] /= sz.getHeight();
            object[2] /= sz.getWidth();
            object[3] /= sz.getHeight();
        }
    }

    public PoseEstimation2(Context context) {
        this.context = context;
    }

    /**
     * If opening either file throws, inference.initModel is not reached and modelWrapper keeps its
     * previous value.
     */
    public void initModel() throws IOException {
        String detectionModelFileName = "rtmdet_260213.tflite";
        String poseModelFileName = "dwpose_260817.tflite";
        this.detectionModelBuffer = ModelFileLoader.openMappedModel(modelPath + detectionModelFileName);
        this.poseModelBuffer = ModelFileLoader.openMappedModel(modelPath + poseModelFileName);
        modelWrapper = inference.initModel(detectionModelBuffer, (MappedByteBuffer) poseModelBuffer);
    }

    public void setModelPath(String path) {
        this.modelPath = path;
    }

    /**
     * Recycles the bitmap passed to setSourceImage, so the caller must not use it afterwards.
     */
    public void destroy() {
        inference.deallocModel(modelWrapper);
        if (sourceImage != null && !sourceImage.isRecycled()) {
            sourceImage.recycle();
            sourceImage = null;
        }
    }

    public void setSourceImage(Bitmap bitmap) {
        this.sourceImage = bitmap;
    }

    /**
     * Returns boxes as [x, y, width, height] fractions of the source image, or an empty array when
     * the native detector returns null; throws AssertionError without a source image.
     */
    public float[][] detectBBox() {
        if (sourceImage == null) {
            throw new AssertionError("sourceImage must not be null");
        }

        Bitmap resized = Bitmap.createBitmap(detectionInputSize.getWidth(), detectionInputSize.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(resized);
        // Gray 114 fills what the image leaves uncovered; the image is drawn at the top-left, so
        // padding lies only to the right or below and the boxes need scaling but no offset.
        canvas.drawColor(Color.argb(255, 114, 114, 114));
        // E.g. a 640x480 source gives min(0.5, 0.667) = 0.5 and a 320x240 image area.
        float resize_ratio = Math.min(((float) detectionInputSize.getWidth()) / sourceImage.getWidth(), ((float) detectionInputSize.getHeight()) / sourceImage.getHeight());
        Size resize_output_size = new Size((int) (sourceImage.getWidth() * resize_ratio), (int) (sourceImage.getHeight() * resize_ratio));

        canvas.drawBitmap(sourceImage, new android.graphics.Rect(0, 0, sourceImage.getWidth(), sourceImage.getHeight()),
                new android.graphics.Rect(0, 0, resize_output_size.getWidth(), resize_output_size.getHeight()), null);
        float[][] objects = inference.detectBBox(modelWrapper, resized);
        resized.recycle();

        if (objects == null) {
            return new float[0][];
        }

        // Dividing by the image area rather than by 320x320 turns detector pixels straight into
        // source-image fractions.
        alignBox(objects, resize_output_size);
        return objects;
    }

    /**
     * object is one normalized box from detectBBox; returns null when the pose model yields no
     * keypoints.
     */
    public Landmarks detectPose(float[] object) {
        if (sourceImage == null) {
            throw new AssertionError("sourceImage must not be null");
        }

        int image_width = sourceImage.getWidth();
        int image_height = sourceImage.getHeight();
        // Crop size in source pixels, e.g. a 0.1 by 0.2 box in a 1000x1000 image gives 100x200.
        int resize_width = (int) (object[2] * image_width);
        int resize_height = (int) (object[3] * image_height);

        int pad_x_start = (int) (object[0] * image_width);
        int pad_y_start = (int) (object[1] * image_height);
        // Pad above/below the crop when the box touches the frame edge
        int pad_extra = Math.min(resize_width, resize_height);
        int extra_y_start = 0;
        int extra_y_end = 0;
        // A box within 2% of the bottom or top edge gets a strip as tall as the crop's shorter
        // side on that side.
        if (object[3] + object[1] >= 0.98f) extra_y_end = pad_extra;
        if (object[1] <= 0.02f) extra_y_start = pad_extra;

        // Caps the padded height at 2.8 times the crop width: a 100x200 crop touching the top
        // wants 100 rows, but only 280 - 200 = 80 are allowed, so the ratio is 0.8.
        float amount_of_extra_allowed = Math.max(0, 2.8f * resize_width - resize_height);
        if (amount_of_extra_allowed < (extra_y_start + extra_y_end)) {
            float ratio = amount_of_extra_allowed / (extra_y_start + extra_y_end);
            // Compound assignment truncates to int, so 100 * 0.8 becomes 80 and the padded height
            // 280; a cap of 0, as for a 100x300 crop, removes all padding.
            extra_y_start *= ratio;
            extra_y_end *= ratio;
        }

        int resized_height = extra_y_start + resize_height + extra_y_end;
        // Math.max keeps both sizes at least 1, as createBitmap rejects a zero dimension; the
        // strips above and below the copied box stay black.
        Bitmap resized = Bitmap.createBitmap(Math.max(1, resize_width), Math.max(1, resized_height), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(resized);
        canvas.drawColor(Color.BLACK);
        canvas.drawBitmap(sourceImage, new android.graphics.Rect(pad_x_start, pad_y_start, pad_x_start + resize_width, pad_y_start + resize_height),
                new android.graphics.Rect(0, extra_y_start, resize_width, extra_y_start + resize_height), null);

        Bitmap inference_resized = Bitmap.createBitmap(poseInputSize.getWidth(), poseInputSize.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas inference_canvas = new Canvas(inference_resized);
        // Gray 128 surrounds the letterboxed crop.
        inference_canvas.drawColor(Color.argb(255, 128, 128, 128));

        // Letterbox the padded crop into the pose input keeping its aspect ratio
        float pose_resize_ratio = (float) resize_width / (float) resized_height;
        float pose_input_aspect = (float) poseInputSize.getWidth() / poseInputSize.getHeight();

        // A 100x280 crop has aspect 0.357, under 0.75, so it fills the full 256 height and gets
        // width ratio 0.476, i.e. 91 pixels.
        float pose_resize_width_ratio = pose_resize_ratio > pose_input_aspect ? 1.0f : pose_resize_ratio / pose_input_aspect;
        float pose_resize_height_ratio = pose_resize_ratio > pose_input_aspect ? pose_input_aspect / pose_resize_ratio : 1.0f;

        Size pose_resize_output_size = new Size((int)(((float)poseInputSize.getWidth()) * pose_resize_width_ratio), (int)(((float)poseInputSize.getHeight()) * pose_resize_height_ratio));
        // Both operands are int, so halving truncates before the float store: (192 - 91) / 2 = 50,
        // centring the crop horizontally.
        float pose_input_x_diff = (poseInputSize.getWidth() - pose_resize_output_size.getWidth()) / 2;
        float pose_input_y_diff = (poseInputSize.getHeight() - pose_resize_output_size.getHeight()) / 2;

        inference_canvas.drawBitmap(resized, new android.graphics.Rect(0, 0, resize_width, resized_height),
                new android.graphics.Rect((int)pose_input_x_diff, (int)pose_input_y_diff, (int)pose_input_x_diff + pose_resize_output_size.getWidth(), (int)pose_input_y_diff + pose_resize_output_size.getHeight()), null);
        resized.recycle();

        float[] keypoints = inference.detectPose(modelWrapper, inference_resized);
        inference_resized.recycle();
        if (keypoints == null) {
            return null;
        }

        // The crop has no horizontal padding; vertically it starts extra_y_start above the box
        float x_diff = 0.0f / image_width;
        float y_diff = ((float) extra_y_start) / image_height;
        // The rect is the padded crop in source fractions: its top moves up by the padding, e.g. a
        // box at y 0.01 with 80 padding rows in a 1000-high image starts at -0.07, and its height
        // covers resized_height. keypoints is passed in and read afterwards, so the values read
        // below are what this call leaves in the array.
        inference.postProcessPose(new RectF(object[0] - x_diff, object[1] - y_diff, object[0] - x_diff + (float)resize_width / image_width, object[1] - y_diff + (float)resized_height / image_height),
                new SizeF((float)image_width, (float)image_height), new SizeF((float)poseInputSize.getWidth(), (float)poseInputSize.getHeight()), keypoints);

        Landmarks result = new Landmarks();
        // Each keypoint takes six floats, x, y, z, visibility, inside_confidence and the model's
        // visibility flag; keypoint k fills result.all.get(k).
        for (int p = 0; p < keypoints.length; p += 6) {
            Landmark landmark = result.all.get(p / 6);
            landmark.x = keypoints[p];
            landmark.y = keypoints[p + 1];
            landmark.z = keypoints[p + 2];
            landmark.visibility = keypoints[p + 3];
            // Strict bounds, so a point exactly on the frame edge gets inside_frame 0.
            landmark.inside_frame = (landmark.x > 0.0f && landmark.x < 1.0f && landmark.y > 0.0f && landmark.y < 1.0f) ? 1.0f : 0.0f;
            landmark.inside_confidence = keypoints[p + 4];
            landmark.visible_flag =  keypoints[p + 5];
        }
        // Reflects the padding left after the cap, so a box at the top whose cap was zero reports
        // false.
        result.isPadTop = (extra_y_start > 0);
        // Runs once on the fresh result, moving the model flag to model_visible_flag and applying
        // the frame test and the face-only rule.
        result.overrideVisibleFlagsWithFrameBounds();
        return result;
    }
}
