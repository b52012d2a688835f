package com.torletro.cesar.glrenderer;

/**
 * Ordered profiles, read back by position through shapeAt and shapeCount.
 */
public interface ShapeList {
    void addShape(EyeContactProfile eyeContactProfile);

    EyeContactProfile shapeAt(int i);

    int shapeCount();
}
