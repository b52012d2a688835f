/*
 * Builds a renderer holding one quad cropped by the effect's four crop parameters; it adds no
 * drawing logic, so the GLRenderHandler base draws it.
 */
package com.renvivel.ycvbeauty.cesar.glfxwrapper;

import com.torletro.cesar.glrenderer.GLRenderHandler;
import com.torletro.cesar.glrenderer.Plane;
import com.torletro.cesar.glrenderer.QuadRenderer;

import java.util.Map;

public class Wipe extends GLRenderHandler
{
    /**
     * Constructor
     */
    public Wipe(Map<String, Object> rendererParams)
    {
        super(rendererParams);
        // The crop values go to the builder exactly as the effect returns them.
        QuadRenderer planeShape = new Plane.ShapeBuilder()
                .setCrop(
                        mGLFX.getParameter("cropLeft"),
                        mGLFX.getParameter("cropTop"),
                        mGLFX.getParameter("cropWidth"),
                        mGLFX.getParameter("cropHeight")
                )
                .build();
        mGLShapeList.add(planeShape);
    }

}
