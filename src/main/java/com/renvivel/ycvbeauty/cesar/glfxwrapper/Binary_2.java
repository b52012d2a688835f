/*
 * Draws the input on a single plane cropped by the effect's four crop parameters. It also adds a
 * texture parameter to the effect so the shader gets a second image.
 */
package com.renvivel.ycvbeauty.cesar.glfxwrapper;

import cesar.params.Param;
import cesar.params.TextureParam;

import com.torletro.cesar.glrenderer.GLRenderHandler;
import com.torletro.cesar.glrenderer.Plane;

import java.io.File;
import java.util.Map;

public class Binary_2 extends GLRenderHandler
{
    public Binary_2(Map<String, Object> effectParams)
    {
        super(effectParams);

        // Set up the shapes to render
        mGLShapeList.add(
                new Plane.ShapeBuilder()
                .setCrop(
                        (Param)mGLFX.getParameter("cropLeft"),
                        (Param)mGLFX.getParameter("cropTop"),
                        (Param)mGLFX.getParameter("cropWidth"),
                        (Param)mGLFX.getParameter("cropHeight")
                )
                .build());
        // The image comes from texture.png next to the effect's files. It is exposed to the shader
        // through the Texture uniform, with ftexture as the parameter name.
        TextureParam p = new TextureParam(mGLFX.getResources(), mGLFX.getName());
        p.setMode(Param.AdjustMode.UNIFORM);
        p.setPath(mGLFX.getFilePath()+File.separator+"texture.png");
        p.setName("ftexture");
        p.setUniformName("Texture");
        mGLFX.addParameter(p);
    }
}
