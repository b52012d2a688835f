/*
 * Draws one plane cropped by the effect's crop parameters and registers a texture parameter, so
 * the shader can sample an image stored with the effect.
 */
package com.renvivel.ycvbeauty.cesar.glfxwrapper;

import cesar.params.Param;
import cesar.params.TextureParam;

import com.torletro.cesar.glrenderer.GLRenderHandler;
import com.torletro.cesar.glrenderer.Plane;

import java.io.File;
import java.util.Map;

public class Evaporate extends GLRenderHandler {

    public Evaporate(Map<String, Object> attribute) {
        super(attribute);

        mGLShapeList.add(new Plane.ShapeBuilder()
                .setCrop(mGLFX.getParameter("cropLeft"), mGLFX.getParameter("cropTop"),
                        mGLFX.getParameter("cropWidth"), mGLFX.getParameter("cropHeight"))
                .build());
        
        TextureParam texParam = new TextureParam(mGLFX.getResources(), mGLFX.getName());
        texParam.setMode(Param.AdjustMode.UNIFORM);
        // Loads texture.png from the effect's own folder; the parameter is named ftexture but
        // reaches the shader as the uniform Texture, in uniform adjust mode.
        texParam.setPath(mGLFX.getFilePath() + File.separator + "texture.png");
        texParam.setName("ftexture");
        texParam.setUniformName("Texture");
        mGLFX.addParameter(texParam);
    }

}
