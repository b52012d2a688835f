/*
 * Brightens or darkens an image by an exposure value in stops, from -4 to 4, using a 256-entry
 * lookup table applied to each colour channel in the fragment shader. setExposure clamps the value
 * and rebuilds the table into tableBuffer under lock. onDrawArraysPre, called from draw, uploads
 * that buffer as a one-row texture under the same lock and passes the brightening flag to the
 * shader. onInitialized reapplies the stored exposure, so the table is built before the first
 * frame. The table texture is created on first draw and deleted in release.
 */
package com.torletro.clgpuimage;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

public class ExposureFilter extends GlFilter {
    public int positiveExposureLocation;
    public int exposureTableLocation;
    /**
     * Written by updateTable and read in onDrawArraysPre, both while holding lock.
     */
    public boolean positiveExposure;
    /**
     * -1 means no GL texture yet; onDrawArraysPre creates one and release resets it to -1.
     */
    public int tableTexture;
    public Object lock;
    /**
     * One byte per 8-bit input level, holding the output level 0..255 as an unsigned bit pattern.
     */
    public ByteBuffer tableBuffer;
    /**
     * Clamped once setExposure runs; the constructor stores its argument unclamped until
     * onInitialized applies it.
     */
    public float exposure;

    public ExposureFilter() {
        this(0.0f);
    }

    public ExposureFilter(float exposure) {
        // The shader reads the table at (v*255+0.5)/256, the centre of texel v. When brightening,
        // each channel's gain is capped at 1.35 times the smallest channel's gain, and the capped
        // result is averaged with the plain table output.
        super("attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\n \nvarying vec2 textureCoordinate;\n \nvoid main()\n{\n    gl_Position = position;\n    textureCoordinate = inputTextureCoordinate.xy;\n}", " precision mediump float; varying vec2 textureCoordinate; uniform sampler2D inputImageTexture; uniform sampler2D exposure_table; uniform int positive_exposure; const float base_value = 0.01; const float ratio_range = 1.35; void main() {     vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);     vec3 src_color = textureColor.rgb;     vec3 dst_color = src_color;     vec2 table_coordinate = vec2((src_color.r * 255.0 + 0.5) / 256.0, 0.5);     dst_color.r = texture2D(exposure_table, table_coordinate).a;     table_coordinate.x = (src_color.g * 255.0 + 0.5) / 256.0;     dst_color.g = texture2D(exposure_table, table_coordinate).a;     table_coordinate.x = (src_color.b * 255.0 + 0.5) / 256.0;     dst_color.b = texture2D(exposure_table, table_coordinate).a;     if (positive_exposure == 1)     {         vec3 color_ratio = (dst_color + base_value) / (src_color + base_value);         float max_ratio = min(min(color_ratio.r, color_ratio.g), color_ratio.b) * ratio_range;         color_ratio = min(color_ratio, vec3(max_ratio));         vec3 dst_color2 = (src_color + base_value) * color_ratio - base_value;         dst_color = (dst_color + dst_color2) * 0.5;     }     gl_FragColor = vec4(dst_color, textureColor.a); } ");
        this.tableTexture = -1;
        this.lock = new Object();
        this.tableBuffer = ByteBuffer.allocate(256);
        this.exposure = exposure;
    }

    // Brightening curve: scales by 2^ev and blends towards a saturating exponential.
    private float exposureCurve(float x, float ev) {
        if (ev <= 0.0f) {
            return x;
        }
        // The weight rises from 0 to 1 as ev goes from 0 to 4. At weight 1 the result is
        // (1-e^(-4s))/(1-e^-4), which maps s=1 to 1; for example, ev=4 and x=1/16 give s=1 and a
        // result of 1.
        float scaled = ((float) Math.pow(2.0d, (double) ev)) * x;
        float weight = ev < 4.0f ? ev / 4.0f : 1.0f;
        float norm = 1.0f - ((float) Math.exp(-4.0d));
        double scaledValue = (double) scaled;
        return scaled + (((1.0f - ((float) Math.exp(scaledValue * -4.0d))) / norm) - scaled) * weight;
    }

