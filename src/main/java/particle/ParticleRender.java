/*
 * Builds and draws a batch of textured, colored, rotated particle quads with OpenGL ES 2.0, all
 * sampling one shared texture atlas. bindData turns a particle list into interleaved vertex data
 * and triangle indices in direct CPU-side buffers, and queues uploads of resource bitmaps into
 * cells of that atlas. GL work that must happen on the render thread, namely texture creation and
 * sub-image uploads, goes into a task queue that draw drains before drawing. draw relies on the
 * program, attribute locations and element buffer set by loadProgram and on the texture id set by
 * the task that createTexture queues.
 */
package particle;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import app.exceptions.GlException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.FloatBuffer;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ParticleRender {
	public static final String TAG = "q";
	public int maxCount;
	public int particleCount;
	/**
	 * bindData fills only the first particleCount * 36 floats; entries past that keep older values
	 * and are never copied into vertexBuffer.
	 */
	public float[] vertexArray;
	/**
	 * Six indices per particle form two triangles; each index is a 16-bit char, so vertex numbers
	 * stay exact only while maxCount * 4 is at most 65536.
	 */
	public char[] indexArray;
	public FloatBuffer vertexBuffer;
	public CharBuffer indexBuffer;
	public int positionLocation;
	public int texCoordLocation;
	public int colorLocation;
	public int textureLocation;
	public int elementBuffer;
	public int programId;
	/**
	 * -1 means no texture exists; it is set only by the task queued in createTexture and reset by
	 * releaseTexture.
	 */
	public int textureId = -1;
	public int textureWidth;
	public int textureHeight;
	/**
	 * Picks the blend function in draw; loadProgram sets it from its isWhiteToAlpha argument, not
	 * from its replaceAlpha argument.
	 */
	public boolean replaceAlpha;
	/**
	 * Holds Runnables for the GL thread; any thread may add to it, and draw drains it in FIFO
	 * order.
	 */
	public final Queue taskQueue;

	/**
	 * Queries GL here, so it must run on a thread with a current GL context. The buffers are
	 * direct and in native byte order so GL can read them.
	 */
	public ParticleRender(int max) {
		logDebug("ParticleRender, max count %d", max);
		this.maxCount = max;
		// 4 vertices per particle, 9 floats each: position(3), texture coordinate(2), color(4)
		vertexArray = new float[36 * this.maxCount];
		vertexBuffer = ByteBuffer.allocateDirect(vertexArray.length * 4)
				.order(ByteOrder.nativeOrder()).asFloatBuffer();
		indexArray = new char[6 * this.maxCount];
		indexBuffer = ByteBuffer.allocateDirect(indexArray.length * 2)
				.order(ByteOrder.nativeOrder()).asCharBuffer();
		taskQueue = new ConcurrentLinkedQueue();
		int[] size = new int[1];
		// The queried value, capped at 2048, becomes both sides of a square atlas: a limit of 4096
		// gives 2048x2048 and a limit of 1024 gives 1024x1024.
		GLES20.glGetIntegerv(3379, size, 0);
		int max_size = size[0];
		if (max_size < 2048) {
			this.textureHeight = max_size;
			this.textureWidth = this.textureHeight;
		} else {
			this.textureHeight = 2048;
			this.textureWidth = this.textureHeight;
		}

		logDebug("Set texture size as %d, (Max %d)", this.textureWidth,
				max_size);
	}

	/**
	 * Formats op with ps under Locale.US only when an error is pending, then throws GlException
	 * with that message and the error code.
	 */
	public static void checkGlError(String op, Object... ps) {
		int error;
		if ((error = GLES20.glGetError()) != 0) {
			op = String.format(Locale.US, op, ps);
			throw new GlException(op, error);
		}
	}

	/**
	 * list holds the particles and list2 the resources they index. size_x and size_y are the
	 * surface size used to scale particle positions and sizes. Only the CPU-side buffers are
	 * rewritten, and GL reads them at the next draw.
	 */
	public void bindData(List list, List list2, float size_x,
			float size_y) {
		float[] x;
		float[] y;
		float[] u;
		float[] v;
		int[] indices;
		logInfo("bindData, particle count %d, size %fx%f", Integer.valueOf(list
				.size()), Float.valueOf(size_x), Float.valueOf(size_y));
		logInfo("          resource count %d", Integer.valueOf(list2.size()));
		this.particleCount = list.size();
		// Particles beyond maxCount are dropped so that writes stay inside the preallocated
		// arrays.
		if (this.particleCount > this.maxCount) {
			this.particleCount = this.maxCount;
		}
		// Corner offsets of a unit quad centred on the particle, walked around its edge, with
		// texture coordinates from 0 to 1 listed in the same corner order.
		x = new float[] { -0.5f, 0.5f, 0.5f, -0.5f };
		y = new float[] { -0.5f, -0.5f, 0.5f, 0.5f };
		u = new float[] { 0.0f, 1.0f, 1.0f, 0.0f };
		v = new float[] { 0.0f, 0.0f, 1.0f, 1.0f };
		// These are relative to vertexOffset after the four corners are written. For the first
		// particle vertexOffset is 4, giving 0,1,2,2,3,0: two triangles sharing the diagonal from
		// vertex 0 to vertex 2.
		indices = new int[] { -4, -3, -2, -2, -1, -4 };
		int vertexOffset = 0;
		for (int i = 0; i < this.particleCount; i++) {
			Particle particle = (Particle) list.get(i);
			Position3 position = particle.getPosition();
			int color = particle.getColor();
			float r = ((float) Color.red(color) / 255.0f);
			float g = ((float) Color.green(color) / 255.0f);
			float b = ((float) Color.blue(color) / 255.0f);
			float a = ((float) Color.alpha(color) / 255.0f);
			float width = particle.baseSize;
			float height = particle.spin;
			int sourceIndex = particle.sourceIndex;
			// sourceIndex must be a valid index into list2.
			ParticleResource particleResource = (ParticleResource) list2.get(sourceIndex);
			// Only the first particle that meets a Waiting resource schedules its upload; moving
			// it to Loading stops later particles and frames from queuing it again.
			if (ParticleResource.ResourceState.Waiting == particleResource.getState()) {
				particleResource.setState(ParticleResource.ResourceState.Loading);
				logInfo("  Waiting for resource %s", particleResource.getName());
				// This may block the caller until the resource gets a bitmap or is released, as
				// ParticleResource.getBitmap waits on its lock.
				Bitmap bitmap = particleResource.getBitmap();
				logInfo("  Animation index %d, offset %d, %d",
						Integer.valueOf(sourceIndex),
						Integer.valueOf(particleResource.getOffsetY()),
						Integer.valueOf(particleResource.getOffsetX()));
				if (bitmap != null) {
					int offset_y = particleResource.getOffsetY();
					int offset_x = particleResource.getOffsetX();
					// Uploaded on the GL thread once the texture exists
					queueTask(new Runnable() {
						@Override
						public void run() {
							// When no texture exists the task does nothing, is not queued again,
							// and leaves the resource in Loading. Because the queue runs in order,
							// queuing createTexture before bindData makes the texture exist by the
							// time this runs.
							if (ParticleRender.this.textureId != -1) {
								ParticleRender.this.loadSubTexture(bitmap, offset_y, offset_x);
								// Marking the resource Loaded also recycles its bitmap, so nothing
								// may use that bitmap after this.
								particleResource.setState(ParticleResource.ResourceState.Loaded);
							}
						}
					});
				}
			}
			float particleWidth = (float) particleResource.getWidth();
			float particleHeight = (float) particleResource.getHeight();
			// getOffsetY gives the horizontal texel offset both here and in the upload above, and
			// getOffsetX the vertical one, so the sampled cell matches the uploaded cell. For
			// example, offsets (512, 0) with a 512x512 bitmap on a 2048x2048 texture give u_offset
			// = 0.25 + 1/2048 and u_length = 0.25 - 2/2048.
			float u_start = ((float) particleResource.getOffsetY())
					/ this.textureWidth;
			float v_start = (float) particleResource.getOffsetX();
			// Half a texel inset on every side of the cell
			float offset_u = 1.0f / this.textureWidth;
			float offset_v = 1.0f / this.textureHeight;
			float u_offset = u_start + offset_u;
			float v_offset = v_start / this.textureHeight + offset_v;
			float u_length = particleWidth / this.textureWidth - offset_u * 2.0f;
			float v_length = particleHeight / this.textureHeight - offset_v * 2.0f;
			float quad_width;
			float quad_height;
			// A positive spin is used as an explicit height. Both sides are percentages of the
			// surface size, so baseSize 10 on a 1080-wide surface gives 108.
			if (height > 0.0f) {
				quad_width = (width * size_x) / 100.0f;
				quad_height = (height * size_y) / 100.0f;
			} else {
				// Keep the aspect ratio of the resource
				float scaled = (width * size_x) / 100.0f;
				// The longer side of the resource gets the scaled size: a 200x100 resource with
				// scaled 108 becomes 108x54.
				if (particleWidth > particleHeight) {
					quad_height = (particleHeight * scaled) / particleWidth;
					quad_width = scaled;
				} else {
					quad_width = (particleWidth * scaled) / particleHeight;
					quad_height = scaled;
				}
			}
			float angle = particle.angle;
			// angle is in radians; the log below converts it to degrees.
			float cos = (float) Math.cos(angle);
			float sin = (float) Math.sin(angle);
			logInfo("  particle %d, position (%f, %f, %f), rotationAngle %f", i, position.posX, position.posY,
					position.posZ, angle * 180.0f / 3.141592653589793d);
			logInfo("               size %fx%f -> %fx%f, color 0x%08X (%f, %f, %f, %f)", particle.baseSize,
					particle.spin, quad_width, quad_height, color, a, r, g, b);
			logInfo("               resource %s, offset (%d, %d), size %dx%d, texture at (%f, %f), size %fx%f",
					particleResource.getName(), particleResource.getOffsetY(), particleResource.getOffsetX(),
					particleResource.getWidth(), particleResource.getHeight(), u_offset, v_offset, u_length,
					v_length);
			// Positions are fractions of the surface, turned into pixels so that the rotation
			// happens in pixel space and a non-square surface does not skew the quad.
			float pos_x = position.posX * size_x;
			float pos_y = position.posY * size_y;
			for (int corner = 0; corner < 4; corner++) {
				float corner_x = x[corner];
				float corner_y = y[corner];
				// Rotates the corner by angle, adds the particle's pixel position, then maps
				// 0..size_x to clip space -1..1; a point at pixel x = size_x/2 lands at 0.
				this.vertexArray[(vertexOffset * 9) + 0] = ((corner_x * quad_width * cos
						+ corner_y * quad_height * sin + pos_x) / size_x - 0.5f) * 2.0f;
				// Same as x, except the factor -2 flips the axis so that pixel row 0 maps to the
				// top edge at +1.
				this.vertexArray[(vertexOffset * 9) + 1] = ((corner_x * quad_width * -sin
						+ corner_y * quad_height * cos + pos_y) / size_y - 0.5f) * -2.0f;
				this.vertexArray[(vertexOffset * 9) + 2] = 0.0f;
				this.vertexArray[(vertexOffset * 9) + 3] = u_offset + (u[corner] * u_length);
				this.vertexArray[(vertexOffset * 9) + 4] = v_offset + (v[corner] * v_length);
				this.vertexArray[(vertexOffset * 9) + 5] = r;
				this.vertexArray[(vertexOffset * 9) + 6] = g;
				this.vertexArray[(vertexOffset * 9) + 7] = b;
				this.vertexArray[(vertexOffset * 9) + 8] = a;
				vertexOffset++;
			}
			int indexOffset = i * 6;
			for (int k = 0; k < 6; k++) {
				// This runs after the corner loop, so vertexOffset already points past this
				// particle's four vertices.
				this.indexArray[indexOffset + k] = (char) (indices[k] + vertexOffset);
			}
		}
		// Only the filled part is copied. The position is reset to 0 before and after the copy so
		// that draw reads from the start.
		this.vertexBuffer.position(0);
		this.vertexBuffer.put(this.vertexArray, 0, this.particleCount * 36);
		this.vertexBuffer.position(0);
		this.indexBuffer.position(0);
		this.indexBuffer.put(this.indexArray, 0, this.particleCount * 6);
		this.indexBuffer.position(0);
		logInfo("bindData, done");
	}

	/**
	 * Allocates an empty texture of textureWidth x textureHeight with no pixel data;
	 * loadSubTexture fills the cells later. The work is deferred to the queue, so textureId
	 * changes only during the next draw.
	 */
	public void createTexture() {
		queueTask(new Runnable() {
			@Override
			public void run() {
				int[] texid = new int[1];
				GLES20.glGenTextures(1, texid, 0);
				GLES20.glBindTexture(3553, texid[0]);
				GLES20.glTexParameterf(3553, 10240, 9729.0f);
				GLES20.glTexParameterf(3553, 10241, 9729.0f);
				GLES20.glTexParameterf(3553, 10242, 33071.0f);
				GLES20.glTexParameterf(3553, 10243, 33071.0f);
				GLES20.glTexImage2D(3553, 0, 6408,
						ParticleRender.this.textureWidth,
						ParticleRender.this.textureHeight, 0, 6408, 5121,
						null);

				// On failure this throws inside draw's drain before textureId is set, so textureId
				// stays -1 and queued uploads skip the texture.
				checkGlError("createTexture");
				logDebug("createTexture, texture id %d, size %dx%d",
						Integer.valueOf(texid[0]),
						Integer.valueOf(ParticleRender.this.textureWidth),
						Integer.valueOf(ParticleRender.this.textureHeight));
				ParticleRender.this.textureId = texid[0];
			}
		});
	}

	public final void logInfo(String format, Object... ps) {
	}

	public final void logError(String format, Object... ps) {
		// Unlike checkGlError, this formats with the default locale; it tags each message with
		// logTag for this instance.
		Log.e(logTag(), String.format(format, ps));
	}

	public final void logDebug(String format, Object... ps) {
	}

	/**
	 * Must run on the GL thread. It drains queued tasks first so that texture creation and uploads
	 * happen before the texture is sampled.
	 */
	public void draw() {
		logDebug("draw, Particle Texture %d",
				Integer.valueOf(this.textureId));
		runQueuedTasks();
		// Saves the caller's blend enable flag and blend functions so they can be put back after
		// drawing; if blending was off, it is simply disabled again.
		boolean blend = GLES20.glIsEnabled(3042);
		int blen_src = 770;
		int blen_dst = 771;
		if (blend) {
			int[] b_src = new int[1];
			int[] b_dst = new int[1];
			GLES20.glGetIntegerv(32971, b_src, 0);
			GLES20.glGetIntegerv(32970, b_dst, 0);
			blen_src = b_src[0];
			blen_dst = b_dst[0];
			logDebug("draw, original blend func %d, %d", Integer.valueOf(b_src[0]),
					Integer.valueOf(b_dst[0]));
		}
		GLES20.glEnable(3042);
		// The two branches differ only in the destination factor, chosen by the replaceAlpha field
		// that loadProgram sets.
		if (this.replaceAlpha) {
			GLES20.glBlendFunc(770, 1);
		} else {
			GLES20.glBlendFunc(770, 771);
		}
		GLES20.glUseProgram(this.programId);
		// While no texture exists yet, drawing still goes ahead and the current texture binding is
		// left as it is.
		if (this.textureId != -1) {
			GLES20.glActiveTexture(33984);
			GLES20.glBindTexture(3553, this.textureId);
			GLES20.glUniform1i(this.textureLocation, 0);
		}
		// All three attributes read one interleaved buffer with a 36-byte stride (9 floats per
		// vertex). Setting the buffer position to 0, 3 and 5 floats points each attribute at the
		// position, texture coordinate and color fields.
		this.vertexBuffer.position(0);
		GLES20.glVertexAttribPointer(this.positionLocation, 3, 5126, false, 36,
				this.vertexBuffer);
		GLES20.glEnableVertexAttribArray(this.positionLocation);
		this.vertexBuffer.position(3);
		GLES20.glVertexAttribPointer(this.texCoordLocation, 2, 5126, false, 36,
				this.vertexBuffer);
		GLES20.glEnableVertexAttribArray(this.texCoordLocation);
		this.vertexBuffer.position(5);
		GLES20.glVertexAttribPointer(this.colorLocation, 4, 5126, false, 36,
				this.vertexBuffer);
		GLES20.glEnableVertexAttribArray(this.colorLocation);
		// Indices are uploaded to the element buffer again on every draw, at 2 bytes per index,
		// and the draw reads them from offset 0 of that bound buffer. Vertices come straight from
		// client memory.
		GLES20.glBindBuffer(34963, this.elementBuffer);
		this.indexBuffer.position(0);
		GLES20.glBufferData(34963, this.particleCount * 6 * 2, this.indexBuffer,
				35044);
		// Uses six indices per particle, so a particleCount of 0 draws nothing.
		GLES20.glDrawElements(4, this.particleCount * 6, 5123, 0);
		// Clears the attribute arrays and the element buffer binding so that other GL code on this
		// context is not affected.
		GLES20.glDisableVertexAttribArray(this.positionLocation);
		GLES20.glDisableVertexAttribArray(this.texCoordLocation);
		GLES20.glDisableVertexAttribArray(this.colorLocation);
		GLES20.glBindBuffer(34963, 0);
		if (!blend) {
			GLES20.glDisable(3042);
		} else {
			GLES20.glBlendFunc(blen_src, blen_dst);
		}
		logDebug("draw, done");
	}

	/**
	 * Returns the width only; after updateTextureRatio the height can differ from it.
	 */
	public int getTextureSize() {
		return this.textureWidth;
	}

	/**
	 * Returns 0 if either shader fails to compile or linking fails. Shaders are deleted once they
	 * are no longer needed.
	 */
	public final int createProgram(String vertex_shader, String fragment_shader) {
		// A link status of zero or below counts as a failure.
		int[] link_result = new int[1];
		int program_id = 0;
		int vertex = loadShader(vertex_shader, 35633);
		if (vertex == 0) {
			logError("Load Program, Vertex Shader Failed");
		} else {
			int fragment = loadShader(fragment_shader, 35632);
			if (fragment == 0) {
				logError("Load Program, Fragment Shader Failed");
				GLES20.glDeleteShader(vertex);
			} else {
				int program = GLES20.glCreateProgram();
				GLES20.glAttachShader(program, vertex);
				GLES20.glAttachShader(program, fragment);
				GLES20.glLinkProgram(program);
				GLES20.glGetProgramiv(program, 35714, link_result, 0);
				if (link_result[0] <= 0) {
					logError("Load Program, Linking Failed");
					GLES20.glDeleteProgram(program);
					GLES20.glDeleteShader(vertex);
					GLES20.glDeleteShader(fragment);
				} else {
					GLES20.glDeleteShader(vertex);
					GLES20.glDeleteShader(fragment);
					program_id = program;
				}
			}
		}
		return program_id;
	}

	/**
	 * replaceAlpha chooses which fragment shader is built, while isWhiteToAlpha sets the field
	 * that draw uses for blending. Must run on the GL thread.
	 */
	public void loadProgram(boolean replaceAlpha, boolean isWhiteToAlpha) {
		logDebug("loadProgram, bReplaceAlpha %b", replaceAlpha);
		this.replaceAlpha = isWhiteToAlpha;
		// Both fragment shaders divide the texture color by its alpha when the alpha is positive,
		// then tint the result by the vertex color. This variant also takes the output alpha from
		// the texture's red channel times the vertex alpha.
		if (replaceAlpha) {
			this.programId = createProgram(
					"precision mediump float;" +
					"attribute vec4 a_Position;" +
					"attribute vec4 a_Color;" +
					"attribute vec2 a_TextureCoordinate;" +
					"varying vec4 v_Color;" +
					"varying vec2 v_TextureCoordinate;" +
					"void main(){" +
					"gl_Position = a_Position;" +
					"gl_Position.w = 1.0;" +
					"v_TextureCoordinate = a_TextureCoordinate;" +
					"v_Color = a_Color;}",
					"precision mediump float;" +
					"uniform sampler2D inputImageTexture;" +
					"varying highp vec2 v_TextureCoordinate;" +
					"varying vec4 v_Color;" +
					"void main(){" +
					"vec4 tex = texture2D(inputImageTexture, v_TextureCoordinate);" +
					"if(tex.a>0.0){" +
						"tex.r/=tex.a;" +
						"tex.g/=tex.a;" +
						"tex.b/=tex.a;}" +
					"gl_FragColor = v_Color * tex;" +
					"gl_FragColor.a = tex.r * v_Color.a;}");
		} else {
			this.programId = createProgram(
					"precision mediump float;" +
					"attribute vec4 a_Position;" +
					"attribute vec4 a_Color;" +
					"attribute vec2 a_TextureCoordinate;" +
					"varying vec4 v_Color;" +
					"varying vec2 v_TextureCoordinate;" +
					"void main(){" +
					"gl_Position = a_Position;" +
					"gl_Position.w = 1.0;" +
					"v_TextureCoordinate = a_TextureCoordinate;" +
					"v_Color = a_Color;}",
					"precision mediump float;" +
					"uniform sampler2D inputImageTexture;" +
					"varying highp vec2 v_TextureCoordinate;" +
					"varying vec4 v_Color;" +
					"void main(){" +
					"vec4 tex = texture2D(inputImageTexture, v_TextureCoordinate);" +
					"if(tex.a>0.0){" +
						"tex.r/=tex.a;" +
						"tex.g/=tex.a;" +
						"tex.b/=tex.a;}" +
					"gl_FragColor = v_Color * tex;}");
		}
		// The locations are looked up by the attribute and uniform names used in both shader
		// sources.
		this.positionLocation = GLES20.glGetAttribLocation(this.programId,
				"a_Position");
		this.texCoordLocation = GLES20.glGetAttribLocation(this.programId,
				"a_TextureCoordinate");
		this.colorLocation = GLES20.glGetAttribLocation(this.programId,
				"a_Color");
		this.textureLocation = GLES20.glGetUniformLocation(this.programId,
				"inputImageTexture");
		// Deletes any earlier element buffer first, so a repeated call replaces it instead of
		// keeping two; draw fills the new buffer on each frame.
		if (this.elementBuffer != 0) {
			GLES20.glDeleteBuffers(1, new int[] { this.elementBuffer }, 0);
		}
		int[] ids = new int[1];
		GLES20.glGenBuffers(1, ids, 0);
		this.elementBuffer = ids[0];
	}

	/**
	 * Returns the compiled shader id. If compilation reports failure, it logs the shader info log,
	 * deletes the shader and returns 0.
	 */
	public final int loadShader(String shader, int type) {
		int[] status = new int[1];
		int shader_id = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader_id, shader);
		GLES20.glCompileShader(shader_id);
		GLES20.glGetShaderiv(shader_id, 35713, status, 0);
		if (status[0] != 0) {
			return shader_id;
		}
		logError("Load Shader Failed : %s", GLES20.glGetShaderInfoLog(shader_id));
		GLES20.glDeleteShader(shader_id);
		return 0;
	}

	/**
	 * x_offset and y_offset are texel offsets in the atlas. The bitmap must fit inside the texture
	 * at that spot, or GL reports an error and checkGlError throws.
	 */
	public void loadSubTexture(Bitmap bitmap, int x_offset, int y_offset) {
		logDebug("loadSubTexture, texture id %d, offset %d, %d, bitmap recycled %b",
				this.textureId, x_offset, y_offset, bitmap.isRecycled());
		GLES20.glBindTexture(3553, this.textureId);
		GLUtils.texSubImage2D(3553, 0, x_offset, y_offset, bitmap);
		checkGlError("loadSubTexture");
	}

	/**
	 * Resetting to -1 makes draw skip binding the texture and makes pending upload tasks do
	 * nothing.
	 */
	public void releaseTexture() {
		logDebug("releaseTexture, texture id %d", this.textureId);
		GLES20.glDeleteTextures(1, new int[] { this.textureId }, 0);
		this.textureId = -1;
	}

	public void queueTask(Runnable task) {
		this.taskQueue.add(task);
	}

	/**
	 * Runs each task on the calling thread, and tasks added during the drain run in the same call.
	 * The lock only keeps two drains apart, because queueTask adds without taking it.
	 */
	public final void runQueuedTasks() {
		synchronized (this.taskQueue) {
			while (!this.taskQueue.isEmpty()) {
				((Runnable) this.taskQueue.poll()).run();
			}
		}
	}

	/**
	 * Includes hashCode so that log lines from separate instances can be told apart.
	 */
	public final String logTag() {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append(TAG).append(" [").append(hashCode())
				.append("] ");
		return stringBuilder.toString();
	}

	/**
	 * Zeroing the ids makes repeated calls harmless and tells loadProgram that no element buffer
	 * is held.
	 */
	public void unloadProgram() {
		logDebug("unloadProgram");
		if (this.programId != 0) {
			GLES20.glDeleteProgram(this.programId);
			this.programId = 0;
		}
		if (this.elementBuffer != 0) {
			GLES20.glDeleteBuffers(1, new int[] { this.elementBuffer }, 0);
			this.elementBuffer = 0;
		}
	}

	/**
	 * Keeps the width and derives the height with integer math: width 2048 with ratio 16:9 gives
	 * 1152, and a ratio_w of 0 throws ArithmeticException. Call this before createTexture so that
	 * the allocated texture and the v coordinates in bindData use the same height.
	 */
	public void updateTextureRatio(int ratio_w, int ratio_h) {
		this.textureHeight = (this.textureWidth * ratio_h) / ratio_w;
		logDebug("updateTextureRatio, ratio %d:%d, size %dx%d", Integer.valueOf(ratio_w),
				Integer.valueOf(ratio_h), Integer.valueOf(this.textureWidth),
				Integer.valueOf(this.textureHeight));
	}
}
