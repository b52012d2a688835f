/*
 * Holds a reusable skin-map byte buffer and the dimensions it was sized for.
 */
package com.torletro.clgpuimage.fxlib;

public class BodySkinSmoothFilter$BodySkinSmoothMetadata {
    public byte[] skinmap_result = null;
    public int skinmap_width = 0;
    public int skinmap_height = 0;
    public void AllocateArray(int width, int height) {
        // Reallocates only when a dimension changes, so a call with the same size keeps the old
        // array and its contents; the buffer holds two bytes per pixel, e.g. 4x3 gives 24.
        if (skinmap_width != width || skinmap_height != height) {
            skinmap_width = width;
            skinmap_height = height;
            int buff_size = skinmap_width * skinmap_height * 2;
            skinmap_result = new byte[buff_size];
        }
    }
}