    // Newton iteration for the input that exposureCurve maps to the target value.
    private float solveInverse(float guess, float target, float ev) {
        if (ev <= 0.0f) {
            return target;
        }
        float gain = (float) Math.pow(2.0d, (double) ev);
        // 0.25*ev matches the weight used in exposureCurve only because setExposure keeps ev at 4
        // or below.
        float weight = 0.25f * ev;
        float rate = (-4.0f) * gain;
        float linearSlope = gain * (1.0f - weight);
        float norm = 1.0f - ((float) Math.exp(-4.0d));
        float x = guess;
        for (int i = 0; i < 5; i++) {
            float error = exposureCurve(x, ev) - target;
            if (Math.abs(error) < 1.0E-4f) {
                break;
            }
            float exponent = rate * x;
            // This is the derivative of exposureCurve: gain*(1-w) from the linear part plus
            // 4*gain*e^(-4*gain*x)*w/norm from the exponential part.
            float slope = linearSlope - ((((float) Math.exp(exponent)) * rate * weight) / norm);
            if (Math.abs(slope) < 1.0E-5f) {
                break;
            }
            x -= error / slope;
        }
        return x;
    }

    // Darkening curve: scales by 2^ev and blends towards an exponential shape.
    private float negativeCurve(float x, float ev) {
        if (ev >= 0.0f) {
            return x;
        }
        float scaled = ((float) Math.pow(2.0d, (double) ev)) * x;
        // At weight 1 the result is scaled*(e^(2x)-1)/(e^2-1), which is 0 at x=0 and equals scaled
        // at x=1. For ev=-1 and x=0.5: scaled is 0.25, weight is 0.25 and the factor is about
        // 0.269, giving about 0.204.
        float weight = ev > -4.0f ? ev / -4.0f : 1.0f;
        float norm = ((float) Math.exp(2.0d)) - 1.0f;
        double doubled = 2.0f * x;
        return scaled + ((((((float) Math.exp(doubled)) - 1.0f) / norm) * scaled) - scaled) * weight;
    }

    @Override // com.torletro.clgpuimage.GlFilter
    public void onDrawArraysPre() {
        synchronized (this.lock) {
            int texture = this.tableTexture;
            // The buffer is uploaded on every draw, not only when the texture is created, because
            // setExposure may have rewritten it since the last frame.
            if (texture == -1) {
                int[] textures = new int[1];
                GLES20.glGenTextures(1, textures, 0);
                this.tableTexture = textures[0];
                GLES20.glBindTexture(3553, textures[0]);
                GLES20.glTexParameterf(3553, 10240, 9729.0f);
                GLES20.glTexParameterf(3553, 10241, 9729.0f);
                GLES20.glTexParameterf(3553, 10242, 33071.0f);
                GLES20.glTexParameterf(3553, 10243, 33071.0f);
                GLES20.glTexImage2D(3553, 0, 6406, 256, 1, 0, 6406, 5121, this.tableBuffer);
            } else {
                GLES20.glBindTexture(3553, texture);
                GLES20.glTexImage2D(3553, 0, 6406, 256, 1, 0, 6406, 5121, this.tableBuffer);
            }
            if (this.tableTexture != -1) {
                GLES20.glActiveTexture(33988);
                GLES20.glBindTexture(3553, this.tableTexture);
                // The sampler index 4 must match the unit activated just above.
                GLES20.glUniform1i(this.exposureTableLocation, 4);
            }
            if (this.positiveExposure) {
                GLES20.glUniform1i(this.positiveExposureLocation, 1);
            } else {
                GLES20.glUniform1i(this.positiveExposureLocation, 0);
            }
        }
    }

