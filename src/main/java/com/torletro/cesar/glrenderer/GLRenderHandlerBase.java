/*
 * Declares the lifecycle every render handler implements: init, predrawRenderObj, prepare,
 * drawRenderObj and release. It also supplies the output texture id and an atomic reference count
 * shared across threads. updateCrop does nothing unless overridden.
 */
package com.torletro.cesar.glrenderer;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class GLRenderHandlerBase {
	private AtomicInteger mRefCount = new AtomicInteger(0);
	
	public int decRefCount() {
		return mRefCount.decrementAndGet();
	}
	
	public abstract void drawRenderObj(Map<String, Object> params);

	public abstract int getOutFBTexID();

	public abstract void init( Map<String, Object> params);

	public abstract void prepare(Map<String, Object> params);

	public abstract void release();

	public abstract void setIsOESInput(Boolean isOESInput);

	public int incRefCount() {
		return mRefCount.incrementAndGet();
	}

	public void updateCrop() {
		
	}
	
	public abstract void predrawRenderObj(int width, int height);

    /**
     * Class.cast throws ClassCastException when the concrete handler does not implement ShapeList.
     */
    public ShapeList asShapeModifier() {
        ShapeList shapeList = ShapeList.class.cast(this);
        if (shapeList == null) {
            throw new ClassCastException("cannot be cast to ShapeModifier!");
        }

        return shapeList;
    }

}
