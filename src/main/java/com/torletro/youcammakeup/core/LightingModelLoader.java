/*
 * Asks a VenusLive instance for bad-lighting model versions and copies the first three vector
 * entries into a holder with final fields. A false result from the call becomes a
 * RuntimeException, so callers never get a partial holder.
 */
package com.torletro.youcammakeup.core;

import com.torletro.youcammakeup.jniproxy.UIFaceModelCacheVector;

public abstract class LightingModelLoader {
    public static LightingModelVersions loadLightingModel(final VenusLive venus) {
        final UIFaceModelCacheVector version = new UIFaceModelCacheVector();
        final boolean loaded = venus.getBadLightingModelVersion(version);
        if (!loaded) {
            throw new RuntimeException("GetBadLightingModelVersion failed.");
        }

        // Assumes the vector has at least three entries, which are copied by position into first,
        // second and third.
        return new LightingModelVersions(
            version.get(0),
            version.get(1),
            version.get(2)
        );
    }

    public static final class LightingModelVersions {
        public final String first;
        public final String second;
        public final String third;

        public LightingModelVersions(final String first, final String second, final String third) {
            this.first = first;
            this.second = second;
            this.third = third;
        }
    }
}
