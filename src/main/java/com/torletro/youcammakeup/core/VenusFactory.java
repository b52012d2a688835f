/*
 * Static factories kept by @Keep. Each photo call builds a new instance, while each live instance
 * wraps the PhotoVenus taken from VenusPhotoHolder.
 */
package com.torletro.youcammakeup.core;

import androidx.annotation.Keep;

@Keep
final class VenusFactory {
    private VenusFactory() {
    }

    @Keep
    public static PhotoVenus newPhotoInstance() {
        return new PhotoVenus();
    }

    @Keep
    public static VenusLive newLiveInstance() {
        PhotoVenus photo = VenusPhotoHolder.getVenusPhoto();
        return new VenusLive(photo);
    }
}
