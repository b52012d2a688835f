package com.torletro.clgpuimage;

/** Quarter turns applied to a texture before it is drawn. */
public enum Rotation {
    NORMAL,
    ROTATION_90,
    ROTATION_180,
    ROTATION_270
}
