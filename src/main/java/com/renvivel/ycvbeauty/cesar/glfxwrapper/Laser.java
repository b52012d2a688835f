/*
 * Draws a circular effect, defined by a center and a radius, on one cropped and rotated plane with
 * the inherited mProgramObject. init stores the view aspect ratio. On each call, drawRenderObj
 * binds the target framebuffer, the program, the parameter textures and the input textures. It
 * then uploads the projection and view matrices, the effect center, an aspect-corrected radius and
 * the ratio, and draws each shape.
 */
package com.renvivel.ycvbeauty.cesar.glfxwrapper;

import android.opengl.GLES20;

import cesar.params.FloatParam;
import cesar.params.PositionParam;
import cesar.params.TextureBase;

import com.torletro.cesar.glrenderer.GLRenderHandler;
import com.torletro.cesar.glrenderer.GLRenderObj;
import com.torletro.cesar.glrenderer.GLRendererThread;
import com.torletro.cesar.glrenderer.Plane;
import com.torletro.cesar.glrenderer.QuadRenderer;

import java.util.Map;

/**
 * This class draws a GLFX resource on a generated drawable Plane.
 */
public class Laser extends GLRenderHandler {

    /**
     * The view's width divided by its height, set only in init. It stays 0 until init runs, and
     * while it is 0 the radius ignores the x extent.
     */
    private float mRatio;

    public Laser(final Map<String, Object> args) {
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
    public void drawRenderObj(final Map<String, Object> args) {

        // The cast unboxes, so the renderToFBO key must be present. The flag is passed to each
        // shape's draw.
        boolean bRotate = (boolean) args.get("renderToFBO");

        String oesNameList[] = (String[]) args.get("oesNameList");
        int oesTexIDList[] = (int[]) args.get("oesTexIDList");
        String fboNameList[] = (String[]) args.get("fboNameList");
        int fboTexIDList[] = (int[]) args.get("fboTexIDList");

        float projectMatrix[] = (float[]) args.get("projectionMatrix");
        float viewMatrix[] = (float[]) args.get("viewMatrix");

        String renderMode = (String) args.get("renderMode");

        // Compute the effect center and radius
        PositionParam prm = (PositionParam) mGLFX.getParameter("IDS_Vi_Param_Position_Name");
        float pos[] = {prm.getX(), prm.getY()};
        float fRadius = ((FloatParam) mGLFX.getParameter("IDS_Tr_Param_Percentage_Name")).getValue();
        // Each coordinate takes its distance to the farther edge, so the radius scales with the
        // distance to the farthest corner.
        float fCenterX = pos[0] > 0.5f ? pos[0] : 1 - pos[0];
        float fCenterY = pos[1] > 0.5f ? pos[1] : 1 - pos[1];
        // Width is scaled by mRatio before the length is taken. For example, position (0.2, 0.5),
        // ratio 1.778 and percentage 1 give 0.8 and 0.5, so the radius is sqrt(1.422 * 1.422 + 0.5
        // * 0.5), about 1.51.
        fRadius *= (float) Math.sqrt((fCenterX * mRatio) * (fCenterX * mRatio) + fCenterY * fCenterY);

        // With a program ID of -1, nothing is drawn and no framebuffer is bound.
        if (mProgramObject != -1) {

            // Any other render mode leaves the currently bound framebuffer in place.
            if (renderMode.equals(GLRenderObj.RenderTarget.RENDER_TO_FBO.toString())) {
                bindFrameBuffer(mOutFBObj, mOutFBTexID);
                GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            } else if (renderMode.equals(GLRenderObj.RenderTarget.RENDER_TO_SCREEN.toString())) {
                bindPrimaryFramebuffer();
                GLRendererThread.checkGlError("glBindFramebuffer:0");
            }

            // Restore Texture ID of GLES20.
            GLRendererThread.setRenderState(0);

            GLES20.glUseProgram(mProgramObject);
            GLRendererThread.checkGlError("glUseProgram: obj.getProgramObject=%d", mProgramObject);

            for (TextureBase handler : mHandlerMap.keySet()) {
                handler.bind(mProgramObject);
                GLRendererThread.checkGlError("Handler doWork");
            }

            // Names are paired with IDs by index and the loop stops at the shorter array, so extra
            // entries in either array are ignored.
            for (int i = 0; i < oesNameList.length && i < oesTexIDList.length; i++) {
                attachOESTex(mProgramObject, oesNameList[i], oesTexIDList[i]);
            }

            for (int i = 0; i < fboNameList.length && i < fboTexIDList.length; i++) {
                attach2DTex(mProgramObject, fboNameList[i], fboTexIDList[i]);
            }

            int uPMatrixHandle = GLES20.glGetUniformLocation(mProgramObject, "u_PMatrix");
            GLRendererThread.checkGlError("glGetUniformLocation");
            GLES20.glUniformMatrix4fv(uPMatrixHandle, 1, false, projectMatrix, 0);
            GLRendererThread.checkGlError("glUniformMatrix4fv");

            int uVMatrixHandle = GLES20.glGetUniformLocation(mProgramObject, "u_VMatrix");
            GLRendererThread.checkGlError("glGetUniformLocation");
            GLES20.glUniformMatrix4fv(uVMatrixHandle, 1, false, viewMatrix, 0);
            GLRendererThread.checkGlError("glUniformMatrix4fv");

            int v2CenterHandle = GLES20.glGetUniformLocation(mProgramObject, "u_v2Center");
            // The raw position is sent, not the folded fCenterX and fCenterY, which only feed the
            // radius.
            GLES20.glUniform2fv(v2CenterHandle, 1, pos, 0);
            int fRadiusHandle = GLES20.glGetUniformLocation(mProgramObject, "u_Radius");
            GLES20.glUniform1f(fRadiusHandle, fRadius);
            int fRatioHandle = GLES20.glGetUniformLocation(mProgramObject, "u_AspectRatio");
            GLES20.glUniform1f(fRatioHandle, mRatio);

            for (QuadRenderer shape : mGLShapeList) {
                shape.draw(mProgramObject, bRotate);
                GLRendererThread.checkGlError("draw shape:");
            }
        }
    }

    @Override
    public void init(final Map<String, Object> args) {
        super.init(args);

        mRatio = (float) mViewWidth / (float) mViewHeight;
    }
}
