package com.torletro.clgpuimage;

/** How a camera YUV frame is fitted into the view: cover and crop, letterbox, or stretch. */
public enum ScaleType {
    CENTER_CROP_CAMERA_YUV_BUFFER,
    CENTER_INSIDE_CAMERA_YUV_BUFFER,
    FIT_XY_CAMERA_YUV_BUFFER
}
