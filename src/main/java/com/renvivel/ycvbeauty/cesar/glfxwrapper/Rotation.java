/*
 * Renders one plane whose crop and x, y and z rotation angles come from the effect's parameters.
 * The program is built from the sources named vertex and fragment, rendering passes to the base
 * class with two zero arguments, and updateCrop copies the current crop values onto the plane's
 * texture rectangle.
 */
package com.renvivel.ycvbeauty.cesar.glfxwrapper;

import cesar.params.FloatParam;

import com.torletro.cesar.glrenderer.Plane;
import com.torletro.cesar.glrenderer.ShaderRenderer;

import java.util.Map;

public class Rotation extends ShaderRenderer {
    private static final String TAG = "Rotation";
    private static final boolean DEBUG_MSG = false;

    public Rotation(Map<String, Object> params) {
        super(params);
        mGLShapeList.add(new Plane.ShapeBuilder()
                .setCrop(mGLFX.getParameter("cropLeft"),
                        mGLFX.getParameter("cropTop"),
                        mGLFX.getParameter("cropWidth"),
                        mGLFX.getParameter("cropHeight"))
                .setRotation(mGLFX.getParameter("rotateAngleX"),
                        mGLFX.getParameter("rotateAngleY"),
                        mGLFX.getParameter("rotateAngleZ"))
                .build());
        debugMsg("Rotation, initial crop: (%f, %f), %fx%f",
                ((FloatParam) mGLFX.getParameter("cropLeft")).getValue(),
                ((FloatParam) mGLFX.getParameter("cropTop")).getValue(),
                ((FloatParam) mGLFX.getParameter("cropWidth")).getValue(),
                ((FloatParam) mGLFX.getParameter("cropHeight")).getValue()
        );
    }

    /**
     * The body is empty, so messages are dropped. Callers still evaluate the arguments, so the
     * constructor needs all four crop parameters to exist as FloatParam values.
     */
    private void debugMsg(String msg, Object... args) {
    }

    @Override
    public void buildPrograms() {
        buildPrograms(new ProgramSources("vertex", "fragment"));
    }

    @Override
    public void rendering(Map param) {
        rendering(param, 0, 0);
    }

    @Override
    public void updateCrop() {
        // The crop is read fresh on each call and applied to plane 0, the Plane built in the
        // constructor.
        float left = ((FloatParam) mGLFX.getParameter("cropLeft")).getValue();
        float top = ((FloatParam) mGLFX.getParameter("cropTop")).getValue();
        float width = ((FloatParam) mGLFX.getParameter("cropWidth")).getValue();
        float height = ((FloatParam) mGLFX.getParameter("cropHeight")).getValue();
        debugMsg("updateCrop: (%f, %f), %fx%f", left, top, width, height);
        ((Plane) mGLShapeList.get(0)).setTextureRect(left, top, width, height);
    }
}
