/*
 * Connects a ParticleSystem to the GL render handler lifecycle. init stores the view size from the
 * map and calls initProgram, which starts the particle system's rendering and passes it that size.
 * drawRenderObj asks the system to draw, and release stops its rendering through
 * releaseProgramObject. init must run before initProgram is used, or setSize receives whatever
 * view size is already stored.
 */
package com.torletro.cesar.glrenderer;

import particle.ParticleSystem;

import java.util.Map;

@SuppressWarnings("unused")
public class ParticleRenderHandler extends GLRenderHandler implements ShapeList {
	public ParticleSystem particleRenderer = null;

	public ParticleRenderHandler(Map globalParams, ParticleSystem rendererFx) {
		super(globalParams);
		log("GLRenderHandlerFxParticle");
		particleRenderer = rendererFx;
	}

	public final void log(String fmt, Object... args) {
	}

	@Override
	public void drawRenderObj(Map map) {
		log("drawRenderObj, at thread [" + Thread.currentThread().hashCode() + "]");
		particleRenderer.drawParticles();
		log("drawRenderObj, done");
	}

	@Override
	public void init(Map map) {
		log("init, " + map);
		// Both keys must map to Integer values: a missing key unboxes null and throws
		// NullPointerException.
		int viewWidth = (Integer) map.get("viewWidth");
		int viewHeight = (Integer) map.get("viewHeight");
		mViewWidth = viewWidth;
		mViewHeight = viewHeight;
		initProgram();
		log("init, done");
	}

	@Override
	public void initProgram() {
		log("initProgram");
		particleRenderer.initRendering();
		particleRenderer.setSize(mViewWidth, mViewHeight);
		log("initProgram, done");
	}

	@Override
	public void prepare(Map map) {

	}

	@Override
	public void release() {
		log("release, at thread [" + Thread.currentThread().hashCode() + "]");
		releaseProgramObject();
		log("release, done");
	}

	@Override
	public void releaseProgramObject() {
		log("releaseProgramObject");
		particleRenderer.uninitRendering();
		log("releaseProgramObject, done");
	}
}
