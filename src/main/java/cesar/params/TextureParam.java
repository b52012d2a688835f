/*
 * A texture parameter whose image is either a supplied bitmap or one decoded from an asset path,
 * with GlTexture turning it into an OpenGL texture. Decoding runs on a shared two-thread pool,
 * while generating, uploading, binding and deleting happen on the renderer thread. A version
 * counter lets create and delete discard loads started earlier. Asset bitmaps are reference
 * counted: createTexture and each decode retain, while delete and each finished upload release,
 * and the bitmap is recycled when the count reaches zero.
 */
package cesar.params;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.util.Log;

import app.media4.PausableThreadPool;
import com.torletro.cesar.glrenderer.RendererThreadBase;
import util.DebugInfo;
import app.util.IoUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class TextureParam extends Param {
	
	public static final String logTag = "o";
	
	/** Use CallerRunsPolicy to not discard tasks, with a queue of 1000 */
	public static final PausableThreadPool executor = new PausableThreadPool(2, 2, 1000L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(1000));
	static {
		executor.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());
	}
	
	private static void trace(String format, Object... args) {
	}
	
	public Resources resources;
	
	public String resourceName;
	
	public final Object lock = new Object();
	
	public String path = null;
	
	public Bitmap bitmap = null;
	
	/**
	 * True for a supplied bitmap; retain and release then return early, so release never recycles
	 * that bitmap.
	 */
	public boolean fromBitmap = false;
	
	public final AtomicInteger refCount = new AtomicInteger(0);
	
	public TextureParam(Resources resources, String resourceName) {
		this(resources, resourceName, ParamType.TEXTURE.code);
	}
	
	public TextureParam(Resources resources, String resourceName, int index) {
		super(index);
		this.resources = resources;
		this.resourceName = resourceName;
		trace(describe());
	}
	
	public TextureParam(Bitmap bitmap) {
		super(ParamType.TEXTURE.code);
		this.bitmap = bitmap;
		
		this.fromBitmap = bitmap != null;
		
		trace(describe());
	}
	
	public TextureParam(TextureParam p) {
		super(p);
		resources = p.resources;
		resourceName = p.resourceName;
		
		bitmap = p.bitmap;
		// A copy that inherits any bitmap, including one decoded from an asset, is treated as
		// supplied and does no reference counting.
		fromBitmap = bitmap != null;
		
		path = p.path;
		
		trace(describe());
	}
	
	@Override
	public Param copy() {
		return new TextureParam(this);
	}

	@Override
	public ParamType getType() {
		return ParamType.TEXTURE;
	}

	@Override
	public void setAmount(float v) {
		
	}
	
	/**
	 * Each texture holds one reference, released by GlTexture.delete.
	 */
	@Override
	public TextureBase createTexture() {
		retain();
		return new GlTexture(this, this.getName());
	}

	@Override
	public String describe() {
		return String.format(Locale.US, "[GLFXParamTexture(%d) %s, adjustable %b]", index, uniformName, adjustable);
	}

	public void setPath(String path) {
		this.path = path;
	}
	
	public final void retain() {
		if (fromBitmap) return;
		
		refCount.incrementAndGet();
	}
	
	public final void release() {
		if (fromBitmap) return;
		
		// The shared lock keeps recycling from interleaving with decodeBitmap, which loads and
		// retains under the same lock. A count at or below zero recycles the bitmap.
		synchronized (lock) {
			if (refCount.decrementAndGet() > 0) return;
			
			if (null != bitmap) {
				bitmap.recycle();
				bitmap = null;
			}
		}
	}

	/**
	 * Returns the cached bitmap unless it was recycled; otherwise it decodes path from the assets
	 * and caches the result. Yields null when resources or assets are missing or the asset cannot
	 * be opened, and rethrows OutOfMemoryError with DebugInfo text and the path.
	 */
	public Bitmap loadBitmap() {
		if (null != bitmap && !bitmap.isRecycled()) return bitmap;
		
		InputStream stream = null;
		try {
			if (resources == null || resources.getAssets() == null) return null;
			stream = resources.getAssets().open(path);
		}
		catch (IOException e) {
			Log.e(logTag, e.toString());
		}
		if (null == stream) return null;
		
		try {
			bitmap = BitmapFactory.decodeStream(stream);
			return bitmap;
		}
		catch (OutOfMemoryError e) {
			throw new OutOfMemoryError(DebugInfo.getInfo() + " Path: " + path);
		}
		finally {
			IoUtils.closeQuietly(stream);	
		}
	}
	
	
	/**
	 * OpenGL texture for TextureParam.
	 */
	public static class GlTexture extends TextureBase {

		private final TextureParam param;
		/**
		 * Bumped by create and delete. Each load captures it, and uploads or errors carrying an
		 * older value are dropped.
		 */
		public int version;
		/**
		 * One slot for glGenTextures and glDeleteTextures; -1 means no texture is held.
		 */
		public int[] textureIds = new int[] { -1 };
		public boolean ready = false;
		
		/**
		 * Handed to the renderer with each upload; when run it sets ready, after which bind and
		 * scheduleLoad skip loading.
		 */
		public Runnable readyCallback = new MarkReadyRunnable(this);
		
		public GlTexture(TextureParam param, String name) {
			super(name);
			this.param = param;
		}

		/**
		 * Delete the texture. This should only be called on the render thread because deleteTextures is called.
		 * 
		 * Caution: must call in the render thread!
		 */
		@Override
		public void delete() {
			// Advancing the version first makes any load still in flight skip its upload.
			version++;
			
			// Delete GL resource
			GLES20.glDeleteTextures(1, textureIds, 0);
			
			textureIds[0] = -1;
			
			ready = false;
			
			releaseTexture(param);
		}
		
		/**
		 * Bind the texture for a Program. If the texture is not uploaded yet, it is decoded and uploaded
		 * synchronously first, then bound to the next texture unit.
		 * 
		 * Caution: must call in the render thread!
		 * 
		 * @param programId The Program ID
		 */
		@Override
		public void bind(int programId) {
			// Loads synchronously, blocking this thread until the bitmap is decoded and uploaded;
			// the current thread must be a RendererThreadBase.
			if (!ready) {
				// the texture can be used before uploaded
				RendererThreadBase renderer = (RendererThreadBase) Thread.currentThread();
				scheduleLoad(renderer, false);
			}
			
			// The render state works as a running texture-unit counter: with state 0 this bind
			// uses GL_TEXTURE0 and leaves 1 for the next bind.
			final int textureUnit = RendererThreadBase.getRenderState();
			RendererThreadBase.setRenderState(RendererThreadBase.getRenderState() + 1);
			GLES20.glUniform1i(GLES20.glGetUniformLocation(programId, uniformName), textureUnit);
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + textureUnit);
			
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[0]);
		}

		@Override
		public void onDetach() {
			
		}

		private void uploadIfCurrent(int uploadVersion, RendererThreadBase renderer, Bitmap textureBitmap) {
            if (uploadVersion != version) return; // skip a stale upload
            
			// texture upload on GL render thread
    		renderer.uploadBitmapTexture(textureBitmap, textureIds[0], false, readyCallback);
		}
		
		/**
		 * Decode the bitmap as a GL texture and retain it. The upload future releases it when done.
		 * 
		 * @return decoded bitmap
		 */
		private Bitmap decodeBitmap() {
			synchronized(TextureParam.getLock(param)) {
				Bitmap textureBitmap = param.loadBitmap();
				if (null == textureBitmap || textureBitmap.isRecycled()) {
					throw new IllegalStateException("Unable to decode GL texture: " + TextureParam.getPath(param));
				}
				
				retainTexture(param);
				return textureBitmap;
			}
		}
		
		/**
		 * Runs on the renderer as a queued event. Failures from a stale load are swallowed, so a
		 * replaced texture raises nothing.
		 */
		private void reportError(int uploadVersion, Throwable cause) {
			if (uploadVersion != version) return;

			if (cause instanceof Error) throw (Error) cause;
			throw new IllegalStateException("Async GL texture upload failed", cause);
		}
		
		/**
		 * Executes the decode on the pool thread. In async mode the same thread then waits for the
		 * result and queues the upload; in sync mode the render thread waits instead, so nothing
		 * more is done here.
		 */
		private void runUpload(FutureTask<Bitmap> decodeFuture, final boolean async, final RendererThreadBase renderer, final int uploadVersion) {
			decodeFuture.run();
			if (async) {
				try { 
					awaitUpload(renderer, decodeFuture, true, uploadVersion);
				} catch (RuntimeException | Error e) {
					// Report failure to the GL thread, or log if the renderer has already stopped.
					try { renderer.queueEvent(() -> reportError(uploadVersion, e), true); }
					catch (IllegalStateException ise) { Log.w(logTag, "Texture upload failed after GL renderer stopped", e);}
				}
			}
		}

		/**
		 * Blocks until decodeFuture yields a bitmap, retrying after interrupts and restoring the
		 * interrupt flag at the end. Decode failures are unwrapped: Errors pass through, and
		 * others become IllegalStateException.
		 */
		private void awaitUpload(
				final RendererThreadBase renderer, 
				final FutureTask<Bitmap> decodeFuture, 
				final boolean async, 
				final int uploadVersion) 
		{
			boolean interrupted = false;		
			Bitmap textureBitmap;
			try {
				textureBitmap = null;
				while (null == textureBitmap) {
					try { 
						textureBitmap = decodeFuture.get();
					} catch (InterruptedException e) {
						interrupted = true;
					} catch (ExecutionException e) {
						Throwable cause = e.getCause();
						if (cause instanceof Error) throw (Error) cause;
						throw new IllegalStateException("GL texture decode failed", cause);
					}
				}				
				final Bitmap finalTextureBitmap = textureBitmap;
				// If queueing fails, cancelling still completes the future, so done releases the
				// reference taken during decode.
				UploadFuture uploadFuture = new UploadFuture(this, 
						() -> uploadIfCurrent(uploadVersion, renderer, finalTextureBitmap));
				if (async) {
					try { renderer.queueEvent(uploadFuture, true); }
					catch (RuntimeException | Error e) {
						uploadFuture.cancel(false);
						throw e;
					}
				} else {
					uploadFuture.run();
				}
			} finally {
				if (interrupted) Thread.currentThread().interrupt();
			}
		}
		
		/**
		 * Generate the GL texture and upload the bitmap to it.
		 * 
		 * Caution: must call in the render thread!
		 * 
		 * @param execAsync If set to true, the bitmap is decoded in a background thread and the upload is queued to the renderer.
		 */
		@Override
		public void create(boolean execAsync) {
			// purge old version queries
			version++;
			
			// generate new texture
			GLES20.glGenTextures(1, textureIds, 0);
			
			RendererThreadBase renderer = (RendererThreadBase) Thread.currentThread();
			scheduleLoad(renderer, execAsync);
		}

		private void scheduleLoad(final RendererThreadBase renderer, final boolean execAsync) {
			if (ready) return; // already uploaded
			
			// Captured before the decode starts so that later create or delete calls mark this
			// load stale.
			final int uploadVersion = version;
			FutureTask<Bitmap> decodeFuture = new FutureTask<>(() -> decodeBitmap());
			
			executor.execute(() -> {
				runUpload(decodeFuture, execAsync, renderer, uploadVersion);
			});		
			// In sync mode the decode is still submitted to the pool and this thread blocks on its
			// result; when the pool queue is full, the rejection policy runs it on this thread
			// instead.
			if (!execAsync) {
				awaitUpload(renderer, decodeFuture, false, uploadVersion);
			}
		}
		
	}
	
	/**
	 * Wraps one upload so the decode-time reference is released exactly once however the upload
	 * ends, since done runs after normal completion, failure or cancellation.
	 */
	public static class UploadFuture extends FutureTask<Void> {

		private final GlTexture texture;

		public UploadFuture(GlTexture texture, Runnable uploadRunnable) {
			super(uploadRunnable, null);
			this.texture = texture;
		}

		@Override
		public void done() {
			releaseTexture(texture.param);
		}
		
		@Override
		public void run() {
			// get surfaces what the upload threw: Errors as they are and others wrapped, while
			// cancellation is ignored.
			super.run();
			try {
				get();
			} catch (CancellationException e) {
				// a cancelled upload is not an error
			} catch (ExecutionException e) {
				Throwable cause = e.getCause();
				if (cause instanceof Error) throw (Error) cause;
				throw new IllegalStateException("GL texture upload failed", cause);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new IllegalStateException("Interrupted completing GL texture upload", e);
			}
		}

	}
	
	public static class MarkReadyRunnable implements Runnable {

		private final GlTexture texture;

		public MarkReadyRunnable(GlTexture texture) {
			this.texture = texture;
		}

		@Override
		public void run() {
			texture.ready = true;
		}
	
	}

	/**
	 * These static accessors let the nested texture classes reach the param's counting, lock and
	 * path.
	 */
	public static void releaseTexture(TextureParam param) {
		param.release();
	}

	public static void retainTexture(TextureParam param) {
		param.retain();
	}

	public static PausableThreadPool getExecutor() {
		return executor;
	}

	public static String getTag() {
		return logTag;
	}

	public static Object getLock(TextureParam param) {
		return param.lock;
	}

	public static String getPath(TextureParam param) {
		return param.path;
	}

}
