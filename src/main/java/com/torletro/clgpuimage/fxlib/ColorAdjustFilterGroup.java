/*
 * Applies a chain of colour adjustments by rendering through eight sub-filters in a fixed order:
 * white balance, brightness, the FaceData fade/grain pass, sharpen, contrast, saturation, levels
 * and hue. onOutputSizeChanged allocates seven offscreen framebuffer/texture pairs. Each pass
 * draws into one pair and the next pass samples that texture, and the last pass draws into
 * whichever framebuffer was bound when onDraw began. The setters map slider values to each
 * sub-filter's parameter, often with different scales for negative and positive input. Drawing
 * does nothing until the group is initialized and sized, and onDestroy frees the offscreen targets
 * before destroying every sub-filter.
 */
package com.torletro.clgpuimage.fxlib;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.torletro.clgpuimage.SharpenFilter;
import com.torletro.clgpuimage.ContrastFilter;
import com.torletro.clgpuimage.BrightnessFilter;
import com.torletro.clgpuimage.GlFilter;
import com.torletro.clgpuimage.QuadVertices;
import com.torletro.clgpuimage.SaturationFilter;
import com.torletro.clgpuimage.HueFilter;
import com.torletro.clgpuimage.LevelsFilter;
import com.torletro.clgpuimage.WhiteBalanceFilter;
import texture.RotationCoords;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Arrays;

public class ColorAdjustFilterGroup extends GlFilter {
    /**
     * Holds the framebuffer bound when onDraw starts, so the final hue pass can render back into
     * the caller's target.
     */
    public final IntBuffer savedFramebuffer = IntBuffer.allocate(1);
    public float[] shadowTint = new float[3];
    public float[] highlightTint = new float[3];
    public WhiteBalanceFilter whiteBalanceFilter;
    public BrightnessFilter brightnessFilter;
    public ContrastFilter contrastFilter;
    public SharpenFilter sharpenFilter;
    public SaturationFilter saturationFilter;
    public HueFilter hueFilter;
    public LevelsFilter levelsFilter;
    public FaceData fadeFilter;
    /**
     * Full-screen quad and texture coordinates used for every pass after the first, since those
     * passes read the group's own intermediate textures.
     */
    public final FloatBuffer vertexBuffer;
    public final FloatBuffer textureBuffer;
    public Bitmap bitmap;
    public float temperature;
    public float tint;
    public float brightness;
    public float contrast;
    public float sharpen;
    public float saturation;
    public float hue;
    public float shadows;
    public float highlights;
    public float fade;
    public float grain;
    public int[] textures;
    public int[] framebuffers;

