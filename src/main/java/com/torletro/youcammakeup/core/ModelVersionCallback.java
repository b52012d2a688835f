/*
 * Declares a single method that receives a ModelVersion value.
 */
package com.torletro.youcammakeup.core;

public interface ModelVersionCallback {
    void onModelVersion(ModelVersionReader.ModelVersion modelVersion);
}
