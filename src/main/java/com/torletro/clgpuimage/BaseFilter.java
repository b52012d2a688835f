package com.torletro.clgpuimage;

import java.nio.FloatBuffer;

/**
 * A GlFilter that draws extra textures beside the input: subclasses bind them in bindAuxTextures,
 * which runs just before the quad is drawn. The gl* fields are the attribute and uniform
 * locations of the compiled program.
 */
public class BaseFilter extends GlFilter {
    protected int glAttribPosition;
    protected int glAttribTextureCoordinate;
    protected int glUniformTexture;

    public BaseFilter() {
        super();
    }

    public BaseFilter(String vertexShader, String fragmentShader) {
        super(vertexShader, fragmentShader);
    }

    @Override
    public void onInit() {
        super.onInit();
        glAttribPosition = positionLocation;
        glAttribTextureCoordinate = texCoordLocation;
        glUniformTexture = inputTextureLocation;
    }

    public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        draw(textureId, cubeBuffer, textureBuffer);
    }

    protected void runPendingOnDrawTasks() {
        onPreDraw();
    }

    @Override
    public void onDrawArraysPre() {
        bindAuxTextures();
    }

    protected void bindAuxTextures() {
    }

    /** Whether the filter has images of its own to draw over the input. */
    public boolean hasImages() {
        return false;
    }
}
