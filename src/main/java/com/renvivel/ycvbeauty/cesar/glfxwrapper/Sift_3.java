/*
 * Sets up a single cropped plane and registers a texture parameter. The texture is loaded from
 * texture.png in the effect's own file directory and bound to the shader uniform Texture.
 */
package com.renvivel.ycvbeauty.cesar.glfxwrapper;

import cesar.params.Param;
import cesar.params.TextureParam;

import com.torletro.cesar.glrenderer.GLRenderHandler;
import com.torletro.cesar.glrenderer.Plane;

import java.io.File;
import java.util.Map;

public class Sift_3 extends GLRenderHandler {
    public Sift_3(Map<String, Object> e) {
        super(e);
        mGLShapeList.add((new Plane.ShapeBuilder())
                .setCrop(mGLFX.getParameter("cropLeft"), mGLFX.getParameter("cropTop")
                        , mGLFX.getParameter("cropWidth"), mGLFX.getParameter("cropHeight"))
                .build());

        TextureParam filter = new TextureParam(mGLFX.getResources(), mGLFX.getName());
        filter.setMode(Param.AdjustMode.UNIFORM);
        // The path is built from the effect's file path, so each effect package must include its
        // own texture.png.
        filter.setPath(mGLFX.getFilePath() + File.separator + "texture.png");
        filter.setName("ftexture");
        filter.setUniformName("Texture");
        mGLFX.addParameter(filter);
    }
}
