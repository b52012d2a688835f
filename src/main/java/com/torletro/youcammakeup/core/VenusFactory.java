package com.torletro.youcammakeup.core;

import keep.Preserve;

@Preserve
final class VenusFactory {
    private VenusFactory() {
    }

    @Preserve
    public static PhotoVenus newPhotoInstance() {
        return new PhotoVenus();
    }

    /**
     * The live instance wraps the holder's shared photo instance, so both use its lock.
     */
    @Preserve
    public static VenusLive newLiveInstance() {
        PhotoVenus photo = VenusPhotoHolder.getVenusPhoto();
        return new VenusLive(photo);
    }
}
