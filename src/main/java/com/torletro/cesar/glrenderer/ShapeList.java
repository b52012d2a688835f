/*
 * Declares an indexed list of QuadRenderer shapes: add one, fetch one by index, or count them.
 */
package com.torletro.cesar.glrenderer;

public interface ShapeList {
    void addShape(QuadRenderer eyeContactProfile);

    QuadRenderer shapeAt(int i);

    int shapeCount();
}
