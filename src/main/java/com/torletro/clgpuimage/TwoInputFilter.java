/*
 * Base class for filters that sample a second texture, built from a bitmap and read through its
 * own coordinate attribute. setBitmap stores the bitmap and queues its upload to run on draw;
 * onInit queues it again for a bitmap that was set before the program existed. onDrawArraysPre
 * binds that texture on unit 3 and points inputTextureCoordinate2 at the coordinates that
 * setRotation built.
 */
package com.torletro.clgpuimage;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import coords.RotationCoords;

public abstract class TwoInputFilter extends GlFilter {
    public int inputTexCoord2Location;
    public int texture2Location;
    public ByteBuffer texCoordBuffer;
    public Bitmap bitmap;
    /**
     * -1 means nothing has been uploaded. Uploads happen only while it is -1, so the first
     * uploaded bitmap stays until release resets it.
     */
    public int texture2 = -1;

    @Override
    public void onDrawArraysPre() {
        GLES20.glEnableVertexAttribArray(this.inputTexCoord2Location);
        GLES20.glActiveTexture(33987);
        GLES20.glBindTexture(3553, this.texture2);
        // Index 3 matches the unit activated just above.
        GLES20.glUniform1i(this.texture2Location, 3);
        // Rewound so GL reads the coordinates from the first vertex.
        this.texCoordBuffer.position(0);
        GLES20.glVertexAttribPointer(this.inputTexCoord2Location, 2, 5126, false, 0, (Buffer) this.texCoordBuffer);
    }

    @Override
    public void onInit() {
        super.onInit();
        this.inputTexCoord2Location = GLES20.glGetAttribLocation(getProgram(), "inputTextureCoordinate2");
        this.texture2Location = GLES20.glGetUniformLocation(getProgram(), "inputImageTexture2");
        GLES20.glEnableVertexAttribArray(this.inputTexCoord2Location);
        Bitmap bitmap = this.bitmap;
        if (bitmap != null && !bitmap.isRecycled()) {
            // Queuing a second time is harmless, because the upload task does nothing once
            // texture2 is set.
            setBitmap(this.bitmap);
        }
    }

    @Override
    public void release() {
        super.release();
        GLES20.glDeleteTextures(1, new int[]{this.texture2}, 0);
        this.texture2 = -1;
    }

    public void setBitmap(final Bitmap bitmap) {
        // A recycled bitmap is ignored and the previous one kept; null clears the stored bitmap
        // without queuing anything.
        if (bitmap != null && bitmap.isRecycled()) {
            return;
        }
        this.bitmap = bitmap;
        if (bitmap == null) {
            return;
        }
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                if (TwoInputFilter.this.texture2 == -1 && bitmap != null && !bitmap.isRecycled()) {
                    // Unit 3 is made active before loading, the same unit onDrawArraysPre binds
                    // the texture to.
                    GLES20.glActiveTexture(33987);
                    TwoInputFilter.this.texture2 = TextureLoader.loadTexture(bitmap, -1, false);
                }
            }
        });
    }

    public void setRotation(Rotation rotation, boolean flipHorizontal, boolean flipVertical) {
        float[] rotatedCoords = RotationCoords.getRotatedCoords(rotation, flipHorizontal, flipVertical);
        // 32 bytes holds eight floats, two coordinates for each of four vertices, in native order
        // as GL expects.
        ByteBuffer buffer = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder());
        FloatBuffer floatBuffer = buffer.asFloatBuffer();
        floatBuffer.put(rotatedCoords);
        // Only the float view is flipped; the byte buffer given to GL stays at position 0.
        floatBuffer.flip();
        this.texCoordBuffer = buffer;
    }

    public TwoInputFilter(String fragmentShader) {
        this("attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\nattribute vec4 inputTextureCoordinate2;\n \nvarying vec2 textureCoordinate;\nvarying vec2 textureCoordinate2;\n \nvoid main()\n{\n    gl_Position = position;\n    textureCoordinate = inputTextureCoordinate.xy;\n    textureCoordinate2 = inputTextureCoordinate2.xy;\n}", fragmentShader);
    }

    public TwoInputFilter(String vertexShader, String fragmentShader) {
        super(vertexShader, fragmentShader);
        // Sets default coordinates so texCoordBuffer is never null at the first draw.
        setRotation(Rotation.NORMAL, false, false);
    }
}