    @Override // com.torletro.clgpuimage.GlFilter
    public void draw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        GLES20.glUseProgram(this.program);
        // onDrawArraysPre must run before the draw call so the table and the flag are in place for
        // this frame.
        onPreDraw();
        if (!isInitialized()) {
            return;
        }
        onDrawArraysPre();
        cubeBuffer.position(0);
        GLES20.glVertexAttribPointer(this.positionLocation, 2, 5126, false, 0, (Buffer) cubeBuffer);
        GLES20.glEnableVertexAttribArray(this.positionLocation);
        textureBuffer.position(0);
        GLES20.glVertexAttribPointer(this.texCoordLocation, 2, 5126, false, 0, (Buffer) textureBuffer);
        GLES20.glEnableVertexAttribArray(this.texCoordLocation);
        // -1 skips binding an input texture, so whatever is already bound on unit 0 is sampled.
        if (textureId != -1) {
            GLES20.glActiveTexture(33984);
            GLES20.glBindTexture(3553, textureId);
            GLES20.glUniform1i(this.inputTextureLocation, 0);
        }
        GLES20.glDrawArrays(5, 0, 4);
        GLES20.glDisableVertexAttribArray(this.positionLocation);
        GLES20.glDisableVertexAttribArray(this.texCoordLocation);
        GLES20.glBindTexture(3553, 0);
    }

    @Override // com.torletro.clgpuimage.GlFilter
    public void onInit() {
        super.onInit();
        // Looked up after super.onInit, which provides the program these names are resolved
        // against.
        this.positiveExposureLocation = GLES20.glGetUniformLocation(getProgram(), "positive_exposure");
        this.exposureTableLocation = GLES20.glGetUniformLocation(getProgram(), "exposure_table");
    }

    @Override // com.torletro.clgpuimage.GlFilter
    public void onInitialized() {
        super.onInitialized();
        // Builds the table from the constructor's exposure, clamping it on the way.
        setExposure(this.exposure);
    }

    @Override // com.torletro.clgpuimage.GlFilter
    public void release() {
        int texture = this.tableTexture;
        if (texture != -1) {
            GLES20.glDeleteTextures(1, new int[]{texture}, 0);
            // Resetting to -1 makes the next draw create a fresh texture.
            this.tableTexture = -1;
        }
        super.release();
    }

    public void setExposure(float exposure) {
        // For example, 5 becomes 4 and -6 becomes -4.
        float max = Math.max(-4.0f, Math.min(exposure, 4.0f));
        this.exposure = max;
        updateTable(max);
    }

    private void updateTable(float ev) {
        float knee;
        float exponent;
        float scale;
        boolean positive = false;
        float gain = (float) Math.pow(2.0d, ev);
        if (ev > 0.0f) {
            positive = true;
        }
        if (positive) {
            // The knee is the input that the curve raises to 0.65; 0.65/gain is the point where
            // the linear part alone reaches 0.65, used as the starting guess.
            float kneeX = solveInverse(0.65f / gain, 0.65f, ev);
            float kneeY = exposureCurve(kneeX, ev);
            float weight = 0.25f * ev;
            float rate = (-4.0f) * gain;
            float slope = (gain * (1.0f - weight)) - ((rate * ((float) Math.exp(rate * kneeX)) * weight) / (1.0f - ((float) Math.exp(-4.0d))));
            float restX = 1.0f - kneeX;
            float restY = 1.0f - kneeY;
            // The tail 1-scale*(1-v)^exponent passes through the knee and through (1,1). Its slope
            // at the knee is restY*exponent/restX, so this exponent makes that slope equal the
            // curve's slope there.
            exponent = (restX / restY) * slope;
            scale = restY / ((float) Math.pow(restX, exponent));
            knee = kneeX;
        } else {
            // Unused when ev is 0 or below, because those entries come from negativeCurve, which
            // returns v unchanged at ev=0.
            exponent = 1.0f;
            knee = 1.0f;
            scale = 1.0f;
        }
        float[] table = new float[256];
        for (int i = 0; i < 256; i++) {
            // Entry i stands for input level i/255, so the inputs span 0 to 1.
            float value = 0.003921569f * i;
            table[i] = (positive ? value > knee ? (1.0f - (scale * ((float) Math.pow(1.0d - value, exponent)))) * 255.0f : exposureCurve(value, ev) * 255.0f : negativeCurve(value, ev) * 255.0f) / 1.0f;
        }
        if (positive) {
            // Below the highest step steeper than 3, the table becomes a straight ramp of slope 3.
            int steep = 255;
            while (true) {
                if (steep >= 1) {
                    float current = table[steep];
                    if (current - table[steep - 1] > 3.0f) {
                        break;
                    }
                    steep--;
                } else {
                    steep = 0;
                    break;
                }
            }
            if (steep > 0) {
                float anchor = table[steep];
                for (int j = steep - 1; j >= 0; j--) {
                    // For example, steep=10 with anchor 60 gives table[0]=30. Values that go below
                    // 0 are clamped when written.
                    table[j] = (j - steep) * 3.0f + anchor;
                }
            }
        }
        // The lock keeps draw from uploading a half-written buffer or a flag that doesn't match
        // it.
        synchronized (this.lock) {
            this.tableBuffer.clear();
            this.tableBuffer.position(0);
            this.positiveExposure = positive;
            for (int i = 0; i < 256; i++) {
                this.tableBuffer.put((byte) Math.min(Math.max(Math.round(table[i]), 0), 255));
            }
            // Rewinding lets glTexImage2D read all 256 bytes from the start.
            this.tableBuffer.position(0);
        }
    }
}
