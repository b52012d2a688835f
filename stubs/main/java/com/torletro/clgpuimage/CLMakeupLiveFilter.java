// Stands in for the live makeup renderer's filter (a GL renderer not rebuilt here): the per-frame metadata set
// (MetadataClass) that LiveMakeupMetadataBuffer links its per-face arrays into, and setMetadata, which keeps it
// for drawing, the face-art template FaceArtProfile composes and the 3D model types Occluder3DLoader fills.
// Nothing is drawn.
package com.torletro.clgpuimage;

public class CLMakeupLiveFilter {
    private volatile MetadataClass metadata;

    public void setMetadata(MetadataClass metadata) {
        this.metadata = metadata;
    }

    public static class LiveFrameInformation {
    }

    public static class LiveDynamicRangeMetadata {
    }

    /** A composed face-art texture (FaceArtProfile fills it). */
    public static class LiveFaceArtTemplate {
        public android.graphics.Bitmap faceart_template;
        public int texture_width;
        public int texture_height;
    }

    /** One material of a loaded 3D model: the file name of its texture. */
    public static class LiveObject3DMaterialData {
        public String texture_image = "";
    }

    /** A 3D model the engine loads, with its materials. */
    public static class LiveObject3DModel {
        public LiveObject3DMaterialData ambient_data = new LiveObject3DMaterialData();
        public LiveObject3DMaterialData diffuse_data = new LiveObject3DMaterialData();
        public LiveObject3DMaterialData specular_data = new LiveObject3DMaterialData();
        public LiveObject3DMaterialData normal_map_data = new LiveObject3DMaterialData();
        public LiveObject3DMaterialData environment_data = new LiveObject3DMaterialData();
        public LiveObject3DMaterialData orm_data = new LiveObject3DMaterialData();
    }

    public static class MetadataClass {
        public CLMakeupLiveEyeContactFilter.LiveEyeContactMetadata[] eye_contact_metadata;
        public CLMakeupLiveEyeSparkleFilter.LiveEyeSparkleMetadata[] eye_sparkle_metadata;
        public CLMakeupLiveEyeFilter.LiveEyeMakeupMetadata[][] eye_makeup_metadata;
        public CLMakeupLiveLipStickFilter.LipstickData[] lipstick_data;
        public CLMakeupLiveLiplinerFilter.LiplinerData[] lipliner_data;
        public CLMakeupLiveBlush3DFilter.LiveBlush3DMetadata[] blush_3d_data;
        public CLMakeupLiveSmoothFilter$LiveSmoothMetadata[] smooth_data;
        public CLMakeupLive3DEyebrowFilter.LiveEyebrow3DMetadata[] eyebrow_3d_data;
        public CLMakeupLive3DEyebrowWarpFilter.LiveEyebrowWarp3DMetadata[] eyebrow_warp_3d_data;
        public LiveFrameInformation[] frame_information;
        public CLMakeupLiveFoundationFilter.LiveFoundationData[] foundation_data;
        public CLMakeupLiveFaceReshapeFilter.LiveFaceReshapeMetadata[] face_reshape_data;
        public CLMakeupLiveFaceDistortionFilter.LiveFaceDistortionMetadata[] face_distortion_data;
        public CLMakeupLiveObject3DWarpFilter.LiveObject3DWarpMetadata[] object3d_warp_data;
        public CLMakeupLive3DFilter.LiveObject3DMetadata[] object3d_data;
        public CLMakeupLive3DFilter.LiveEarringMetadata[] earring_data;
        public CLMakeupLiveFaceArtFilter.LiveFaceArtMetadata[] faceart_data;
        public LiveDynamicRangeMetadata[] dynamic_range;
        public CLStickerLiveFilter.StickerData[] sticker_data;
        public CLMakeupLiveHairDyeFilter.HairDyeData[] hair_dye_data;
        public CLMakeupLiveFaceContourFilter.LiveFaceContourMetadata[] face_contour_metadata;
        public CLMakeupLiveBronzerFilter.LiveBronzerMetadata[] bronzer_metadata;
        public CLMakeupLiveNoseShadowFilter.LiveNoseShadowMetadata[] nose_shadow_metadata;
        public CLMakeupLiveAppleCheeksFilter.LiveAppleCheeksMetadata[] apple_cheeks_metadata;
        public CLMakeupLiveTeethWhitenFilter.TeethWhitenMetaData[] teeth_whiten_metadata;
        public CLMakeupLiveCubeEyewearFilter.LiveCubeEyewearMetaData[] cube_eyewear_metadata;
        public CLMakeupLiveEyebagRemovalFilter.LiveEyeBagRemovalMetadata[] eyebag_removal_metadata;
        public CLMakeupLiveSmileFilter.LiveSmileMetadata[] smile_metadata;
        public CLMakeupLiveFaceLiftFilter.LiveFaceLiftMetadata[] face_lift_metadata;
        public int detected_face_length;
        public boolean[] is_face_detected_array;
    }
}
