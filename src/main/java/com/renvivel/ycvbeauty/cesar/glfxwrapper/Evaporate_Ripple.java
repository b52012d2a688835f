/*
 * Adds a single plane cropped by the effect's crop parameters and a texture parameter that
 * supplies an image from the effect's folder to the shader.
 */
package com.renvivel.ycvbeauty.cesar.glfxwrapper;

import cesar.params.Param;
import cesar.params.TextureParam;

import com.torletro.cesar.glrenderer.GLRenderHandler;
import com.torletro.cesar.glrenderer.Plane;

import java.io.File;
import java.util.Map;

public class Evaporate_Ripple extends GLRenderHandler {

    public Evaporate_Ripple(Map<String, Object> attribute) {
        super(attribute);

        mGLShapeList.add(new Plane.ShapeBuilder()
                .setCrop(mGLFX.getParameter("cropLeft"), mGLFX.getParameter("cropTop"),
                        mGLFX.getParameter("cropWidth"), mGLFX.getParameter("cropHeight"))
                .build());
        
        TextureParam texParam = new TextureParam(mGLFX.getResources(), mGLFX.getName());
        texParam.setMode(Param.AdjustMode.UNIFORM);
        // The image path is the effect's file path joined with texture.png; ftexture is the
        // parameter name and Texture the uniform it binds to.
        texParam.setPath(mGLFX.getFilePath() + File.separator + "texture.png");
        texParam.setName("ftexture");
        texParam.setUniformName("Texture");
        mGLFX.addParameter(texParam);
    }

}
