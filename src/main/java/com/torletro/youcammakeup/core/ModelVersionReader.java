/*
 * Fills a StringVector with bad-lighting model versions from a VenusLive instance and wraps the
 * first three entries in a ModelVersion. A failed native query raises RuntimeException instead of
 * returning partial data.
 */
package com.torletro.youcammakeup.core;

import com.torletro.youcammakeup.jniproxy.StringVector;

public final class ModelVersionReader {
    public static ModelVersion readModelVersion(VenusLive venus) {
        StringVector v = new StringVector();
        if (!venus.getBadLightingModelVersion(v)) {
            throw new RuntimeException("GetBadLightingModelVersion failed.");
        }
        // Index order matters: 0 is detection, 1 is alignment, 2 is skin map.
        return new ModelVersion(v.get(0), v.get(1), v.get(2));
    }

    public static final class ModelVersion {
          ModelVersion(String detectionVersion, String alignmentVersion, String skinmapVersion) {

        }
    }
}
