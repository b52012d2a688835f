/*
 * Registers one plane cropped by the effect's cropLeft, cropTop, cropWidth and cropHeight
 * parameters; setup, preparation and drawing are inherited unchanged from GLRenderHandler.
 */
package com.renvivel.ycvbeauty.cesar.glfxwrapper;

import com.torletro.cesar.glrenderer.GLRenderHandler;
import com.torletro.cesar.glrenderer.Plane;
import com.torletro.cesar.glrenderer.QuadRenderer;

import java.util.Map;

public class Splices extends GLRenderHandler {
    // Constructor
    public Splices(Map<String, Object> initParams){
        super(initParams);

        QuadRenderer gobj = new Plane.ShapeBuilder()
                .crop(mGLFX.getParameter("cropLeft"), mGLFX.getParameter("cropTop"), mGLFX.getParameter("cropWidth"), mGLFX.getParameter("cropHeight"))
                .build();
        mGLShapeList.add(gobj);
    }
}
