/*
 * Draws the input on a single plane cropped by the effect's crop parameters. It also registers an
 * extra texture parameter for the shader.
 */
package com.renvivel.ycvbeauty.cesar.glfxwrapper;

import cesar.params.Param;
import cesar.params.TextureParam;

import com.torletro.cesar.glrenderer.GLRenderHandler;
import com.torletro.cesar.glrenderer.Plane;

import java.io.File;
import java.util.Map;

public class Binary_1 extends GLRenderHandler
{
    public Binary_1(Map<String, Object> effectParams)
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

        // The texture is loaded from texture.png in the effect's file path. It is applied as a
        // uniform named Texture, and the parameter is named ftexture.
        TextureParam p = new TextureParam(mGLFX.getResources(), mGLFX.getName());
        p.setMode(Param.AdjustMode.UNIFORM);
        p.setPath(mGLFX.getFilePath()+File.separator+"texture.png");
        p.setName("ftexture");
        p.setUniformName("Texture");
        mGLFX.addParameter(p);
    }
}
