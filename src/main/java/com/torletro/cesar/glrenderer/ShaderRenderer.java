/*
 * Base for shader handlers that keep one compiled GL program per render pass in
 * mProgramObjectList, indexed by idxShader. initProgram calls the subclass's buildPrograms(),
 * which normally fills the list through buildPrograms(sources...), and drawRenderObj forwards each
 * frame to the subclass's rendering. A pass selects a program, binds a target (the off-screen FBO
 * or the output buffer), binds mHandlerMap parameters, textures and the u_PMatrix/u_VMatrix
 * uniforms, then draws a shape. renderTextureToOffScreenFBO returns the off-screen texture id,
 * which a later renderToOutput call can take as srcTexID to sample as u_texture0.
 * releaseProgramObject deletes the programs and nulls the list, so programs must be rebuilt before
 * the next draw.
 */
package com.torletro.cesar.glrenderer;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import cesar.params.Param;
import cesar.params.TextureBase;

import java.util.Map;

@SuppressWarnings("unused")
public abstract class ShaderRenderer extends GLRenderHandler {

	private static final boolean DEBUG_LOG = false;
	private static final String TAG = "i";

	protected static final int INVALID_TEXTURE_ID = -1;

	public static final class ProgramSources {
		public final String vertexSource;
		public final String geometrySource;
		public final String fragmentSource;
		public final String extraSource;

		/**
		 * The two-shader form sets geometrySource and extraSource to empty strings rather than
		 * null.
		 */
		public ProgramSources(String vertex, String fragment) {
			vertexSource = vertex;
			geometrySource = "";
			fragmentSource = fragment;
			extraSource = "";
		}

		public ProgramSources(String vertex, String geometry, String fragment, String defines) {
			vertexSource = vertex;
			geometrySource = geometry;
			fragmentSource = fragment;
			extraSource = defines;
		}
	}

	/**
	 * Slot 0 holds the program from the first ProgramSources passed to buildPrograms, and later
	 * slots follow in argument order.
	 */
	protected int[] mProgramObjectList; // for multi-pass renderer
	/**
	 * init compares this to QuadRenderer.DEFAULT by reference and skips the aspect scaling while
	 * the default instance is still in place.
	 */
	protected QuadRenderer mPreProcessingShape = QuadRenderer.DEFAULT; // to process cropping, etc.
	protected float mOrientationAngle = 0f;

	public ShaderRenderer(Map globalParams) {
		super(globalParams);

		Param cropLeft   = mGLFX.getParameter("cropLeft");
		Param cropTop    = mGLFX.getParameter("cropTop");
		Param cropWidth  = mGLFX.getParameter("cropWidth");
		Param cropHeight = mGLFX.getParameter("cropHeight");

		// The crop is applied only when Plane.isTransformed returns true for the four crop
		// parameters; otherwise the builder keeps only the preprocessing flag.
		Plane.ShapeBuilder builder = new Plane.ShapeBuilder().setPreProcessing(true);
		if (Plane.isTransformed(cropLeft, cropTop, cropWidth, cropHeight))
			builder.setCrop(cropLeft, cropTop, cropWidth, cropHeight);
		mPreProcessingShape = builder.build();
	}

	abstract public void rendering(Map map);

	/**
	 * Clears the off-screen target to opaque black and resets the render state, then returns the
	 * texture in slot 0 so the caller can sample what the pass drew.
	 */
	public final int bindOffScreenFBO() {
		debugLog("bindOffScreenFBO %s", this);
		bindFrameBuffer(mOffScreenFBObj, mOffScreenFBTexID);
		GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		GLRendererThread.setRenderState(0);
		return mOffScreenFBTexID[0];
	}

	/**
	 * The mode string is matched against the RenderTarget names. The FBO target is cleared, the
	 * screen is not, and any other string leaves the current framebuffer bound. A null mode throws
	 * on equals.
	 */
	public void bindOutputBuffer(String renderMode)
	{
		if (renderMode.equals(GLRenderObj.RenderTarget.RENDER_TO_FBO.toString())) {
			debugLog("bindOutputBuffer %s, RENDER_TO_FBO", this);
			bindFrameBuffer(mOutFBObj, mOutFBTexID);
			GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		} else if (renderMode.equals(GLRenderObj.RenderTarget.RENDER_TO_SCREEN.toString())) {
			debugLog("bindOutputBuffer %s, RENDER_TO_SCREEN", this);
			bindPrimaryFramebuffer();
			GLRendererThread.checkGlError("glBindFramebuffer:0");
		}
		GLRendererThread.setRenderState(0);
	}

	public abstract void buildPrograms();

