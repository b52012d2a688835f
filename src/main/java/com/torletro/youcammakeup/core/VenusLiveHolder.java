/*
 * Lazily creates one process-wide VenusLive and loads the lighting model into it before publishing
 * it, using double-checked locking on a volatile field. Creation first tries
 * VenusFactory.newLiveInstance through reflection, and otherwise builds a VenusLive around the
 * shared PhotoVenus.
 */
package com.torletro.youcammakeup.core;

import app.log.Logger;

public abstract class VenusLiveHolder {
    public static volatile VenusLive instance;

    public static final Object lock = new Object();

    public static VenusLive getVenusLive() {
        VenusLive ret = instance;

        // Double-checked locking
        if (ret == null) {
            synchronized (lock) {
                ret = instance;
                if (ret == null) {
                    ret = createVenusLive();
                    // Loading and configuration happen before the assignment to instance, so no
                    // thread reading instance gets an engine that skipped this setup.
                    final LightingModelLoader.LightingModelVersions versions = LightingModelLoader.loadLightingModel(ret);
                    configureVenusLive(ret, versions);
                    instance = ret;
                }
            }
        }
        return ret;
    }

    public static void configureVenusLive(VenusLive venusLive, LightingModelLoader.LightingModelVersions versions) {
    }

    public static VenusLive createVenusLive() {
        // getDeclaredMethod with invoke(null) needs newLiveInstance to be a static method with no
        // arguments; any failure, including the method being absent, leads to the fallback.
        try {
            // Looked up by reflection; falls back to a default instance on failure
            return (VenusLive) VenusFactory.class.getDeclaredMethod("newLiveInstance").invoke(null);
        } catch (Throwable e) {
            Logger.error("VenusLiveHolder", "newInstance", e);
            // The fallback shares the PhotoVenus singleton, which is created under that holder's
            // own lock.
            return new VenusLive(VenusPhotoHolder.getVenusPhoto());
        }
    }
}
