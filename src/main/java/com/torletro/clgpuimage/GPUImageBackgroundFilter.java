/*
 * Blends the incoming frame texture with up to two uploaded images and, optionally, a per-pixel
 * segment mask, using OpenGL ES 2.0. Setters only record flags and hand GL work to runOnDraw, and
 * onDraw first calls runPendingOnDrawTasks, so uploads take effect before the next frame is
 * composed. With a mask, the segment map goes either straight to the shader or through two
 * offscreen passes of a filter group whose framebuffers onOutputSizeChanged creates. onDraw also
 * serves one-shot capture requests, filling FrameInfo records under their own locks and waking
 * waiters with notifyAll. onInit must run before drawing to look up shader locations; onDestroy
 * frees every GL object this class owns.
 */
package com.torletro.clgpuimage;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.util.Log;

import com.torletro.clgpuimage.alignment.FrameAlignment;
import com.torletro.clgpuimage.alignment.FrameAlignment.AlignMode;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class GPUImageBackgroundFilter extends BaseFilter {
    private int staticPremultipliedUniform;
    /**
     * Written by the image setters and clear methods, and read during drawing; volatile makes a
     * write from one thread visible to the next read on another.
     */
    private volatile boolean hasBackgroundImage;
    private volatile boolean hasForegroundImage;
    private boolean animatedPremultiplied;
    private boolean staticPremultiplied;
    private ByteBuffer maskCoordBuffer;
    private ByteBuffer animatedCoordBuffer;
    private ByteBuffer staticCoordBuffer;
    private int backgroundWidth;
    private int backgroundHeight;
    private int foregroundWidth;
    private int foregroundHeight;
    /**
     * Which of these two buffers an uploaded image lands in depends on useMask, not on whether it
     * was set as background or foreground.
     */
    private ByteBuffer backgroundBuffer;
    private ByteBuffer foregroundBuffer;
    /**
     * GL texture ids use -1 for "none"; onDestroy and the clear methods reset them to it.
     */
    private int segmentMapTexture = -1;
    private int backgroundTexture = -1;
    private int foregroundTexture = -1;
    private int emptyTexture = -1;
    private final BackgroundLayerFilter passthroughFilter = new BackgroundLayerFilter();
    /**
     * orientation and displayRotation are compared modulo 360 to derive a relative rotation of 0,
     * 90, 180 or 270.
     */
    private int orientation = 90;
    private int displayRotation = 90;
    private final Object metadataLock = new Object();
    private final Object enabledLock = new Object();
    private final Object foregroundLock = new Object();
    private final Object backgroundLock = new Object();
    private final Object maskLock = new Object();
    private final Object stateLock = new Object();
    private boolean useMask;
    private boolean singlePass;
    private FilterGroup multiPassGroup;
    private FloatBuffer positionBuffer;
    private FloatBuffer textureCoordBuffer;
    private final BackgroundData backgroundData;
    private int maskCoordAttrib;
    private int animatedCoordAttrib;
    private int staticCoordAttrib;
    private int maskTextureUniform;
    private int animatedTextureUniform;
    private int staticTextureUniform;
    private int animatedPremultipliedUniform;
    /**
     * The four corners of the unit square in triangle-strip order: (0,0), (1,0), (0,1), (1,1).
     */
    protected static final float[] TEXTURE_COORDS = {0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 1.0F, 1.0F, 1.0F};
    /**
     * Two offscreen targets for the multi-pass mask path; framebuffers[i] renders into
     * blendTextures[i].
     */
    private int[] framebuffers;
    private int[] blendTextures;
    private StateHolder currentState;
    /**
     * Capture requests are placed in pendingState; onDraw moves them into currentState under
     * stateLock, so each request is served by a single frame.
     */
    private StateHolder pendingState;
    private FrameInfo backgroundInfo;
    private FrameInfo foregroundInfo;
    private FrameInfo maskInfo;

    /**
     * type 0 builds coordinates for the background (animated) image and any other value for the
     * foreground (static) image, both fitted to the output size by FrameAlignment.
     */
    private void updateTextureCoords(int type, AlignMode align) {
        float[] textureCoords;
        if (type == 0) {
            textureCoords = FrameAlignment.computeAlignment(align, this.backgroundWidth, this.backgroundHeight, this.getOutputWidth(), this.getOutputHeight());
        } else {
            textureCoords = FrameAlignment.computeAlignment(align, this.foregroundWidth, this.foregroundHeight, this.getOutputWidth(), this.getOutputHeight());
        }
        // Reads the alignment result as x0, y0, x1, y1 and expands it into four strip vertices in
        // TEXTURE_COORDS order; for example {0,0,1,1} yields exactly TEXTURE_COORDS.
        float[] coords = new float[]{textureCoords[0], textureCoords[1], textureCoords[2], textureCoords[1], textureCoords[0], textureCoords[3], textureCoords[2], textureCoords[3]};
        // A direct native-order buffer is needed because GLES20 reads vertex data straight from
        // its memory.
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(coords.length * 4).order(ByteOrder.nativeOrder());
        FloatBuffer coordBuffer = byteBuffer.asFloatBuffer();
        coordBuffer.put(coords);
        // The float view is flipped, but the ByteBuffer that is stored keeps position 0, which is
        // what the draw code passes to glVertexAttribPointer.
        coordBuffer.flip();
        if (type == 0) {
            this.animatedCoordBuffer = byteBuffer;
        } else {
            this.staticCoordBuffer = byteBuffer;
        }
    }

    /**
     * Copies the first count elements from index 0 of src into index 0 of dst; both must be arrays
     * of matching type.
     */
    protected static void copyArray(Object src, Object dst, int count) {
        System.arraycopy(src, 0, dst, 0, count);
    }

    // Reorders the mask texture coordinates according to the rotation relative to the orientation.
    private void rotateMaskCoords(float[] textureCoords, int rotation) {
        float[] coords;
        // Each branch permutes whole vertices (pairs of floats). With orientation 90 and rotation
        // 0, (90+270)%360 is 0, so the output order is vertex 2, 0, 3, 1: (0,1), (0,0), (1,1),
        // (1,0).
        if (rotation == (this.orientation + 270) % 360) {
            coords = new float[]{textureCoords[4], textureCoords[5], textureCoords[0], textureCoords[1], textureCoords[6], textureCoords[7], textureCoords[2], textureCoords[3]};
        } else if (rotation == (this.orientation + 180) % 360) {
            coords = new float[]{textureCoords[6], textureCoords[7], textureCoords[4], textureCoords[5], textureCoords[2], textureCoords[3], textureCoords[0], textureCoords[1]};
        } else if (rotation == (this.orientation + 90) % 360) {
            coords = new float[]{textureCoords[2], textureCoords[3], textureCoords[6], textureCoords[7], textureCoords[0], textureCoords[1], textureCoords[4], textureCoords[5]};
        } else {
            coords = new float[]{textureCoords[0], textureCoords[1], textureCoords[2], textureCoords[3], textureCoords[4], textureCoords[5], textureCoords[6], textureCoords[7]};
        }
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(coords.length * 4).order(ByteOrder.nativeOrder());
        FloatBuffer coordBuffer = byteBuffer.asFloatBuffer();
        coordBuffer.put(coords);
        coordBuffer.flip();
        this.maskCoordBuffer = byteBuffer;
    }

    /**
     * Can be called repeatedly: the arrays are set to null after deletion, so a later call does
     * nothing.
     */
    private void releaseFramebuffers() {
        if (this.blendTextures != null) {
            GLES20.glDeleteTextures(this.blendTextures.length, this.blendTextures, 0);
            this.blendTextures = null;
        }
        if (this.framebuffers != null) {
            GLES20.glDeleteFramebuffers(this.framebuffers.length, this.framebuffers, 0);
            this.framebuffers = null;
        }
    }

    /**
     * Returns (displayRotation - orientation) mod 360 when it is a multiple of 90, otherwise 0.
     * For example, orientation 90 and displayRotation 0 give 270, and the defaults 90 and 90 give
     * 0.
     */
    private int computeDisplayRotation() {
        if (this.displayRotation == (this.orientation + 270) % 360) {
            return 270;
        } else if (this.displayRotation == (this.orientation + 180) % 360) {
            return 180;
        } else {
            return this.displayRotation == (this.orientation + 90) % 360 ? 90 : 0;
        }
    }

    /**
     * Takes effect for mask coordinates only at the next rotateMaskCoords call and for capture
     * rotation at the next capture.
     */
    public void setOrientation(int angle) {
        this.orientation = angle;
    }

    @Override
    public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        // Runs the queued uploads first, so textures and coordinate buffers set since the last
        // frame are used by this one.
        this.runPendingOnDrawTasks();
        if (!this.isInitialized()) {
            return;
        }
        // Takes the pending request and resets it in one locked step, so a request made during
        // this frame is kept for the next frame rather than lost.
        synchronized (this.stateLock) {
            this.currentState.state = this.pendingState.state;
            this.pendingState.state = GPUImageBackgroundFilter.CaptureState.NONE;
        }

        // The CAPTURE_FOREGROUND state fills backgroundInfo, and the CAPTURE_BACKGROUND state
        // fills foregroundInfo and, on the multi-pass path, maskInfo.
        boolean captureBackground = this.currentState.state == GPUImageBackgroundFilter.CaptureState.CAPTURE_FOREGROUND;
        boolean captureForeground = this.currentState.state == GPUImageBackgroundFilter.CaptureState.CAPTURE_BACKGROUND;

        if (captureBackground) {
            Log.d("BackgroundFilter", "Get background info");
            synchronized (this.backgroundLock) {
                this.backgroundInfo = new FrameInfo();
                // Dimensions come from the background image when one is set and from the
                // foreground image otherwise.
                this.backgroundInfo.width = this.hasBackgroundImage ? this.backgroundWidth : this.foregroundWidth;
                this.backgroundInfo.height = this.hasBackgroundImage ? this.backgroundHeight : this.foregroundHeight;
                // Holds the same buffer object as backgroundBuffer rather than a copy, so a later
                // upload that replaces that field does not change the buffer already handed out.
                this.backgroundInfo.data = this.backgroundBuffer;
                this.backgroundInfo.kind = 0;
                this.backgroundInfo.rotation = this.computeDisplayRotation();
                // Wakes every thread waiting on backgroundLock; the waiter reads backgroundInfo
                // while holding the same lock.
                this.backgroundLock.notifyAll();
            }
        }

        if (captureForeground) {
            Log.d("BackgroundFilter", "Get foreground info");
            synchronized (this.foregroundLock) {
                this.foregroundInfo = new FrameInfo();
                this.foregroundInfo.width = this.hasBackgroundImage ? this.backgroundWidth : this.foregroundWidth;
                this.foregroundInfo.height = this.hasBackgroundImage ? this.backgroundHeight : this.foregroundHeight;
                this.foregroundInfo.data = this.foregroundBuffer;
                this.foregroundInfo.kind = 0;
                this.foregroundInfo.rotation = this.computeDisplayRotation();
                this.foregroundLock.notifyAll();
            }
        }

        int[] originalFBO = new int[1];
        // Remembers the framebuffer bound on entry so each offscreen pass can bind it again
        // afterwards.
        GLES20.glGetIntegerv(36006, originalFBO, 0);
        // With no images set, the frame is drawn unchanged through passthroughFilter and none of
        // the blend shader's uniforms are touched.
        if (!this.hasBackgroundImage && !this.hasForegroundImage) {
            GLES20.glBindFramebuffer(36160, originalFBO[0]);
            this.passthroughFilter.onDraw(textureId, cubeBuffer, textureBuffer);
        } else {
            // Clears the current target to transparent black before the blend draw covers it.
            GLES20.glClearColor(0.0F, 0.0F, 0.0F, 0.0F);
            GLES20.glClear(16384);
            if (this.useMask) {
                // Falls back to sampling the raw segment map when framebuffers have not yet been
                // created by onOutputSizeChanged.
                if (!this.singlePass && this.framebuffers != null && this.blendTextures != null) {
                    // Run the segment map through the two group passes, each into its own framebuffer.
                    int nextTexture = this.segmentMapTexture;

                    for (int i = 0; i < 2; ++i) {
                        BackgroundLayerFilter filter = (BackgroundLayerFilter) this.multiPassGroup.getFilters().get(i);
                        GLES20.glBindFramebuffer(36160, this.framebuffers[i]);
                        GLES20.glClearColor(0.0F, 0.0F, 0.0F, 0.0F);
                        GLES20.glClear(16384);
                        filter.onDraw(nextTexture, this.positionBuffer, this.textureCoordBuffer);
                        GLES20.glBindFramebuffer(36160, originalFBO[0]);
                        // Pass 1 reads the output of pass 0, so after the loop blendTextures[1]
                        // holds the processed mask.
                        nextTexture = this.blendTextures[i];
                    }

                    if (captureForeground) {
                        Log.d("BackgroundFilter", "Get mask info");
                        synchronized (this.maskLock) {
                            this.maskInfo = new FrameInfo();
                            this.maskInfo.width = this.getOutputWidth();
                            this.maskInfo.height = this.getOutputHeight();
                            this.maskInfo.rotation = this.computeDisplayRotation();
                            // RGBA at one byte per channel needs width * height * 4 bytes; a
                            // 720x1280 output takes 3,686,400 bytes.
                            ByteBuffer buffer = ByteBuffer.allocateDirect(this.getOutputWidth() * this.getOutputHeight() * 4);
                            buffer.rewind();
                            // Reads from the second pass's framebuffer, which holds the final
                            // processed mask, then restores the entry framebuffer.
                            GLES20.glBindFramebuffer(36160, this.framebuffers[1]);
                            GLES20.glReadPixels(0, 0, this.getOutputWidth(), this.getOutputHeight(), 6408, 5121, buffer);
                            GLES20.glBindFramebuffer(36160, originalFBO[0]);
                            this.maskInfo.data = buffer;
                            this.maskLock.notifyAll();
                        }
                    }

                    GLES20.glClearColor(0.0F, 0.0F, 0.0F, 0.0F);
                    GLES20.glClear(16384);
                    GLES20.glUseProgram(this.getProgram());
                    // The mask is bound on texture unit 5, which matches the value 5 given to
                    // maskTextureUniform below.
                    GLES20.glActiveTexture(33989);
                    GLES20.glBindTexture(3553, this.blendTextures[1]);
                } else {
                    GLES20.glUseProgram(this.getProgram());
                    GLES20.glActiveTexture(33989);
                    GLES20.glBindTexture(3553, this.segmentMapTexture);
                }

                GLES20.glUniform1i(this.maskTextureUniform, 5);
                GLES20.glEnableVertexAttribArray(this.maskCoordAttrib);
                // Position is reset because glVertexAttribPointer reads from the buffer's current
                // position.
                this.maskCoordBuffer.position(0);
                GLES20.glVertexAttribPointer(this.maskCoordAttrib, 2, 5126, false, 0, this.maskCoordBuffer);
            } else {
                // Without a mask, the blend program runs with only the frame and image textures.
                GLES20.glUseProgram(this.getProgram());
            }

            cubeBuffer.position(0);
            GLES20.glVertexAttribPointer(this.glAttribPosition, 2, 5126, false, 0, cubeBuffer);
            GLES20.glEnableVertexAttribArray(this.glAttribPosition);
            textureBuffer.position(0);
            GLES20.glVertexAttribPointer(this.glAttribTextureCoordinate, 2, 5126, false, 0, textureBuffer);
            GLES20.glEnableVertexAttribArray(this.glAttribTextureCoordinate);
            // A textureId of -1 means no input frame; nothing is bound to unit 0 and its sampler
            // keeps whatever was bound before.
            if (textureId != -1) {
                GLES20.glActiveTexture(33984);
                GLES20.glBindTexture(3553, textureId);
                GLES20.glUniform1i(this.glUniformTexture, 0);
            }

            // Binds the two image textures, their coordinate attributes and the premultiplied
            // flags before the single draw call.
            this.bindAuxTextures();
            // Draws the full-screen quad as a four-vertex strip; the shader blends every pixel in
            // this one draw.
            GLES20.glDrawArrays(5, 0, 4);
            GLES20.glDisableVertexAttribArray(this.glAttribPosition);
            GLES20.glDisableVertexAttribArray(this.glAttribTextureCoordinate);
            GLES20.glBindTexture(3553, 0);
        }
    }

    public void setMetadata(BackgroundData metadata) {
        // Serialises metadata updates, since Copy reuses backgroundData's arrays.
        synchronized (this.metadataLock) {
            this.backgroundData.Copy(metadata);
            if (this.backgroundData.m_is_enabled && this.backgroundData.m_segment_map_data != null) {
                Log.d("BackgroundFilter", "Get metadata: rotation=" + this.backgroundData.m_rotation + ", flip=" + this.backgroundData.m_is_flip);
                // Mask coordinates are rebuilt from the rotation that arrives with each metadata
                // update.
                this.rotateMaskCoords(TEXTURE_COORDS, this.backgroundData.m_rotation);
                // The map is cloned because the upload runs later, and a following Copy into a map
                // of the same size would overwrite the shared array before the upload reads it.
                this.setSegmentMap(ByteBuffer.wrap(this.backgroundData.m_segment_map_data.clone()), this.backgroundData.m_segment_map_width, this.backgroundData.m_segment_map_height);
            }

        }
    }

    /** The hair-dye data of the first face comes along with the frame; only the background data is drawn here. */
    public void updateData(BackgroundData data, CLMakeupLiveHairDyeFilter.HairDyeData hairDyeData) {
        // Only the background data reaches the filter; the hair-dye argument is ignored.
        setMetadata(data);
    }

    /**
     * The buffer must be a ByteBuffer, since the queued task casts it; a null buffer is ignored
     * and changes no state.
     */
    public void setBackgroundImage(final Buffer buffer, final int width, final int height, final AlignMode align, final boolean isPremultiplied) {
        if (buffer != null) {
            // Set at once, before the queued upload runs, so hasImages reports true immediately.
            this.hasBackgroundImage = true;
            this.runOnDraw(new Runnable() {
                @Override
                public void run() {
                    if (GPUImageBackgroundFilter.this.useMask) {
                        GPUImageBackgroundFilter.this.foregroundBuffer = (ByteBuffer) buffer;
                    } else {
                        GPUImageBackgroundFilter.this.backgroundBuffer = (ByteBuffer) buffer;
                    }

                    GPUImageBackgroundFilter.this.backgroundWidth = width;
                    GPUImageBackgroundFilter.this.backgroundHeight = height;
                    GPUImageBackgroundFilter.this.animatedPremultiplied = isPremultiplied;
                    // rewind makes the upload read from the start regardless of the caller's
                    // position; the previous texture id is passed in with the new data.
                    GPUImageBackgroundFilter.this.backgroundTexture = TextureLoader.loadTexture(buffer.rewind(), width, height, GPUImageBackgroundFilter.this.backgroundTexture);
                    // Must follow the width and height assignments, because updateTextureCoords
                    // fits the image using those fields.
                    GPUImageBackgroundFilter.this.updateTextureCoords(0, align);
                }
            });
        }
    }

    public void setSegmentMap(final ByteBuffer buffer, final int width, final int height) {
        if (buffer != null) {
            this.runOnDraw(new Runnable() {
                @Override
                public void run() {
                    // The segment map is uploaded with loadByteTexture, separately from the RGBA
                    // image uploads, and replaces the previous segment texture.
                    GPUImageBackgroundFilter.this.segmentMapTexture = TextureLoader.loadByteTexture(buffer, width, height, GPUImageBackgroundFilter.this.segmentMapTexture);
                }
            });
        }
    }

    public void setEnabled(boolean enabled) {
        synchronized (this.enabledLock) {

        }
    }

    public void setDisplayRotation(int rotation) {
        this.displayRotation = rotation;
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        // The passthrough filter and filter group are resized together with this filter, so their
        // viewports stay consistent.
        super.onOutputSizeChanged(width, height);
        this.passthroughFilter.onOutputSizeChanged(width, height);
        // Offscreen targets exist only on the multi-pass mask path; they are rebuilt at each size
        // change so that their size always equals the output.
        if (this.useMask && !this.singlePass) {
            this.multiPassGroup.onOutputSizeChanged(width, height);
            if (this.framebuffers != null) {
                this.releaseFramebuffers();
            }

            this.framebuffers = new int[2];
            this.blendTextures = new int[2];
            int[] originalFBO = new int[1];
            GLES20.glGetIntegerv(36006, originalFBO, 0);

            for (int i = 0; i < 2; ++i) {
                GLES20.glGenFramebuffers(1, this.framebuffers, i);
                GLES20.glGenTextures(1, this.blendTextures, i);
                GLES20.glBindTexture(3553, this.blendTextures[i]);
                // Allocates an RGBA texture of the output size with no initial contents; it
                // becomes the colour target of framebuffer i.
                GLES20.glTexImage2D(3553, 0, 6408, width, height, 0, 6408, 5121, (Buffer) null);
                // Sets filtering and edge handling before attaching, so that a later pass sampling
                // this texture gets defined results.
                GLES20.glTexParameterf(3553, 10240, 9729.0F);
                GLES20.glTexParameterf(3553, 10241, 9729.0F);
                GLES20.glTexParameterf(3553, 10242, 33071.0F);
                GLES20.glTexParameterf(3553, 10243, 33071.0F);
                GLES20.glBindFramebuffer(36160, this.framebuffers[i]);
                GLES20.glFramebufferTexture2D(36160, 36064, 3553, this.blendTextures[i], 0);
                GLES20.glBindTexture(3553, 0);
                GLES20.glBindFramebuffer(36160, 0);
            }
        }

    }

    /**
     * Mirrors setBackgroundImage for the foreground image, which the shader samples as the static
     * texture on unit 4.
     */
    public void setForegroundImage(final Buffer buffer, final int width, final int height, final AlignMode align, final boolean isPremultiplied) {
        if (buffer != null) {
            this.hasForegroundImage = true;
            this.runOnDraw(new Runnable() {
                @Override
                public void run() {
                    if (GPUImageBackgroundFilter.this.useMask) {
                        GPUImageBackgroundFilter.this.foregroundBuffer = (ByteBuffer) buffer;
                    } else {
                        GPUImageBackgroundFilter.this.backgroundBuffer = (ByteBuffer) buffer;
                    }

                    GPUImageBackgroundFilter.this.foregroundWidth = width;
                    GPUImageBackgroundFilter.this.foregroundHeight = height;
                    GPUImageBackgroundFilter.this.staticPremultiplied = isPremultiplied;
                    // Rewinds the buffer and uploads it, passing the previous foreground texture
                    // id.
                    GPUImageBackgroundFilter.this.foregroundTexture = TextureLoader.loadTexture(buffer.rewind(), width, height, GPUImageBackgroundFilter.this.foregroundTexture);
                    // Coordinates are computed from the foreground dimensions set just above.
                    GPUImageBackgroundFilter.this.updateTextureCoords(1, align);
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        // GL objects are released before super.onDestroy, while this filter's context is still in
        // use.
        this.releaseFramebuffers();
        this.passthroughFilter.destroy();
        if (this.useMask && !this.singlePass) {
            this.multiPassGroup.destroy();
        }

        // Deletes all four image-related textures in one call and then marks each id as unset.
        GLES20.glDeleteTextures(4, new int[]{this.segmentMapTexture, this.backgroundTexture, this.foregroundTexture, this.emptyTexture}, 0);
        this.segmentMapTexture = -1;
        this.backgroundTexture = -1;
        this.foregroundTexture = -1;
        this.emptyTexture = -1;
        this.foregroundBuffer = null;
        this.backgroundBuffer = null;
        super.onDestroy();
    }

    @Override
    protected void bindAuxTextures() {
        super.bindAuxTextures();
        // The shader multiplies rgb by max(alpha, flag): a flag of 1 leaves colours as given, 0
        // premultiplies them by alpha.
        GLES20.glUniform1i(this.animatedPremultipliedUniform, this.animatedPremultiplied ? 1 : 0);
        GLES20.glUniform1i(this.staticPremultipliedUniform, this.staticPremultiplied ? 1 : 0);
        GLES20.glActiveTexture(33987);
        // With no background image, the shared empty texture is bound, so the sampler still reads
        // a valid texture.
        GLES20.glBindTexture(3553, this.hasBackgroundImage ? this.backgroundTexture : this.emptyTexture);
        GLES20.glUniform1i(this.animatedTextureUniform, 3);
        GLES20.glEnableVertexAttribArray(this.animatedCoordAttrib);
        // Coordinate buffers always exist, since the constructor builds both before any draw.
        this.animatedCoordBuffer.position(0);
        GLES20.glVertexAttribPointer(this.animatedCoordAttrib, 2, 5126, false, 0, this.animatedCoordBuffer);
        GLES20.glActiveTexture(33988);
        GLES20.glBindTexture(3553, this.hasForegroundImage ? this.foregroundTexture : this.emptyTexture);
        GLES20.glUniform1i(this.staticTextureUniform, 4);
        GLES20.glEnableVertexAttribArray(this.staticCoordAttrib);
        this.staticCoordBuffer.position(0);
        GLES20.glVertexAttribPointer(this.staticCoordAttrib, 2, 5126, false, 0, this.staticCoordBuffer);
    }

    @Override
    public void onInit() {
        super.onInit();
        this.passthroughFilter.init();
        // Mask locations are looked up only when the mask shader was compiled, since the non-mask
        // program lacks those names.
        if (this.useMask) {
            if (!this.singlePass) {
                this.multiPassGroup.init();
            }

            this.maskCoordAttrib = GLES20.glGetAttribLocation(this.getProgram(), "inputMaskTextureCoordinate");
            this.maskTextureUniform = GLES20.glGetUniformLocation(this.getProgram(), "inputMaskTexture");
            GLES20.glEnableVertexAttribArray(this.maskCoordAttrib);
        }

        this.animatedCoordAttrib = GLES20.glGetAttribLocation(this.getProgram(), "inputAnimatedTextureCoordinate");
        this.animatedTextureUniform = GLES20.glGetUniformLocation(this.getProgram(), "inputAnimatedTexture");
        GLES20.glEnableVertexAttribArray(this.animatedCoordAttrib);
        this.staticCoordAttrib = GLES20.glGetAttribLocation(this.getProgram(), "inputStaticTextureCoordinate");
        this.staticTextureUniform = GLES20.glGetUniformLocation(this.getProgram(), "inputStaticTexture");
        GLES20.glEnableVertexAttribArray(this.staticCoordAttrib);
        this.animatedPremultipliedUniform = GLES20.glGetUniformLocation(this.getProgram(), "animatedTextureColorIsPremultipliedAlpha");
        this.staticPremultipliedUniform = GLES20.glGetUniformLocation(this.getProgram(), "staticTextureColorIsPremultipliedAlpha");
        // Created here rather than in the constructor because creating a texture needs the GL
        // context that init runs with.
        this.emptyTexture = TextureLoader.loadTexture(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888), -1, false);
    }

    @Override
    public boolean hasImages() {
        // Used to decide whether this filter has anything to blend; true from the moment a setter
        // is called, before the upload runs.
        return this.hasBackgroundImage || this.hasForegroundImage;
    }

    /**
     * Builds the filter without a mask; the blend shader layers the background image and then the
     * foreground image over the frame.
     */
    public GPUImageBackgroundFilter() {
        this(false);
    }

    public GPUImageBackgroundFilter(boolean useMask) {
        this(useMask, false);
    }

    /**
     * With useMask, the shader mixes the premultiplied images by the foreground's alpha and blends
     * them with the frame by the mask's red channel; for a mask value of 0.25, a pixel is 25%
     * frame and 75% images. Without it, the images are layered over the frame and output alpha is
     * forced to 1.
     */
    public GPUImageBackgroundFilter(boolean useMask, boolean singlePass) {
        super(useMask ? "attribute vec4 position;\n\nattribute vec4 inputTextureCoordinate;\nattribute vec4 inputMaskTextureCoordinate;\nattribute vec4 inputAnimatedTextureCoordinate;\nattribute vec4 inputStaticTextureCoordinate;\n\nvarying vec2 textureCoordinate;\nvarying vec2 maskTextureCoordinate;\nvarying vec2 animatedTextureCoordinate;\nvarying vec2 staticTextureCoordinate;\n\nvoid main()\n{\n   gl_Position = position;\n   textureCoordinate = inputTextureCoordinate.xy;\n   maskTextureCoordinate = inputMaskTextureCoordinate.xy;\n   animatedTextureCoordinate = inputAnimatedTextureCoordinate.xy;\n   staticTextureCoordinate = inputStaticTextureCoordinate.xy;\n}\n" : "attribute vec4 position;\n\nattribute vec4 inputTextureCoordinate;\nattribute vec4 inputAnimatedTextureCoordinate;\nattribute vec4 inputStaticTextureCoordinate;\n\nvarying vec2 textureCoordinate;\nvarying vec2 animatedTextureCoordinate;\nvarying vec2 staticTextureCoordinate;\n\nvoid main()\n{\n   gl_Position = position;\n   textureCoordinate = inputTextureCoordinate.xy;\n   animatedTextureCoordinate = inputAnimatedTextureCoordinate.xy;\n   staticTextureCoordinate = inputStaticTextureCoordinate.xy;\n}\n", useMask ? "#ifdef GL_FRAGMENT_PRECISION_HIGH\nprecision highp float;\n#else\nprecision mediump float;\n#endif\nvarying vec2 textureCoordinate;\nvarying vec2 maskTextureCoordinate;\nvarying vec2 animatedTextureCoordinate;\nvarying vec2 staticTextureCoordinate;\n\nuniform sampler2D inputImageTexture;\nuniform sampler2D inputMaskTexture;\nuniform sampler2D inputAnimatedTexture;\nuniform sampler2D inputStaticTexture;\n\nuniform int animatedTextureColorIsPremultipliedAlpha;\nuniform int staticTextureColorIsPremultipliedAlpha;\n\nvoid main()\n{\n   vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n   vec4 maskTextureColor = texture2D(inputMaskTexture, maskTextureCoordinate);\n   vec4 animatedTextureColor = texture2D(inputAnimatedTexture, animatedTextureCoordinate);\n   vec4 staticTextureColor = texture2D(inputStaticTexture, staticTextureCoordinate);\n\n   animatedTextureColor = vec4(animatedTextureColor.rgb * max(animatedTextureColor.a, float(animatedTextureColorIsPremultipliedAlpha)), animatedTextureColor.a);\n   staticTextureColor = vec4(staticTextureColor.rgb * max(staticTextureColor.a, float(staticTextureColorIsPremultipliedAlpha)), staticTextureColor.a);\n\n   vec4 backgroundColor = mix(animatedTextureColor, staticTextureColor, staticTextureColor.a);\n   float maskValue = maskTextureColor.r;\n\n   gl_FragColor = (textureColor * maskValue) + (backgroundColor * (1.0 - maskValue));\n}\n" : "#ifdef GL_FRAGMENT_PRECISION_HIGH\nprecision highp float;\n#else\nprecision mediump float;\n#endif\nvarying vec2 textureCoordinate;\nvarying vec2 animatedTextureCoordinate;\nvarying vec2 staticTextureCoordinate;\n\nuniform sampler2D inputImageTexture;\nuniform sampler2D inputAnimatedTexture;\nuniform sampler2D inputStaticTexture;\n\nuniform int animatedTextureColorIsPremultipliedAlpha;\nuniform int staticTextureColorIsPremultipliedAlpha;\n\nvoid main()\n{\n   vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n   vec4 animatedTextureColor = texture2D(inputAnimatedTexture, animatedTextureCoordinate);\n   vec4 staticTextureColor = texture2D(inputStaticTexture, staticTextureCoordinate);\n\n   animatedTextureColor = vec4(animatedTextureColor.rgb * max(animatedTextureColor.a, float(animatedTextureColorIsPremultipliedAlpha)), animatedTextureColor.a);\n   staticTextureColor = vec4(staticTextureColor.rgb * max(staticTextureColor.a, float(staticTextureColorIsPremultipliedAlpha)), staticTextureColor.a);\n\n   vec4 result = (textureColor * (1.0 - animatedTextureColor.a)) + animatedTextureColor;\n   result = (result * (1.0 - staticTextureColor.a)) + staticTextureColor;\n\n   gl_FragColor = vec4(result.rgb, 1.0);\n}\n");
        this.useMask = useMask;
        this.singlePass = singlePass;
        // The filter group and its fixed quad buffers are created only on the multi-pass mask
        // path.
        if (this.useMask && !singlePass) {
            this.multiPassGroup = new FilterGroup(4.0F);
            this.positionBuffer = ByteBuffer.allocateDirect(TextureCoords.COORDS.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            this.positionBuffer.put(TextureCoords.COORDS).position(0);
            this.textureCoordBuffer = ByteBuffer.allocateDirect(TEXTURE_COORDS.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            this.textureCoordBuffer.put(TEXTURE_COORDS).position(0);
        }

        // With the default orientation of 90, rotation 90 matches no offset, so the mask starts
        // with TEXTURE_COORDS unchanged.
        this.rotateMaskCoords(TEXTURE_COORDS, 90);
        this.updateTextureCoords(0, AlignMode.ALIGN_STRETCH);
        this.updateTextureCoords(1, AlignMode.ALIGN_STRETCH);
        // Both StateHolders start at NONE, so no capture happens until a request is queued.
        this.backgroundData = new GPUImageBackgroundFilter.BackgroundData();
        synchronized (this.stateLock) {
            this.currentState = new GPUImageBackgroundFilter.StateHolder();
            this.pendingState = new GPUImageBackgroundFilter.StateHolder();
        }

    }

    /**
     * Calls GL directly, so it needs the GL context to be current on the calling thread; the
     * buffer cleared depends on useMask, as in the setters.
     */
    public void clearBackgroundTexture() {
        GLES20.glDeleteTextures(1, new int[]{this.backgroundTexture}, 0);
        this.backgroundTexture = -1;
        this.hasBackgroundImage = false;
        if (this.useMask) {
            this.foregroundBuffer = null;
        } else {
            this.backgroundBuffer = null;
        }

    }

    /**
     * Same as clearBackgroundTexture but for the foreground texture; after both are cleared,
     * onDraw takes the passthrough path.
     */
    public void clearForegroundTexture() {
        GLES20.glDeleteTextures(1, new int[]{this.foregroundTexture}, 0);
        this.foregroundTexture = -1;
        this.hasForegroundImage = false;
        if (this.useMask) {
            this.foregroundBuffer = null;
        } else {
            this.backgroundBuffer = null;
        }

    }

    /**
     * A mutable holder, so the current and pending states can be swapped by field assignment under
     * stateLock.
     */
    private class StateHolder {
        private GPUImageBackgroundFilter.CaptureState state;

        private StateHolder() {
            this.state = GPUImageBackgroundFilter.CaptureState.NONE;
        }
    }

    public static enum CaptureState {
        NONE,
        CAPTURE_BACKGROUND,
        CAPTURE_FOREGROUND;

        private CaptureState() {
        }
    }

    /**
     * Snapshot returned to capture waiters; data is RGBA bytes of width * height * 4 for the mask
     * readback.
     */
    public static class FrameInfo {
        public ByteBuffer data;
        public int width;
        public int height;
        public int rotation;
        public int kind;

        public FrameInfo() {
        }
    }

    public static class BackgroundData {
        public boolean m_is_enabled = false;
        public int m_rotation = 90;
        public boolean m_is_flip = false;
        public byte[] m_segment_map_data;
        int m_segment_map_width;
        int m_segment_map_height;

        public BackgroundData() {
        }

        /**
         * Reallocates only when the size changes: a 160x90 map gets a 14,400-byte array, and a
         * later call with 160x90 keeps that array and its contents.
         */
        public void AllocByteArray(int m_segment_map_width, int m_segment_map_height) {
            if (this.m_segment_map_width == m_segment_map_width && this.m_segment_map_height == m_segment_map_height) {
                return;
            }
            this.m_segment_map_width = m_segment_map_width;
            this.m_segment_map_height = m_segment_map_height;
            this.m_segment_map_data = new byte[this.m_segment_map_width * this.m_segment_map_height];
        }

        /**
         * When disabled, only the flag is copied and the map shrinks to zero size, while rotation
         * and flip keep their previous values.
         */
        public void Copy(BackgroundData data) {
            this.m_is_enabled = data.m_is_enabled;
            if (!this.m_is_enabled) {
                this.AllocByteArray(0, 0);
            } else {
                this.m_rotation = data.m_rotation;
                this.m_is_flip = data.m_is_flip;
                this.AllocByteArray(data.m_segment_map_width, data.m_segment_map_height);
                // The source array must be no longer than its width * height, or arraycopy throws
                // IndexOutOfBoundsException.
                if (data.m_segment_map_data != null) {
                    GPUImageBackgroundFilter.copyArray(data.m_segment_map_data, this.m_segment_map_data, data.m_segment_map_data.length);
                }

            }
        }
    }
}
