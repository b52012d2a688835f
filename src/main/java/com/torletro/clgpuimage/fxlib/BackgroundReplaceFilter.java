/*
 * Runs a background-replacement shader over the input: a pass-through vertex shader and a fragment
 * shader read from the GLSL/BackgroundReplace.glsl asset. onInit looks up the uniform locations,
 * which are only valid after the base class has built the program. Before each draw,
 * onDrawArraysPre pushes the current state. This includes the enabled flag, the mask texture on
 * unit 3 and the background texture on unit 4, plus opacity, tint and fixed mode, cutoff,
 * smoothing and invert values. Texture ids of -1 mean "not set", so the matching texture is left
 * unbound.
 */
package com.torletro.clgpuimage.fxlib;

import android.content.Context;
import android.opengl.GLES20;

import com.torletro.clgpuimage.GlFilter;
import com.torletro.clgpuimage.TextureLoader;

public class BackgroundReplaceFilter extends GlFilter {
    public int maskTextureLocation;
    public int opacityLocation;
    public int modeLocation;
    public int tintColorLocation;
    public int cutoffLocation;
    public int smoothLocation;
    public int invertLocation;
    public int enabledLocation;
    public int backgroundTextureLocation;
    public int hasBackgroundLocation;

    /**
     * -1 is the "no texture" sentinel tested in onDrawArraysPre; a valid GL texture name is never
     * negative.
     */
    public int backgroundTexture = -1;
    public int maskTexture = -1;
    public float opacity = 0.5f;
    /**
     * RGB components in 0..1, sent as a vec3; the default is pure green.
     */
    public final float[] tintColor = new float[]{0.0f, 1.0f, 0.0f};
    public boolean enabled = false;

    public BackgroundReplaceFilter(Context context) {
        super("attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\n \nvarying vec2 textureCoordinate;\n \nvoid main()\n{\n    gl_Position = position;\n    textureCoordinate = inputTextureCoordinate.xy;\n}",
                TextureLoader.loadShaderFromAssets(context, "GLSL/BackgroundReplace.glsl"));
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void onDrawArraysPre() {
        // Set uniform values before drawing
        GLES20.glUniform1i(enabledLocation, enabled ? 1 : 0);
        // The mask is bound only when the filter is enabled and a mask id has been set; otherwise
        // unit 3 keeps whatever was bound before.
        if (enabled) {
            if (maskTexture != -1) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, maskTexture);
                GLES20.glUniform1i(maskTextureLocation, 3);
            }
        }

        // Set hasBackground uniform
        int hasBackground = (backgroundTexture != -1) ? 1 : 0;
        // hasBackground lets the shader choose whether to sample the background texture, since
        // that sampler is not bound while backgroundTexture is -1.
        GLES20.glUniform1i(hasBackgroundLocation, hasBackground);

        // Bind background texture to a texture unit
        if (hasBackground != 0) {
            // Units 3 and 4 are used for the mask and background so the base filter's own input
            // texture unit is not overwritten.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE4);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, backgroundTexture);
            GLES20.glUniform1i(backgroundTextureLocation, 4);
        }

        GLES20.glUniform1f(opacityLocation, opacity);
        GLES20.glUniform3f(tintColorLocation, tintColor[0], tintColor[1], tintColor[2]);
        // Mode, cutoff, smoothing and invert are fixed here on every draw; no field or setter
        // changes them.
        GLES20.glUniform1i(modeLocation, 2);
        GLES20.glUniform1f(cutoffLocation, 0.0f);
        GLES20.glUniform1f(smoothLocation, 0.0f);
        GLES20.glUniform1i(invertLocation, 0);
    }

    @Override
    public void onInit() {
        // Runs first so that getProgram() in the lookups below refers to the program the base
        // class set up.
        super.onInit();
        // Get uniform locations
        maskTextureLocation = GLES20.glGetUniformLocation(getProgram(), "inputImageTextureMask");
        opacityLocation = GLES20.glGetUniformLocation(getProgram(), "opacity");
        modeLocation = GLES20.glGetUniformLocation(getProgram(), "mode");
        tintColorLocation = GLES20.glGetUniformLocation(getProgram(), "tintColor");
        cutoffLocation = GLES20.glGetUniformLocation(getProgram(), "cutoff");
        smoothLocation = GLES20.glGetUniformLocation(getProgram(), "smooth");
        invertLocation = GLES20.glGetUniformLocation(getProgram(), "invert");
        enabledLocation = GLES20.glGetUniformLocation(getProgram(), "enabled");
        backgroundTextureLocation = GLES20.glGetUniformLocation(getProgram(), "inputImageTextureBackground");
        hasBackgroundLocation = GLES20.glGetUniformLocation(getProgram(), "hasBackground");
    }

    public void setMaskTexture(int maskTexture) {
        this.maskTexture = maskTexture;
    }

    public void setBackgroundTexture(int backgroundTexture) {
        this.backgroundTexture = backgroundTexture;
    }
}
