/*
 * Lazily creates one process-wide PhotoVenus with double-checked locking on a volatile field. It
 * prefers VenusFactory.newPhotoInstance found through reflection, and falls back to a plain
 * PhotoVenus on any failure.
 */
package com.torletro.youcammakeup.core;

import app.log.Logger;

public abstract class VenusPhotoHolder {
    public static volatile PhotoVenus instance;

    public static final Object lock = new Object();

    public static PhotoVenus getVenusPhoto() {
        PhotoVenus ret = instance;

        // Double-checked locking
        if (ret == null) {
            // The second read inside the lock stops two threads that both saw null from each
            // creating an instance.
            synchronized (lock) {
                ret = instance;
                if (ret == null) {
                    ret = createVenusPhoto();
                    instance = ret;
                }
            }
        }
        return ret;
    }

    public static PhotoVenus createVenusPhoto() {
        // invoke(null) means newPhotoInstance must be a static method that takes no arguments.
        try {
            // Looked up by reflection; falls back to a default instance on failure
            return (PhotoVenus) VenusFactory.class.getDeclaredMethod("newPhotoInstance").invoke(null);
        } catch (Throwable e) {
            Logger.error("VenusPhotoHolder", "newInstance", e);
            return new PhotoVenus();
        }
    }
}