	public final void buildPrograms(ProgramSources sources, ProgramSources... moreSources)
	{
		// One program per ProgramSources: buildPrograms(a, b, c) produces a three-slot list with a
		// at 0, b at 1 and c at 2.
		mProgramObjectList = new int[1 + moreSources.length];
		mProgramObjectList[0] = buildProgram(
				sources.vertexSource,
				sources.geometrySource,
				sources.fragmentSource,
				sources.extraSource);
		int i = 1;
		for(ProgramSources p : moreSources)
		{
			mProgramObjectList[i] = buildProgram(
					p.vertexSource,
					p.geometrySource,
					p.fragmentSource,
					p.extraSource);
			i++;
		}
	}

	@Override
	public void drawRenderObj(Map<String, Object> map) {
		rendering(map);
	}

	/**
	 * idxRender picks the shape from mGLShapeList and idxShader picks the program that draws it.
	 */
	public void drawShape(int idxRender, int idxShader, boolean isBindFBO)
	{
		mGLShapeList.get(idxRender).draw(mProgramObjectList[idxShader], isBindFBO);
		GLRendererThread.checkGlError("draw shape:");
	}

	@Override
	public void init(Map<String, Object> map) {
		super.init(map);
		if (mPreProcessingShape != QuadRenderer.DEFAULT) {
			// The float cast matters: with integer division, a 1920x1080 view would give 1 instead
			// of about 1.78 as the x scale.
			float[] idea = new float[16];
			Matrix.setIdentityM(idea, 0);
			Matrix.scaleM(idea, 0, ((float)mViewWidth)/mViewHeight, 1f, 1f);
			// Vertices are reset before the scale matrix is applied, so the scale applies to the
			// state that resetVertices restores.
			mPreProcessingShape.resetVertices();
			mPreProcessingShape.modifyVertices(idea);
		}
	}

	@Override
	public void initProgram() {
		// With no GLFX, an error is logged and nothing is built, so mProgramObjectList keeps its
		// previous value.
		if (mGLFX == null) {
			Log.e("GLRenderHandlerFx", "[" + TAG + "] initGLRendererObj: null GLFX");
			return;
		}
		debugLog("initGLRendererObj: %s", mGLFX.getName());
		buildPrograms();
	}

	/**
	 * Pairs names with ids only up to the shorter array, so extra names or ids are ignored. A null
	 * array throws.
	 */
	public void pass2DTexturesToProgram(int idxShader, String[] inNameList, int[] inTexIDList)
	{
		for (int i = 0; i < inNameList.length && i < inTexIDList.length; i++) {
			attach2DTex(mProgramObjectList[idxShader], inNameList[i], inTexIDList[i]);
		}
	}

	public void passOESTexturesToProgram(int idxShader, String[] inNameList, int[] inTexIDList)
	{
		for (int i = 0; i < inNameList.length && i < inTexIDList.length; i++) {
			attachOESTex(mProgramObjectList[idxShader], inNameList[i], inTexIDList[i]);
		}
	}

	/**
	 * Binds every TextureBase key of mHandlerMap to the chosen program; the map's values are not
	 * read here.
	 */
	public void passParametersToProgram(int idxShader)
	{
		for (TextureBase p : mHandlerMap.keySet()) {
			p.bind(mProgramObjectList[idxShader]);
			GLRendererThread.checkGlError("Handler doWork");
		}
	}

	/**
	 * If the program has no u_PMatrix, the location is -1, and under GL rules a glUniform call
	 * with location -1 is silently ignored. transpose=false expects column-major data, the layout
	 * android.opengl.Matrix produces.
	 */
	public void passProjectionMatrixToProgram(int idxShader, float[] projectionMatrix)
	{
		int uniformHandle = GLES20.glGetUniformLocation(mProgramObjectList[idxShader], "u_PMatrix");
		GLRendererThread.checkGlError("glGetUniformLocation");
		GLES20.glUniformMatrix4fv(uniformHandle, 1, false, projectionMatrix, 0);
		GLRendererThread.checkGlError("glUniformMatrix4fv");
	}

	public void passViewingMatrixToProgram(int idxShader, float[] viewingMatrix)
	{
		int uniformHandle = GLES20.glGetUniformLocation(mProgramObjectList[idxShader], "u_VMatrix");
		GLRendererThread.checkGlError("glGetUniformLocation");
		GLES20.glUniformMatrix4fv(uniformHandle, 1, false, viewingMatrix, 0);
		GLRendererThread.checkGlError("glUniformMatrix4fv");
	}

	@Override
	public void releaseProgramObject() {
		// Zero handles are skipped. Nulling the list makes a second call return early instead of
		// deleting programs twice.
		if (mProgramObjectList == null) return;
		for (int o : mProgramObjectList)
			if (o != 0) {
				debugLog("releaseResource: ProgramObject=%d", o);
				GLES20.glDeleteProgram(o);
			}
		mProgramObjectList = null;
	}

