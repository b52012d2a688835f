/*
 * Draws a shader effect on one cropped plane with a single vertex/fragment program. It also
 * registers an extra float parameter named fProgress, with uniform name Progress and a linear
 * formula, alongside the crop parameters in mGLFX.
 */
package com.renvivel.ycvbeauty.cesar.glfxwrapper;

import cesar.params.FloatParam;
import cesar.params.Param;

import com.torletro.cesar.glrenderer.Plane;
import com.torletro.cesar.glrenderer.ShaderRenderer;

import java.util.Map;

public class KenBurns extends ShaderRenderer {

    public KenBurns(final Map<String, Object> args) {
        super(args);

        mGLShapeList.add(new Plane.ShapeBuilder()
                .setCrop(
                        mGLFX.getParameter("cropLeft"),
                        mGLFX.getParameter("cropTop"),
                        mGLFX.getParameter("cropWidth"),
                        mGLFX.getParameter("cropHeight"))
                .build());

        Param p = new FloatParam(1, 0, 0);
        p.setMode(Param.AdjustMode.UNIFORM);
        p.setName("fProgress");
        p.setUniformName("Progress");
        p.setFormula(Param.Interpolation.LINEAR.toString());
        mGLFX.addParameter(p);
    }

    @Override
    public void buildPrograms() {
        buildPrograms(new ProgramSources("vertex", "fragment"));
    }

    @Override
    public void rendering(final Map args) {
        // Uses the one program built by buildPrograms.
        rendering(args, 0, 0);
    }
}
