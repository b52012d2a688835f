/*
 * Renders one effect with OpenGL ES 2.0. It builds a shader program from the effect's vertex and
 * fragment sources, allocates two colour-texture framebuffers sized to the view, and creates
 * texture handlers for the effect's uniform-mode parameters. The expected order is setIsOESInput,
 * then init, then predrawRenderObj, prepare and drawRenderObj for each frame, and finally release.
 * drawRenderObj binds the target framebuffer, the program, the handlers, the input textures and
 * the matrices, then draws every added QuadRenderer. GL ids live in one-element arrays where -1
 * means not allocated, so allocation is skipped when already done and release resets them for
 * reallocation.
 */
package com.torletro.cesar.glrenderer;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.util.Log;

import cesar.params.Effect;
import cesar.params.Param;
import cesar.params.TextureBase;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class GLRenderHandler extends GLRenderHandlerBase implements ShapeList{
	protected static final String TEXTURE = "texture.png";
	private static final String TAG = "f";

    /**
     * While this is false, debugLog formats and logs nothing; debugError always logs at error
     * level.
     */
    private static final boolean DEBUG_LOG = false;
    
	/**
	 * Read from the constructor map under "mGLFX" and may be null, which initProgram checks before
	 * building. It supplies shader sources and parameters.
	 */
	protected final Effect mGLFX;	
	/**
	 * Holds the linked program id, or -1 before a build, after a failed build or after release.
	 * drawRenderObj draws nothing while it is -1.
	 */
	protected int mProgramObject = - 1;
	/**
	 * When true at build time, the fragment source gets the INPUT_IS_OES_TEXTURE define, so
	 * setIsOESInput must run before initProgram to have any effect.
	 */
	protected boolean mExternalOESTexure;	
	/**
	 * Keys are compared by reference, so distinct handler objects are always kept apart. A
	 * non-empty map tells initHandler that the handlers already exist.
	 */
	protected final Map<TextureBase, Param> mHandlerMap = new IdentityHashMap<TextureBase, Param>();	
	/**
	 * This framebuffer and its colour texture are the RENDER_TO_FBO target; getOutFBTexID exposes
	 * the texture so another pass can sample it.
	 */
	protected int[] mOutFBTexID = new int[]{-1};
	protected int[] mOutFBObj = new int[]{-1};
	protected int[] mOffScreenFBTexID = new int[]{-1};
	protected int[] mOffScreenFBObj = new int[]{-1};	
	protected final List<QuadRenderer> mGLShapeList = new ArrayList<QuadRenderer>();
	protected int mViewWidth = 0;
	protected int mViewHeight = 0;
	/**
	 * Holds the framebuffer that was bound when predrawRenderObj last ran. RENDER_TO_SCREEN
	 * rebinds it rather than assuming framebuffer 0.
	 */
	protected int[] mPrimaryFramebuffer = new int[1];
	
	/**
	 * Only the "mGLFX" entry is read, and no GL call happens until init.
	 */
	public GLRenderHandler(Map<String,Object> params) {
		mGLFX = (Effect)params.get("mGLFX");
	}
		
	public static void debugError( String fmt, Object... args) {
		Log.e(TAG, String.format(Locale.US, fmt, args));		
	}
    
	public static void debugLog( String fmt, Object... args) {
		if(DEBUG_LOG) {
			Log.i(TAG, String.format(Locale.US, fmt, args));
		}
	}
   	
	@Override
	public void addShape(QuadRenderer shape) {
		mGLShapeList.add(shape);
	}
   	    
    /**
     * The render-state counter serves as the next free texture unit. With the counter at 2, the
     * texture binds to GL_TEXTURE2, the sampler uniform is set to 2 and the counter becomes 3. A
     * name the program lacks gives location -1, which glUniform1i ignores.
     */
    public void attach2DTex(int programObj, String tex2DName, int texID) {
        debugLog("attach2DTex %s, program %d, name %s, texId %d", this, programObj, tex2DName, texID);
    	int boundTex = GLRendererThread.getRenderState();
    	GLRendererThread.setRenderState(GLRendererThread.getRenderState()+1);
    	GLES20.glActiveTexture(GLES20.GL_TEXTURE0+ boundTex);
    	GLRendererThread.checkGlError("glActiveTexture:");
    	GLES20.glBindTexture (GLES20.GL_TEXTURE_2D, texID); 
    	GLRendererThread.checkGlError("glBindTexture:");
    	
    	int location =  GLES20.glGetUniformLocation  (programObj, tex2DName);
    	GLRendererThread.checkGlError("glGetUniformLocation");
    	GLES20.glUniform1i(location, boundTex);
    	GLRendererThread.checkGlError("glUniform1i:");
    }
    
    /**
     * Allocates units the same way as attach2DTex, but binds to the external OES texture target.
     */
    public void attachOESTex(int programObj, String texOESName, int texID) {
        debugLog("attachOESTex %s, program %d, name %s, texId %d", this, programObj, texOESName, texID);
    	int boundTex = GLRendererThread.getRenderState();
    	GLRendererThread.setRenderState(GLRendererThread.getRenderState()+1);
    	GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + boundTex);
    	GLRendererThread.checkGlError("glActiveTexture");
    	GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texID);  
    	GLRendererThread.checkGlError("glBindTexture");
    	
    	int location =  GLES20.glGetUniformLocation(programObj, texOESName);
    	GLRendererThread.checkGlError("glGetUniformLocation");
    	GLES20.glUniform1i(location, boundTex); 
    	GLRendererThread.checkGlError("glUniform1i");
    }
    
    /**
     * The texture is attached as colour attachment 0 on every bind. An incomplete framebuffer is
     * only logged, and drawing still proceeds.
     */
    public void bindFrameBuffer(int[] FBObj, int[] FBTexID) {
        debugLog("bindFrameBuffer %s, fbo %d, fboTex %d", this, FBObj[0], FBTexID[0]);
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, FBObj[0]);      
		GLRendererThread.checkGlError("glBindFramebuffer: FBObj=%d", FBObj[0]);
		GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, FBTexID[0], 0);
		GLRendererThread.checkGlError("glFramebufferTexture2D: FBTexID=%d", FBTexID[0]);            
		if(GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER) != GLES20.GL_FRAMEBUFFER_COMPLETE) {
			Log.e(TAG, "glCheckFramebufferStatus: fail");            
		}        		
    }
    
    public void bindPrimaryFramebuffer() {
        debugLog("bindPrimaryFramebuffer %s, %d", this, mPrimaryFramebuffer[0]);
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mPrimaryFramebuffer[0]);
    }
    
	/**
	 * Builds from <name>.glsl sources with empty headers and returns the program id or -1.
	 */
	public final int buildProgram(String vsFileName, String fsFileName) {
		return buildProgram(vsFileName, "", fsFileName, "");
	}
	
	/**
	 * The finally block deletes both shaders whether linking succeeds or not. A linked program
	 * keeps the shaders it needs, and a failed load returns 0, which glDeleteShader ignores. The
	 * function returns -1 if linking fails.
	 */
	public final int buildProgram(String vsFileName, String vsHeader, String fsFileName, String fsHeader) {
	    int ProgramObject = -1;
        int VertexShaderObject = 0;
        int FragmentShaderObject = 0;
		try {
    		VertexShaderObject = loadVertexShader(vsFileName, vsHeader);	
    		FragmentShaderObject = loadFragmentShader(fsFileName, fsHeader);
    		ProgramObject =  linkProgram(VertexShaderObject, FragmentShaderObject);
    		if(ProgramObject == -1){
    			Log.e(TAG, "loadShaderAndLinkProgram: invalid ProgramObject");
    			return -1;	
    		}
		} finally {
			if(VertexShaderObject >= 0 ) {
	    		debugLog("releaseResource: VertexShaderObject=%d", VertexShaderObject);
	            GLES20.glDeleteShader(VertexShaderObject);
			}
			if(FragmentShaderObject >= 0 ) {
	    		debugLog("releaseResource: FragmentShaderObject=%d", FragmentShaderObject);
	            GLES20.glDeleteShader(FragmentShaderObject);
			}
		}
        
		return ProgramObject;
	}
			
	public void clearShapeList() {
		mGLShapeList.clear();
	}
		
	@Override
	public void drawRenderObj(Map<String, Object> params) {
		 // Every key must be present. A missing renderToFBO or renderMode fails with
		 // NullPointerException, and missing arrays fail when their lengths are read.
		 boolean isOESMode = (Boolean) params.get("renderToFBO");
		 String[] oesNameList = (String[]) params.get("oesNameList");
		 int[] oesTexIDList = (int[]) params.get("oesTexIDList");
		 String[] fboNameList = (String[]) params.get("fboNameList");
		 int[] fboTexIDList = (int[]) params.get("fboTexIDList");
		 float[] projection = (float[]) params.get("projectionMatrix");
		 float[] view = (float[]) params.get("viewMatrix");
		 String renderMode = (String) params.get("renderMode");
		
		 if(mProgramObject != -1) {    		
    		// The mode string is matched against enum toString values. RENDER_TO_FBO first clears
    		// the output texture to opaque black. Any other unmatched string leaves whatever
    		// framebuffer is currently bound as the target.
    		if(renderMode.equals(GLRenderObj.RenderTarget.RENDER_TO_FBO.toString())) {
                debugLog("drawRenderObj %s, RENDER_TO_FBO, bindFrameBuffer(%d, %d)", this, mOutFBObj[0], mOutFBTexID[0]);
    			bindFrameBuffer(mOutFBObj, mOutFBTexID);
        		GLES20.glClearColor ( 0.0f, 0.0f, 0.0f, 1.0f);
    			GLES20.glClear ( GLES20.GL_COLOR_BUFFER_BIT );
    		} else if(renderMode.equals(GLRenderObj.RenderTarget.RENDER_TO_SCREEN.toString())) {
                debugLog("drawRenderObj %s, RENDER_TO_SCREEN, bindPrimaryFramebuffer(%d)", this, mPrimaryFramebuffer[0]);
    			bindPrimaryFramebuffer();
    			GLRendererThread.checkGlError("glBindFramebuffer:0");    			
    		} else {
                debugLog("drawRenderObj %s, RENDER_TO_PARENT(?)", this);
    		}
    		
    		// Resetting the counter makes units allocated during this draw start again from
    		// GL_TEXTURE0 instead of continuing from the previous pass.
    		GLRendererThread.setRenderState(0);   		
    		
    		// tell OpenGL to use this program when rendering
    		GLES20.glUseProgram(mProgramObject);
    		GLRendererThread.checkGlError("glUseProgram: obj.getProgramObject=%d", mProgramObject);
    		
    		for(TextureBase handler : mHandlerMap.keySet()) {
    			handler.bind(mProgramObject);
    			GLRendererThread.checkGlError("Handler doWork");
    		}
		
    		// Names and ids are paired by index, and the loop stops at the shorter array. For
    		// example, three names and two ids attach two textures.
    		for(int index = 0;  index < oesNameList.length && index < oesTexIDList.length;  ++index ) {
                debugLog("drawRenderObj %s, attachOESTex %d, name %s, id %d", this, index, oesNameList[index], oesTexIDList[index]);
    			attachOESTex(mProgramObject, oesNameList[index], oesTexIDList[index]);
    		}
	
    		for(int index = 0;  index < fboNameList.length && index < fboTexIDList.length;  ++index ) {
    		    debugLog("drawRenderObj %s, attach2DTex %d, name %s, id %d", this, index, fboNameList[index], fboTexIDList[index]);
    			attach2DTex(mProgramObject, fboNameList[index], fboTexIDList[index]);
    		}
    		

    		// The program must declare u_PMatrix and u_VMatrix. Each matrix is read as 16 floats
    		// from offset 0 without transposing.
    		int pMatrixHandle = GLES20.glGetUniformLocation(mProgramObject, "u_PMatrix");	
    		GLRendererThread.checkGlError("glGetUniformLocation");
    		GLES20.glUniformMatrix4fv(pMatrixHandle, 1, false, projection, 0);	
    		GLRendererThread.checkGlError("glUniformMatrix4fv");
    		
    		int vMatrixHandle = GLES20.glGetUniformLocation(mProgramObject, "u_VMatrix"); 
    		GLRendererThread.checkGlError("glGetUniformLocation");
    		GLES20.glUniformMatrix4fv(vMatrixHandle, 1, false, view, 0);
    		GLRendererThread.checkGlError("glUniformMatrix4fv");
    		    		
    		// Shapes draw in insertion order with the same program, and each receives the
    		// renderToFBO flag.
    		for (QuadRenderer shape : mGLShapeList ) {
                debugLog("drawRenderObj %s, draw shape %s", this, shape);
    			shape.draw(mProgramObject, isOESMode);	
    			GLRendererThread.checkGlError("draw shape:");    			
    		}    		
	    }    	
	}
	
	public int getOutFBObj() {
		return mOutFBObj[0];
	}
	
	@Override
	public int getOutFBTexID() {
		return mOutFBTexID[0];
	}
	
	public Param getParameter(int index) {
		return mGLFX.getParameter(index);
	}
	
	public int getParameterSize() {
		return mGLFX.getParameterSize();
	}
	
	
	@Override
	public void init( Map<String, Object> params) {
		// Values are unboxed, so a missing viewWidth, viewHeight or async key throws
		// NullPointerException. Framebuffers are built first, then the program, then the handlers,
		// and each step skips work already done.
		int width = (Integer) params.get("viewWidth");
		int height = (Integer)params.get("viewHeight");
		boolean async = (Boolean) params.get("async");
		mViewWidth = width;
		mViewHeight = height;
		initAllFBO();
		initProgram();
		initHandler(async);
    }
		
	
	public void initAllFBO() {
		initFBO(mOutFBObj, mOutFBTexID, mViewWidth, mViewHeight);
		initFBO(mOffScreenFBObj, mOffScreenFBTexID, mViewWidth, mViewHeight);
	}
	
	/**
	 * Allocates only when both ids are -1. The texture gets linear filtering, edge clamping and
	 * uninitialised RGBA storage of width by height. It is attached to the framebuffer later, in
	 * bindFrameBuffer, and the status check here reaches only the debug log.
	 */
	public void initFBO(int[] obj, int[] texID, int width, int height) {
		if(texID[0] == -1 && obj[0] == -1) {
			GLES20.glGenFramebuffers(1, obj ,0);
			GLES20.glGenTextures(1, texID ,0);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texID[0]);
	        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,GLES20.GL_LINEAR);
	        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER,GLES20.GL_LINEAR);
	        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S,GLES20.GL_CLAMP_TO_EDGE);
	        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T,GLES20.GL_CLAMP_TO_EDGE);
	        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,  GLES20.GL_RGBA,GLES20.GL_UNSIGNED_BYTE, null);
	        
	        if(GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER)==GLES20.GL_FRAMEBUFFER_COMPLETE){
	            debugLog("glCheckFramebufferStatus: ok");
	    	}
	    	else{
	    		debugLog("glCheckFramebufferStatus: fail");
	    	} 			 
		}
	}	    
	
	/**
	 * Creates one handler for each UNIFORM-mode parameter whose createTexture is non-null, passing
	 * async to create. It returns at once when handlers already exist, so releaseParameterHandler
	 * must run before a rebuild.
	 */
	public void initHandler(boolean async) {
		if(!mHandlerMap.isEmpty()) {
			debugLog("initHandler: already init");
			return;
		}	
   		
   		debugLog("initHandler:");
   		for(String key : mGLFX.getParameterList()) {
   			debugLog("initHandler: key=%s", key);
   			Param param =  mGLFX.getParameter(key);
   			if(param.getMode() == Param.AdjustMode.UNIFORM) {
   				TextureBase handler = param.createTexture();
   		  		if(handler != null) {
   		  			handler.create(async);
   		  			mHandlerMap.put(handler, param);
   		  		}   				
   			}	
   		}
	}
	
	/**
	 * Builds only once. A failed build leaves the id at -1, so a later call tries again.
	 */
	public void initProgram() {
		if(mProgramObject != -1) {
			// already init
			debugLog("initProgram: already init");
			return;
		}
		
		if(mGLFX == null) {
			Log.e(TAG, "initGLRendererObj: null GLFX");
			return;
		}
	    
		mProgramObject = buildProgram("vertex", "fragment");		
	}
	
	/**
	 * Returns the program id, or -1 when glCreateProgram returns 0 or linking fails. A program
	 * that fails to link has its info log written and is then deleted.
	 */
	public final int linkProgram(int vertexShader, int fragmentShader) {
        int GLLinkStatus[] = new int[1];

		int programObject = GLES20.glCreateProgram();
        debugLog("linkProgram: programObject=%d", programObject);
		if(programObject==0) {
			Log.e(TAG, "linkProgram: glCreateProgram fail!");
			return -1;
		}
				
		GLES20.glAttachShader(programObject, vertexShader);
		GLES20.glAttachShader(programObject, fragmentShader);
        
        // Link the two shaders together into a program.  
        GLES20.glLinkProgram(programObject);
        
        // Get the link status.
        GLES20.glGetProgramiv(programObject, GLES20.GL_LINK_STATUS, GLLinkStatus, 0);
		
        // If the link failed, delete the program.
        if (GLLinkStatus[0] == 0) {
        	Log.e(TAG, "Error linking program:");
        	Log.e(TAG, GLES20.glGetProgramInfoLog(programObject));            
        	GLES20.glDeleteProgram(programObject);
        	return -1;
        } else { 
        	return programObject;        		
        }
	}
	
	public int loadFragmentShader(String fsFileName, String fsHeader) {
	    // The final source is the caller's header, then this define, then the shader text. So the
	    // shader file cannot open with a #version directive, which GLSL ES requires to come first.
	    fsHeader += mExternalOESTexure ? "#define INPUT_IS_OES_TEXTURE \n" : "";
        String fsPath = fsFileName + ".glsl";
        String fsSource = mGLFX.getFragmentShaderCode(fsPath);
        fsSource = fsHeader + fsSource;
        int fragmentShaderObject =  loadShader(GLES20.GL_FRAGMENT_SHADER, fsSource);
		if(fragmentShaderObject == 0) {
			Log.e(TAG, "loadShaderAndLinkProgram: invalid fragmentShader");
			return 0;
		}
		return fragmentShaderObject;
	}
	
	/**
	 * Returns a compiled shader id, or 0 when the source is null, glCreateShader fails or
	 * compilation fails. On a compile error the info log is written and the shader is deleted.
	 */
	public int loadShader(int type, String shaderCode){

		final int glShaderCompiled[] = new int[1];
        int shader = 0;		
        if(shaderCode == null)
        	return 0;
		debugLog("loadShader: shaderType=%d", type);
		shader = GLES20.glCreateShader(type);
		if ( shader == 0 ) {
			Log.e(TAG, "loadShader: glCreateShader fail");
			return 0;
		}
        debugLog("loadShader: shader=%d", shader);		
		GLES20.glShaderSource(shader, shaderCode);
		GLRendererThread.checkGlError("glShaderSource %d", type);
    
		GLES20.glCompileShader(shader);
		GLRendererThread.checkGlError("glCompileShader");

		GLES20.glGetShaderiv( shader, GLES20.GL_COMPILE_STATUS, glShaderCompiled, 0 );
    
        if ( glShaderCompiled[0] == 0 )
        {
        	Log.e(TAG, GLES20.glGetShaderInfoLog(shader));
			GLES20.glDeleteShader(shader);
			return 0;
		}
        return shader;		
	}
	
	/**
	 * Loads <name>.glsl from the effect, puts the header in front, and returns the shader id or 0.
	 */
	public int loadVertexShader( String vsFileName, String vsHeader ) {
		String vsPath = vsFileName + ".glsl";
		String vsSource = mGLFX.getVertexShaderCode(vsPath); 
		vsSource = vsHeader + vsSource;
		int vertexShaderObject =  loadShader(GLES20.GL_VERTEX_SHADER, vsSource);
		if(vertexShaderObject == 0) {
			Log.e(TAG, "loadShaderAndLinkProgram: invalid vertexShaders");
			return 0;
		}
		return vertexShaderObject;
	}

	@Override
	public void prepare(Map<String, Object> params) {
		 long currentTime = (Long) params.get("timeUs");
		 long startTime = (Long) params.get("startTime");
		 long endTime = (Long) params.get("endTime");
		 float startAmount = (Float) params.get("progressStart");
		 float endAmount = (Float) params.get("progressEnd");
		
		// Progress interpolates linearly over the time window. For example, timeUs 1500 with start
		// 1000 and end 2000 gives progress 0.5, and progressStart 0.2 with progressEnd 1.0 gives
		// 0.5 × 0.8 + 0.2 = 0.6. Progress is not clamped, so times outside the window extrapolate.
		// Equal start and end times divide a float by zero, which yields infinity or NaN rather
		// than an exception.
		float progress = (float)(currentTime - startTime)/(endTime - startTime);
		float amount = progress * (endAmount - startAmount) + startAmount;
		
		// Every parameter receives the same amount, whatever its mode, and onDetach then runs on
		// each handler.
		for (Param param : mGLFX.getParameters()) {
			param.setAmount(amount);
		}
		
		for(TextureBase handler : mHandlerMap.keySet()) {
			handler.onDetach();		
		}	
	}
	   
	@Override
	public void release() {			
		releaseAllFBO();		
		releaseProgramObject();
		releaseParameterHandler();
    }
	
	public void releaseAllFBO() {
		releaseFBOBuffer(mOutFBObj, mOutFBTexID);
		releaseFBOBuffer(mOffScreenFBObj, mOffScreenFBTexID);
	}
	
	/**
	 * Deletes only ids above 0 and resets them to -1, the state initFBO needs before it allocates
	 * again. A second call finds -1 and does nothing.
	 */
	public void releaseFBOBuffer(int[] FBObj, int[] FBTexID) {
		int FBTexID_ = FBTexID[0];
    	if (FBTexID_ > 0) {
    		debugLog("releaseBlurFBOBuffer: fboTexID=%d", FBTexID_);
    		GLES20.glDeleteTextures(1, FBTexID ,0);//delete the texture
    		FBTexID[0] = -1;
    	}
    
    	int FBObj_ = FBObj[0];
    	if (FBObj_ > 0) {
    		debugLog("releaseBlurFBOBuffer: fbo=%d", FBObj_);
    		GLES20.glDeleteFramebuffers(1, FBObj, 0);//delete the framebuffer
    		FBObj[0] = -1;
    	}		
	}
	
	/**
	 * Each handler is deleted and the map emptied, so that initHandler creates fresh handlers.
	 */
	public void releaseParameterHandler() {
    	for(TextureBase mHandler : mHandlerMap.keySet()) {
    		mHandler.delete();
    	}
    	mHandlerMap.clear();
    }
    
	public void releaseProgramObject() {
		if(mProgramObject > 0) {
    		debugLog("releaseResource: ProgramObject=%d", mProgramObject);    		
    		GLES20.glDeleteProgram(mProgramObject);
    		mProgramObject = -1;
    	}
	}
	
    /**
     * Handlers are always rebuilt synchronously here, because async is passed as false.
     */
    public void resetHandler() {
		releaseParameterHandler();		
		initHandler(false);
	}
    
	@Override
	public void setIsOESInput(Boolean isOESInput) {
		mExternalOESTexure = isOESInput;		
	}
	
	@Override
	public QuadRenderer shapeAt(int index) {
		return mGLShapeList.get(index);
	}

	@Override
	public int shapeCount() {
		return mGLShapeList.size();
	}

	@Override
	public void predrawRenderObj(int width, int height) {
		// Captures the caller's bound framebuffer before drawing. On any size change, both
		// framebuffers are deleted and reallocated at the new size, so the id from getOutFBTexID
		// may change.
		GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, mPrimaryFramebuffer ,0);
		if(width != mViewWidth || height != mViewHeight) {
			mViewWidth = width;
			mViewHeight = height;
			releaseAllFBO();
			initAllFBO();
		}	
	}
	
	
	/**
	 * Accepts only a map of exactly two entries, which must be viewWidth and viewHeight. Any other
	 * size throws IllegalArgumentException.
	 */
	public void predrawRenderObj(Map<String, Object> params) {
		if(params.size()!=2)
			throw new IllegalArgumentException("Custom parameters included. Need to refine.");
		else{        
			int width = (Integer) params.get("viewWidth");
		 	int height = (Integer)params.get("viewHeight");
		 	predrawRenderObj(width,height);			    	
		}	
	}
	
}