	/**
	 * Returns -1 without drawing when the program slot is -1, there are no shapes, or shape is
	 * null. Otherwise it draws into the off-screen FBO using the global OES and FBO texture lists
	 * and the fixed default view matrix instead of the map's viewMatrix.
	 */
	public int renderTextureToOffScreenFBO(Map<String, Object> globalParams, QuadRenderer shape, int idxShader)
	{
		debugLog("renderTextureToOffScreenFBO %s", this);
		if (mProgramObjectList[idxShader] == -1 || mGLShapeList.isEmpty() || shape == null) return -1;
		GLES20.glUseProgram(mProgramObjectList[idxShader]);
		GLRendererThread.checkGlError("glUseProgram: obj.getProgramObject=%d", mProgramObjectList[idxShader]);

		int texIDForOval = bindOffScreenFBO();

		passParametersToProgram(idxShader);

		passOESTexturesToProgram(idxShader,
				(String[]) globalParams.get("oesNameList"),
				(int[]) globalParams.get("oesTexIDList"));

		pass2DTexturesToProgram(idxShader,
				(String[]) globalParams.get("fboNameList"),
				(int[]) globalParams.get("fboTexIDList"));

		passProjectionMatrixToProgram(idxShader,
				(float[]) globalParams.get("projectionMatrix"));
		passViewingMatrixToProgram(idxShader,
				GLRendererThread.DEFAULT_VIEW_MATRIX);

		shape.draw(mProgramObjectList[idxShader], true);
		GLRendererThread.checkGlError("draw shape:");

		return texIDForOval;
	}

	/**
	 * The guard also rejects an idxRender past the end of mGLShapeList. With srcTexID set, only
	 * that texture is bound as u_texture0. With -1, the OES and FBO lists from the map are bound
	 * instead.
	 */
	public void renderToOutput(Map<String, Object> globalParams, int idxRender, int idxShader, int srcTexID)
	{
		debugLog("renderToOutput %s", this);
		if (mProgramObjectList[idxShader] == -1 || mGLShapeList.isEmpty() || idxRender >= mGLShapeList.size()) return;
		GLES20.glUseProgram(mProgramObjectList[idxShader]);
		GLRendererThread.checkGlError("glUseProgram: obj.getProgramObject=%d", mProgramObjectList[idxShader]);

		String renderMode = (String) globalParams.get("renderMode");
		bindOutputBuffer(renderMode);

		passParametersToProgram(idxShader);

		if (srcTexID != -1) {
			pass2DTexturesToProgram(idxShader, new String[] {"u_texture0"}, new int[] {srcTexID});
		}
		else {
			passOESTexturesToProgram(idxShader,
					(String[]) globalParams.get("oesNameList"),
					(int[]) globalParams.get("oesTexIDList"));

			pass2DTexturesToProgram(idxShader,
					(String[]) globalParams.get("fboNameList"),
					(int[]) globalParams.get("fboTexIDList"));
		}

		passProjectionMatrixToProgram(idxShader,
				(float[]) globalParams.get("projectionMatrix"));
		passViewingMatrixToProgram(idxShader,
				(float[]) globalParams.get("viewMatrix"));

		// The renderToFBO entry must be a Boolean: unboxing a missing entry throws
		// NullPointerException.
		drawShape(idxRender, idxShader, (Boolean)globalParams.get("renderToFBO"));
	}

	public void rendering(Map<String, Object> globalParams, int idxRender, int idxShader)
	{
		// Passing -1 as srcTexID makes renderToOutput bind the global texture lists.
		renderToOutput(globalParams, idxRender, idxShader, -1);
	}

	public int renderTextureToOffScreenFBO(Map<String, Object> globalParams, QuadRenderer shape, int idxShader, int srcTexID)
	{
		int texIDForOval = -1;
		if (mProgramObjectList[idxShader] == -1 || mGLShapeList.isEmpty() || shape == null) return texIDForOval;
		GLES20.glUseProgram(mProgramObjectList[idxShader]);
		GLRendererThread.checkGlError("glUseProgram: obj.getProgramObject=%d", mProgramObjectList[idxShader]);

		// The off-screen texture is the render target. srcTexID decides whether u_texture0 or
		// the global lists are used below.
		texIDForOval = bindOffScreenFBO();

		passParametersToProgram(idxShader);

		if (srcTexID != -1) {
			pass2DTexturesToProgram(idxShader, new String[] {"u_texture0"}, new int[] {srcTexID});
		}
		else {
			passOESTexturesToProgram(idxShader,
					(String[]) globalParams.get("oesNameList"),
					(int[]) globalParams.get("oesTexIDList"));

			pass2DTexturesToProgram(idxShader,
					(String[]) globalParams.get("fboNameList"),
					(int[]) globalParams.get("fboTexIDList"));
		}

		passProjectionMatrixToProgram(idxShader,
				(float[]) globalParams.get("projectionMatrix"));
		passViewingMatrixToProgram(idxShader,
				GLRendererThread.DEFAULT_VIEW_MATRIX);

		shape.draw(mProgramObjectList[idxShader], true);
		GLRendererThread.checkGlError("draw shape:");

		// Either the off-screen texture id, or -1 when the guard rejected the call.
		return texIDForOval;
	}

	public static void debugLog(String fmt, Object... args) {
	}
}