    public ColorAdjustFilterGroup(Context context) {
        float[] coords = QuadVertices.VERTICES;
        // Direct, native-order buffers (4 bytes per float) as GLES20 attribute pointers require;
        // the position is rewound to 0 after filling so GL reads from the first vertex.
        this.vertexBuffer = ByteBuffer.allocateDirect(coords.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        ((Buffer) this.vertexBuffer.put(coords)).position(0);
        coords = RotationCoords.TEXTURE_COORDS;
        this.textureBuffer = ByteBuffer.allocateDirect(coords.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        ((Buffer) this.textureBuffer.put(coords)).position(0);
        this.whiteBalanceFilter = new WhiteBalanceFilter();
        this.brightnessFilter = new BrightnessFilter();
        this.contrastFilter = new ContrastFilter();
        this.sharpenFilter = new SharpenFilter();
        this.saturationFilter = new SaturationFilter();
        this.hueFilter = new HueFilter();
        this.levelsFilter = new LevelsFilter();
        this.fadeFilter = new FaceData(context);
        // These field values are immediately overwritten by the setter calls below, which also
        // push the mapped values into the sub-filters; for example, setContrast(1.0F) leaves
        // contrast at 1.003 and setTemperature(0.0F) leaves temperature at 5000.
        this.temperature = 5000.0F;
        this.tint = 0.0F;
        this.brightness = 0.0F;
        this.contrast = 1.0F;
        this.sharpen = 0.0F;
        this.saturation = 1.0F;
        this.hue = 0.0F;
        this.shadows = 0.0F;
        this.highlights = 0.0F;
        this.fade = 1.0F;
        this.grain = 0.0F;
        setTemperature(0.0F);
        setTint(0.0F);
        setBrightness(0.0F);
        setContrast(1.0F);
        setSharpen(0.0F);
        setSaturation(1.0F);
        setHue(0.0F);
        setShadows(0.0F);
        setHighlights(0.0F);
        setFade(1.0F);
        setGrain(0.0F);
    }

    /**
     * Each array is nulled after deletion, so a repeat call is a no-op and onDraw returns early
     * until onOutputSizeChanged allocates new targets.
     */
    private void releaseResources() {
        if (this.bitmap != null && !this.bitmap.isRecycled()) {
            this.bitmap.recycle();
            this.bitmap = null;
        }
        if (this.textures != null) {
            GLES20.glDeleteTextures(this.textures.length, this.textures, 0);
            this.textures = null;
        }
        if (this.framebuffers != null) {
            GLES20.glDeleteFramebuffers(this.framebuffers.length, this.framebuffers, 0);
            this.framebuffers = null;
        }
    }

    public void setBrightness(float value) {
        // Inputs within ±50 map linearly to ±0.5, for example 30 -> 0.3. Beyond that the slope
        // triples but stays continuous: 50 gives 0.5 either way, and 80 -> (80 - 33.333332) * 1.5
        // / 50 = 1.4, and -80 -> -1.4.
        if (value <= 50.0F && value >= -50.0F) {
            this.brightness = value / 100.0F;
        } else if (value < -50.0F) {
            this.brightness = (value + 33.333332F) * 1.5F / 50.0F;
        } else if (value > 50.0F) {
            this.brightness = (value - 33.333332F) * 1.5F / 50.0F;
        }
        this.brightnessFilter.setBrightness(this.brightness);
    }

    public void setContrast(float value) {
        // Negative input is scaled half as steeply as positive: 100 -> 1.3, -100 -> 0.85, and 0 ->
        // 1.0.
        value = value * (value < 0.0F ? 0.15F : 0.3F) / 100.0F + 1.0F;
        this.contrast = value;
        this.contrastFilter.setContrast(value);
    }

    public void setFade(float value) {
        // 100 -> 1.0, -100 -> -0.5, and 0 -> 0.
        value = value * (value < 0.0F ? 0.5F : 1.0F) / 100.0F;
        this.fade = value;
        this.fadeFilter.setFade(value);
    }

    public void setGrain(float value) {
        // Negative input keeps its full scale and positive input is reduced to 30%, so -100 ->
        // 0.0, 100 -> 1.3, and 0 -> 1.0.
        if (value < 0.0F) {
            value *= 1.0F;
        } else {
            value *= 0.3F;
        }
        value = value / 100.0F + 1.0F;
        this.grain = value;
        this.fadeFilter.setGrain(value);
    }

    public void setHighlights(float value) {
        // Centred on 0.5: 100 -> 0.7 and -100 -> -1.0. The same value fills all three RGB channels
        // of highlightTint.
        value = value * (value < 0.0F ? 1.5F : 0.2F) / 100.0F + 0.5F;
        this.highlights = value;
        Arrays.fill(this.highlightTint, value);
        this.levelsFilter.setHighlights(this.highlightTint);
    }

    public void setHue(float value) {
        // 0 -> 1.0 and 50 -> 1.5; the input is not clamped.
        value = value / 100.0F + 1.0F;
        this.hue = value;
        this.hueFilter.setHue(value);
    }

    public void setSaturation(float value) {
        // -100 -> 0.0 (greyscale input range end) and 100 -> 2.0, with 0 -> 1.0.
        value = value / 100.0F + 1.0F;
        this.saturation = value;
        this.saturationFilter.setSaturation(value);
    }

    public void setShadows(float value) {
        // Centred on 0.5: -100 -> 0.35 and 100 -> 1.0. The result fills all three channels of
        // shadowTint.
        if (value < 0.0F) {
            value *= 0.15F;
        } else {
            value *= 0.5F;
        }
        value = value / 100.0F + 0.5F;
        this.shadows = value;
        Arrays.fill(this.shadowTint, value);
        this.levelsFilter.setShadows(this.shadowTint);
    }

    public void setSharpen(float value) {
        // 100 -> 0.45 and -100 -> -0.4; 0 leaves sharpness at 0.
        value = value * (value < 0.0F ? 0.4F : 0.45F) / 100.0F;
        this.sharpen = value;
        this.sharpenFilter.setSharpness(value);
    }

    public void setTemperature(float value) {
        // Maps around a 5000 base: -100 -> 2000, 0 -> 5000, and 100 -> 18200.
        if (value < 0.0F) {
            value *= 3000.0F;
        } else {
            value *= 13200.0F;
        }
        value = value / 100.0F + 5000.0F;
        this.temperature = value;
        this.whiteBalanceFilter.setTemperature(value);
    }

    public void setTint(float value) {
        // A plain doubling, for example 50 -> 100.
        value *= 2.0F;
        this.tint = value;
        this.whiteBalanceFilter.setTint(value);
    }

    @Override
    public void onDestroy() {
        // The offscreen targets are freed before the sub-filters and the base class are destroyed.
        releaseResources();
        this.whiteBalanceFilter.onDestroy();
        this.brightnessFilter.onDestroy();
        this.contrastFilter.onDestroy();
        this.sharpenFilter.onDestroy();
        this.saturationFilter.onDestroy();
        this.hueFilter.onDestroy();
        this.levelsFilter.onDestroy();
        this.fadeFilter.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onDraw(int texture, FloatBuffer cubeBuffer, FloatBuffer textureCoordBuffer) {
        // Sub-filters are sized from this group's output size on every draw, so they never need
        // their own resize calls.
        onDrawPrepare();
        this.whiteBalanceFilter.onOutputSizeChanged(this.outputWidth, this.outputHeight);
        this.brightnessFilter.onOutputSizeChanged(this.outputWidth, this.outputHeight);
        this.contrastFilter.onOutputSizeChanged(this.outputWidth, this.outputHeight);
        this.sharpenFilter.onOutputSizeChanged(this.outputWidth, this.outputHeight);
        this.saturationFilter.onOutputSizeChanged(this.outputWidth, this.outputHeight);
        this.hueFilter.onOutputSizeChanged(this.outputWidth, this.outputHeight);
        this.levelsFilter.onOutputSizeChanged(this.outputWidth, this.outputHeight);
        this.fadeFilter.onOutputSizeChanged(this.outputWidth, this.outputHeight);
        int[] framebuffers = this.framebuffers;
        int[] textures = this.textures;
        // Returns before any GL state changes if init has not run or no offscreen targets exist
        // yet, for example before the first onOutputSizeChanged or after onDestroy.
        if (!isInitialized() || framebuffers == null || textures == null) {
            return;
        }
        // Chain the filters through the offscreen framebuffers; the last one draws to the original target
        GLES20.glGetIntegerv(36006, this.savedFramebuffer);
        GLES20.glBindFramebuffer(36160, framebuffers[0]);
        GLES20.glClearColor(0.0F, 0.0F, 0.0F, 0.0F);
        GLES20.glClear(16384);
        this.whiteBalanceFilter.onDraw(texture, cubeBuffer, textureCoordBuffer);
        GLES20.glBindFramebuffer(36160, framebuffers[1]);
        GLES20.glClearColor(0.0F, 0.0F, 0.0F, 0.0F);
        GLES20.glClear(16384);
        this.brightnessFilter.onDraw(textures[0], this.vertexBuffer, this.textureBuffer);
        GLES20.glBindFramebuffer(36160, framebuffers[2]);
        GLES20.glClearColor(0.0F, 0.0F, 0.0F, 0.0F);
        GLES20.glClear(16384);
        this.fadeFilter.onDraw(textures[1], this.vertexBuffer, this.textureBuffer);
        GLES20.glBindFramebuffer(36160, framebuffers[3]);
        GLES20.glClearColor(0.0F, 0.0F, 0.0F, 0.0F);
        GLES20.glClear(16384);
        this.sharpenFilter.onDraw(textures[2], this.vertexBuffer, this.textureBuffer);
        GLES20.glBindFramebuffer(36160, framebuffers[4]);
        GLES20.glClearColor(0.0F, 0.0F, 0.0F, 0.0F);
        GLES20.glClear(16384);
        this.contrastFilter.onDraw(textures[3], this.vertexBuffer, this.textureBuffer);
        GLES20.glBindFramebuffer(36160, framebuffers[5]);
        GLES20.glClearColor(0.0F, 0.0F, 0.0F, 0.0F);
        GLES20.glClear(16384);
        this.saturationFilter.onDraw(textures[4], this.vertexBuffer, this.textureBuffer);
        GLES20.glBindFramebuffer(36160, framebuffers[6]);
        GLES20.glClearColor(0.0F, 0.0F, 0.0F, 0.0F);
        GLES20.glClear(16384);
        this.levelsFilter.onDraw(textures[5], this.vertexBuffer, this.textureBuffer);
        // The final hue pass renders into the saved framebuffer rather than an offscreen texture,
        // which makes the group's result land where the caller expects.
        GLES20.glBindFramebuffer(36160, this.savedFramebuffer.get(0));
        GLES20.glClearColor(0.0F, 0.0F, 0.0F, 0.0F);
        GLES20.glClear(16384);
        this.hueFilter.onDraw(textures[6], this.vertexBuffer, this.textureBuffer);
    }

    @Override
    public void onInit() {
        super.onInit();
        // Each sub-filter is initialized after the group's own program, in the same GL context.
        this.whiteBalanceFilter.init();
        this.brightnessFilter.init();
        this.contrastFilter.init();
        this.sharpenFilter.init();
        this.saturationFilter.init();
        this.hueFilter.init();
        this.levelsFilter.init();
        this.fadeFilter.init();
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        // Existing targets are deleted before new ones are made; releaseResources also recycles
        // any held bitmap.
        if (this.framebuffers != null)
            releaseResources();
        this.framebuffers = new int[7];
        this.textures = new int[7];
        IntBuffer intBuffer = IntBuffer.allocate(1);
        // Remembers the current framebuffer binding so it can be restored after each attachment
        // step.
        GLES20.glGetIntegerv(36006, intBuffer);
        for (int index = 0; index < 7; index++) {
            GLES20.glGenFramebuffers(1, this.framebuffers, index);
            GLES20.glGenTextures(1, this.textures, index);
            GLES20.glBindTexture(3553, this.textures[index]);
            // Allocates an empty width x height RGBA, unsigned-byte texture, with linear min and
            // mag filtering and clamp-to-edge wrapping on both axes.
            GLES20.glTexImage2D(3553, 0, 6408, width, height, 0, 6408, 5121, null);
            GLES20.glTexParameterf(3553, 10240, 9729.0F);
            GLES20.glTexParameterf(3553, 10241, 9729.0F);
            GLES20.glTexParameterf(3553, 10242, 33071.0F);
            GLES20.glTexParameterf(3553, 10243, 33071.0F);
            GLES20.glBindFramebuffer(36160, this.framebuffers[index]);
            // Attaches the texture as colour attachment 0 of its framebuffer, then unbinds the
            // texture and restores the saved framebuffer so the caller's binding is unchanged.
            GLES20.glFramebufferTexture2D(36160, 36064, 3553, this.textures[index], 0);
            GLES20.glBindTexture(3553, 0);
            GLES20.glBindFramebuffer(36160, intBuffer.get(0));
        }
    }
}
