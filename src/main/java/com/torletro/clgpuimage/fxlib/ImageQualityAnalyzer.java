/*
 * Rates image noise and lighting by combining a classifier model with a mean-luminance measure.
 * loadModel maps the model and keeps its native handle, and setSourceImage must supply a bitmap
 * before classifyVideo runs. classifyVideo measures luminance on a 512x512 stretched copy, runs
 * the classifier on the source, and tallyResult turns both into a five-slot vote array. release
 * frees the model and the bitmap.
 */
package com.torletro.clgpuimage.fxlib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.util.Size;

import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;

public class ImageQualityAnalyzer {

    public static final Size MAX_IMAGE_SIZE = new Size(4090, 4090);
    public static final Size INPUT_SIZE = new Size(224, 224);

    public ByteBuffer modelBuffer;
    public long modelHandle;
    public String modelDir = "assets://models/";
    public Bitmap sourceImage;
    public final VideoClassifierInference inference = new VideoClassifierInference();

    public final Context context;

    public ImageQualityAnalyzer(Context context) {
        this.context = context;
    }

    // energy_luminance
    public float averageLuminance(Bitmap img) {

        if (img == null) {
            throw new IllegalArgumentException("Bitmap must not be null");
        }

        int width = img.getWidth();
        int height = img.getHeight();
        int totalPixels = width * height;

        long sumLuminance = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = img.getPixel(x, y);
                int red = (pixel >> 16) & 0xFF;
                int green = (pixel >> 8) & 0xFF;
                int blue = pixel & 0xFF;

                // Uses the Rec. 601 luma weights and truncates per pixel, so a pure red pixel
                // gives 0.299*255 = 76.245, counted as 76; alpha is ignored.
                int luminance = (int) (0.299 * red + 0.587 * green + 0.114 * blue);
                sumLuminance += luminance;
            }
        }

        // Dividing by pixel count times 255, computed in long, puts the result between 0 and 1.
        return (float) sumLuminance / ((long) totalPixels * 255);
    }

    public int[] classifyVideo() {
        if (sourceImage == null) {
            throw new AssertionError("sourceImage must not be null");
        }

        Size targetSize = new Size(512, 512);
        Log.i("VideoClassifier", "classify_video: " + targetSize);
        Log.i("VideoClassifier", "classify_video: " + sourceImage.getWidth() + " " + sourceImage.getHeight());

        Bitmap resizedBitmap = Bitmap.createBitmap(targetSize.getWidth(), targetSize.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(resizedBitmap);

        // 색상으로 채우기 (예: 검은색)
        canvas.drawColor(Color.argb(255, 0, 0, 0));

        // 원본 Bitmap 그리기
        canvas.drawBitmap(sourceImage, new Rect(0, 0, sourceImage.getWidth(), sourceImage.getHeight()), new RectF(0, 0, targetSize.getWidth(), targetSize.getHeight()), null);

        // The drawn source covers the whole 512x512 area, so the black fill shows only through
        // transparent source pixels.
        float avg_b = averageLuminance(resizedBitmap);
        long startTime, endTime;
        startTime = System.currentTimeMillis();
        float[][] result = inference.runClassifier(modelHandle, sourceImage);
        endTime = System.currentTimeMillis();
        Log.i("VideoClassifier", "Inference time: " + (endTime - startTime) + "ms");
        return tallyResult(result, avg_b);
    }

    public void release() {
        inference.deallocModel(modelHandle);
        // The check lets release run when no image was set or the image is already recycled.
        if (sourceImage != null && !sourceImage.isRecycled()) {
            sourceImage.recycle();
            sourceImage = null;
        }
    }

    /**
     * result[0] needs at least two scores. One of slots 0-1 and one of slots 2-4 is incremented,
     * so the tally always sums to 2; for example denoise 0.7, lighting 0.8 and avg_b 0.3 give
     * {0,1,0,1,0}.
     */
    public final int[] tallyResult(float[][] result, float avg_b) {
        float denoiseScore = result[0][0];
        float lightingScore = result[0][1];
        int[] tally = new int[5];
        Log.i("VideoClassifier", "getResult denoise_score: " + denoiseScore);
        Log.i("VideoClassifier", "getResult lighting_score: " + lightingScore);
        Log.i("VideoClassifier", "getResult avg_b: " + Float.toString(avg_b));

        if (denoiseScore <= 0.5) {
            tally[0]++;
        } else {
            tally[1]++;
        }

        // Luminance above 0.5 picks slot 2 whatever the lighting score; otherwise luminance above
        // 0.25 picks slot 3, and anything darker picks slot 4.
        if (lightingScore <= 0.5 || avg_b > 0.5) {
            tally[2]++;
        } else if (avg_b > 0.25) {
            tally[3]++;
        } else {
            tally[4]++;
        }
        Log.i("VideoClassifier", "getResult: " + tally[0] + " " + tally[1] + " " + tally[2] + " " + tally[3] + " " + tally[4]);
        return tally;
    }

    /**
     * modelDir must end with a separator because the file name is appended directly; any failure,
     * including the MappedByteBuffer cast, is rethrown as RuntimeException.
     */
    public void loadModel() {
        try {
            modelBuffer = ModelFileLoader.openMappedModel(modelDir + "video_cls_512.tflite");
            modelHandle = inference.initModel((MappedByteBuffer) modelBuffer);
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }


    public void setModelDir(String modelDir) {
        this.modelDir = modelDir;
    }

    public void setSourceImage(Bitmap sourceImage) {
        this.sourceImage = sourceImage;
    }
}
