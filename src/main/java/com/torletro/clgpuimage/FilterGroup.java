/*
 * Holds a fixed, ordered list of GlFilters and forwards init, destroy and output-size changes to
 * each filter in turn. The blur constructor sets up the two filters as a horizontal pass and then
 * a vertical pass of a nine-tap blur. onInitFinished and onDestroyFinished are hooks that run
 * after every filter has been handled.
 */
package com.torletro.clgpuimage;

import java.util.List;

import android.opengl.GLES20;

import java.util.Arrays;

public class FilterGroup {
    public int height;
    /**
     * Built with Arrays.asList, so its size is fixed: entries can be replaced but not added or
     * removed.
     */
    public final List<GlFilter> filters;
    public int width;

    /**
     * blurSize stays 0 here, so onOutputSizeChanged sends zero offsets. Programs that lack
     * texelOffset get location -1, which GL ignores.
     */
    public FilterGroup(String filter1VertexShader, String filter1FragmentShader, String filter2VertexShader, String filter2FragmentShader) {
        this.filters = Arrays.asList(new GlFilter(filter1VertexShader, filter1FragmentShader), new GlFilter(filter2VertexShader, filter2FragmentShader));
    }

    private static final String BLUR_VERTEX_SHADER = "attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\nuniform vec2 texelOffset;\nvarying vec2 blurCoordinates[9];\n\nvoid main()\n{\n    gl_Position = position;\n    for (int i = 0; i < 9; i++) {\n        blurCoordinates[i] = inputTextureCoordinate.xy + texelOffset * float(i - 4);\n    }\n}";
    /**
     * The weights sum to 0.18+2*(0.15+0.12+0.09+0.05)=1.0, so overall brightness is kept.
     */
    private static final String BLUR_FRAGMENT_SHADER = "precision mediump float;\nuniform sampler2D inputImageTexture;\nvarying vec2 blurCoordinates[9];\n\nvoid main()\n{\n    vec4 sum = texture2D(inputImageTexture, blurCoordinates[4]) * 0.18;\n    sum += (texture2D(inputImageTexture, blurCoordinates[3]) + texture2D(inputImageTexture, blurCoordinates[5])) * 0.15;\n    sum += (texture2D(inputImageTexture, blurCoordinates[2]) + texture2D(inputImageTexture, blurCoordinates[6])) * 0.12;\n    sum += (texture2D(inputImageTexture, blurCoordinates[1]) + texture2D(inputImageTexture, blurCoordinates[7])) * 0.09;\n    sum += (texture2D(inputImageTexture, blurCoordinates[0]) + texture2D(inputImageTexture, blurCoordinates[8])) * 0.05;\n    gl_FragColor = sum;\n}";
    private float blurSize;

    /**
     * Two-pass Gaussian blur, across then down, with its nine taps blurSize texels apart; the
     * background filter softens its segment mask with it before blending.
     */
    public FilterGroup(float blurSize) {
        this.blurSize = blurSize;
        this.filters = Arrays.<GlFilter>asList(new BackgroundLayerFilter(BLUR_VERTEX_SHADER, BLUR_FRAGMENT_SHADER), new BackgroundLayerFilter(BLUR_VERTEX_SHADER, BLUR_FRAGMENT_SHADER));
    }

    /** Stores the size, resizes each filter and sets each blur pass's step to one output texel. */
    public void onOutputSizeChanged(int width, int height) {
        setSize(width, height);
        for (int i = 0; i < this.filters.size(); i++) {
            final GlFilter filter = this.filters.get(i);
            filter.onOutputSizeChanged(width, height);
            // Filter 0 steps along x and filter 1 along y. For example, blurSize 2 and width 1080
            // give dx of about 0.00185, so taps are 2 texels apart and the outermost tap is 8
            // texels away.
            final float dx = i == 0 ? this.blurSize / width : 0.0F;
            final float dy = i == 0 ? 0.0F : this.blurSize / height;
            // Deferred with runOnDraw so the uniform is set on the draw path while the filter's
            // program is in use.
            filter.runOnDraw(new Runnable() {
                @Override
                public void run() {
                    GLES20.glUniform2f(GLES20.glGetUniformLocation(filter.getProgram(), "texelOffset"), dx, dy);
                }
            });
        }
    }

    public void init() {
        for (GlFilter filter : this.filters) {
            filter.init();
        }
        // Runs only after every filter's init has returned.
        onInitFinished();
    }

    public void onInitFinished() {

    }

    public List<GlFilter> getFilters() {
        return this.filters;
    }

    public int getHeight() {
        return this.height;
    }

    public int getWidth() {
        return this.width;
    }

    public void destroy() {
        for (GlFilter filter : this.filters) {
            filter.destroy();
        }
        onDestroyFinished();
    }

    public void onDestroyFinished() {

    }

    public void setSize(int width, int height) {
        // Only stores the size; onOutputSizeChanged is what also resizes the filters.
        this.width = width;
        this.height = height;
    }
}
