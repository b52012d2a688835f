/*
 * Wraps a render handler whose class comes from the effect's getForeignClass. The wrapper forwards
 * every lifecycle call, and every ShapeList call, to that handler. The same params map is passed
 * to the wrapped class's constructor. The reference count is inherited rather than forwarded, so
 * the wrapper and the wrapped handler keep separate counts.
 */
package com.torletro.cesar.glrenderer;

import cesar.params.Effect;

import java.lang.reflect.Constructor;
import java.util.Map;

public class GLRenderHandlerForeign extends GLRenderHandlerBase implements ShapeList {
    public final GLRenderHandlerBase foreignHandler;

    public GLRenderHandlerForeign(Map<String,Object> params) {
        final Effect mGLFX = (Effect)params.get("mGLFX");
        setName("GLRenderHandlerForeign");
        foreignHandler = createForeignHandler(mGLFX.getForeignClass(), params);
    }

    /**
     * The class needs a public constructor taking a Map. Without one, the NoSuchMethodException
     * becomes IllegalArgumentException. Any failure while constructing, including an exception
     * thrown by that constructor or an instance that is not a GLRenderHandlerBase, becomes
     * IllegalStateException.
     */
    public static GLRenderHandlerBase createForeignHandler(Class<?> foreignClass, final Map<String, Object> params){
        final Class<?> paramTypes[] = {Map.class};
        Constructor<?> constructor = null;
        try {
            constructor = foreignClass.getConstructor(paramTypes);
        } catch (NoSuchMethodException e) {
        	throw new IllegalArgumentException(e);
        }
        try {
            return (GLRenderHandlerBase) constructor.newInstance(params);
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
    }
    
    public final void setName(String name){
    }
    

	@Override
	public void addShape(QuadRenderer shape) {
		// Each shape call goes through asShapeModifier, so it throws ClassCastException when the
		// wrapped handler does not implement ShapeList.
		foreignHandler.asShapeModifier().addShape(shape);
		
	}
    
    @Override
    public void drawRenderObj(Map<String, Object> params){
        foreignHandler.drawRenderObj(params);
    }

	@Override
    public int getOutFBTexID() {
        return foreignHandler.getOutFBTexID();
    }

	@Override
    public void init( Map<String, Object> params){
        foreignHandler.init(params);
    }

	@Override
    public void prepare(Map<String, Object> params){
        foreignHandler.prepare(params);
    }

	@Override
    public void release(){
        foreignHandler.release();
    }

	@Override
    public void setIsOESInput(Boolean isOESInput){
        foreignHandler.setIsOESInput(isOESInput);
    }

	@Override
    public void updateCrop(){
        foreignHandler.updateCrop();
    }

    
    @Override
	public void predrawRenderObj(int width, int height) {
    	foreignHandler.predrawRenderObj(width, height);	
	}

	@Override
	public QuadRenderer shapeAt(int index) {
		return foreignHandler.asShapeModifier().shapeAt(index);
	}

	@Override
	public int shapeCount() {
		return foreignHandler.asShapeModifier().shapeCount();
	}

}
