/*
 * Sets up a single cropped plane and registers a float parameter named fSliceRange, which feeds
 * the shader uniform SliceRange.
 */
package com.renvivel.ycvbeauty.cesar.glfxwrapper;

import cesar.params.FloatParam;
import cesar.params.Param;

import com.torletro.cesar.glrenderer.GLRenderHandler;
import com.torletro.cesar.glrenderer.Plane;

import java.util.Map;

// 百葉轉場
public class Shutter extends GLRenderHandler {
    public Shutter(Map<String, Object> e) {
        super(e);
        mGLShapeList.add((new Plane.ShapeBuilder())
                .setCrop(mGLFX.getParameter("cropLeft"), mGLFX.getParameter("cropTop")
                        , mGLFX.getParameter("cropWidth"), mGLFX.getParameter("cropHeight"))
                .build());

        // The value is applied to the shader as a uniform rather than adjusted another way.
        Param p = new FloatParam(1.0f, 0, 0.0625f);
        p.setMode(Param.AdjustMode.UNIFORM);
        p.setName("fSliceRange");
        p.setUniformName("SliceRange");
        mGLFX.addParameter(p);
    }
}
