/*
 * Draws a shader effect on one cropped, rotated plane, optionally fed by a pre-processing pass.
 * prepare turns the media or view size into two aspect factors, and passParametersToProgram
 * uploads them as the u_resizeX and u_resizeY uniforms. buildPrograms and rendering both branch on
 * whether mPreProcessingShape differs from QuadRenderer.DEFAULT, so the offscreen define and the
 * render path stay in step.
 */
package com.renvivel.ycvbeauty.cesar.glfxwrapper;

import android.opengl.GLES20;

import com.torletro.cesar.glrenderer.Plane;
import com.torletro.cesar.glrenderer.QuadRenderer;
import com.torletro.cesar.glrenderer.ShaderRenderer;

import java.util.Map;

public class Kaleidoscope extends ShaderRenderer {

    float mResizeY = 1;
    float mResizeX = 1;
    static final String resizeX_GLName = "u_resizeX";
    static final String resizeY_GLName = "u_resizeY";

    public Kaleidoscope(final Map<String, Object> args) {
        super(args);

        mGLShapeList.add(new Plane.ShapeBuilder()
                .setCrop(
                        mGLFX.getParameter("cropLeft"),
                        mGLFX.getParameter("cropTop"),
                        mGLFX.getParameter("cropWidth"),
                        mGLFX.getParameter("cropHeight"))
                .setRotation(
                        mGLFX.getParameter("rotateAngleX"),
                        mGLFX.getParameter("rotateAngleY"),
                        mGLFX.getParameter("rotateAngleZ"))
                .build());
    }

    @Override
    public void buildPrograms() {
        // The offscreen texture define is only needed when a pre-processing shape is set
        buildPrograms(new ProgramSources("vertex",
                "",
                "fragment",
                mPreProcessingShape != QuadRenderer.DEFAULT ? "#define HAS_OFFSCREEN_TEXTURE \n" : "")
        ,new ProgramSources("vertex",
                        "fragment_pre_process"));
    }

    @Override
    public void passParametersToProgram(final int program_idx) {
        super.passParametersToProgram(program_idx);

        int program = mProgramObjectList[program_idx];

        int Xhandle = GLES20.glGetUniformLocation(program, resizeX_GLName);
        // Locations are looked up again on every call. If a program has no such uniform, the
        // location is -1 and GL ignores the upload.
        GLES20.glUniform1f(Xhandle, mResizeX);

        int Yhandle = GLES20.glGetUniformLocation(program, resizeY_GLName);
        GLES20.glUniform1f(Yhandle, mResizeY);
    }

    @Override
    public void prepare(final Map<String, Object> args) {
        super.prepare(args);

        int fboWidth = 0;
        int fboHeight = 0;

        // The media size is used only when both media keys are present. Otherwise both viewWidth
        // and viewHeight are required.
        if (args.containsKey("mediaWidth") && args.containsKey("mediaHeight")) {
            fboWidth = (Integer) args.get("mediaWidth");
            fboHeight = (Integer) args.get("mediaHeight");
        } else {
            fboWidth = (Integer) args.get("viewWidth");
            fboHeight = (Integer) args.get("viewHeight");
        }

        float ratio = (float) fboWidth / fboHeight;
        // The axis of the shorter side gets a factor above 1 and the other stays 1. For example,
        // 1920x1080 gives ratio 1.778, so X is 1 and Y is 1.778, while 1080x1920 gives 0.5625, so
        // X is 1.778 and Y is 1. A height of 0 makes the ratio Infinity.
        if (ratio > 1) {
            mResizeX = 1;
            mResizeY = ratio;
        } else {
            mResizeX = 1 / ratio;
            mResizeY = 1;
        }
    }

    @Override
    public void rendering(final Map args) {

        // If pre processing part is needed, send pre processed result as output of this render
        if (mPreProcessingShape != QuadRenderer.DEFAULT) {
            // The pre-processing shape is drawn into an offscreen framebuffer with quad ID 1, and
            // that result is handed to renderToOutput instead of drawing the input directly.
            int quadID = 1;
            renderToOutput(args, 0, 0,
                    renderTextureToOffScreenFBO(args, mPreProcessingShape, quadID));
        } else {
            rendering(args, 0, 0);
        }
    }
}
