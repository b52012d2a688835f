/*
 * Holds one reusable set of per-face makeup and effect metadata for live frames, and passes it
 * between the VenusLive engine and the GPU filters. The constructor sizes every array to
 * CUIVenusLive.getMaxFaceCount(). initMetadata then fills each slot and binds those same arrays
 * into one MetadataClass. On each frame, processFrame hands the arrays and the background data to
 * venusLive for update in place. After that, updateDetected or updateLastDetected sends
 * MetadataClass, with a chosen face-detected array, to the live filter and to the optional
 * background filter. Because objects are reused rather than rebuilt, the filters see whatever
 * values the last processFrame call left.
 */
package com.torletro.youcammakeup.core;

import com.torletro.clgpuimage.CLMakeupLive3DEyebrowFilter;
import com.torletro.clgpuimage.CLMakeupLive3DEyebrowWarpFilter;
import com.torletro.clgpuimage.CLMakeupLive3DFilter;
import com.torletro.clgpuimage.CLMakeupLiveAppleCheeksFilter;
import com.torletro.clgpuimage.CLMakeupLiveBlush3DFilter;
import com.torletro.clgpuimage.CLMakeupLiveBronzerFilter;
import com.torletro.clgpuimage.CLMakeupLiveCubeEyewearFilter;
import com.torletro.clgpuimage.CLMakeupLiveEyeContactFilter;
import com.torletro.clgpuimage.CLMakeupLiveEyeFilter;
import com.torletro.clgpuimage.CLMakeupLiveEyeSparkleFilter;
import com.torletro.clgpuimage.CLMakeupLiveEyebagRemovalFilter;
import com.torletro.clgpuimage.CLMakeupLiveFaceArtFilter;
import com.torletro.clgpuimage.CLMakeupLiveFaceContourFilter;
import com.torletro.clgpuimage.CLMakeupLiveFaceDistortionFilter;
import com.torletro.clgpuimage.CLMakeupLiveFaceLiftFilter;
import com.torletro.clgpuimage.CLMakeupLiveFaceReshapeFilter;
import com.torletro.clgpuimage.CLMakeupLiveFilter;
import com.torletro.clgpuimage.CLMakeupLiveFoundationFilter;
import com.torletro.clgpuimage.CLMakeupLiveHairDyeFilter;
import com.torletro.clgpuimage.CLMakeupLiveLipStickFilter;
import com.torletro.clgpuimage.CLMakeupLiveLiplinerFilter;
import com.torletro.clgpuimage.CLMakeupLiveNoseShadowFilter;
import com.torletro.clgpuimage.CLMakeupLiveObject3DWarpFilter;
import com.torletro.clgpuimage.CLMakeupLiveSmileFilter;
import com.torletro.clgpuimage.CLMakeupLiveSmoothFilter$LiveSmoothMetadata;
import com.torletro.clgpuimage.CLMakeupLiveTeethWhitenFilter;
import com.torletro.clgpuimage.CLStickerLiveFilter;
import com.torletro.clgpuimage.GPUImageBackgroundFilter;
import com.torletro.youcammakeup.jniproxy.CUIVenusLive;

final public class LiveMakeupMetadataBuffer {
    /**
     * Engine that receives this buffer's arrays on every processFrame call, through
     * updateLiveMetadata and updateBackgroundData.
     */
    public final VenusLive venusLive;
    /**
     * Per-face detection flags, one per face slot; passed to updateLiveMetadata along with the
     * metadata arrays and published by updateDetected.
     */
    public final boolean[] faceDetected;
    /**
     * Receives metadataClass through setMetadata each time applyDetected runs.
     */
    public final CLMakeupLiveFilter liveFilter;
    /**
     * Null when the two-argument constructor is used; in that case applyDetected skips the
     * background update.
     */
    public final GPUImageBackgroundFilter backgroundFilter;
    public final CLMakeupLiveEyeContactFilter.LiveEyeContactMetadata[] eyeContactMetadata;
    public final CLMakeupLiveEyeSparkleFilter.LiveEyeSparkleMetadata[] eyeSparkleMetadata;
    /**
     * Jagged array with faceCount rows; initMetadata gives each row exactly two entries.
     */
    public final CLMakeupLiveEyeFilter.LiveEyeMakeupMetadata[][] eyeMakeupMetadata;
    public final CLMakeupLiveLipStickFilter.LipstickData[] lipstickData;
    public final CLMakeupLiveLiplinerFilter.LiplinerData[] liplinerData;
    public final CLMakeupLiveBlush3DFilter.LiveBlush3DMetadata[] blush3dData;
    public final CLMakeupLiveSmoothFilter$LiveSmoothMetadata[] smoothData;
    public final CLMakeupLiveFilter.LiveFrameInformation[] frameInformation;
    public final CLMakeupLiveFoundationFilter.LiveFoundationData[] foundationData;
    public final CLMakeupLiveFaceReshapeFilter.LiveFaceReshapeMetadata[] faceReshapeData;
    public final CLMakeupLiveFaceDistortionFilter.LiveFaceDistortionMetadata[] faceDistortionData;
    public final CLMakeupLiveObject3DWarpFilter.LiveObject3DWarpMetadata[] object3dWarpData;
    public final CLMakeupLive3DFilter.LiveObject3DMetadata[] object3dData;
    public final CLMakeupLive3DFilter.LiveEarringMetadata[] earringData;
    public final CLMakeupLiveFaceArtFilter.LiveFaceArtMetadata[] faceArtData;
    public final CLMakeupLiveFilter.LiveDynamicRangeMetadata[] dynamicRangeData;
    public final CLStickerLiveFilter.StickerData[] stickerData;
    public final CLMakeupLiveHairDyeFilter.HairDyeData[] hairDyeData;
    public final CLMakeupLive3DEyebrowFilter.LiveEyebrow3DMetadata[] eyebrow3dData;
    public final CLMakeupLive3DEyebrowWarpFilter.LiveEyebrowWarp3DMetadata[] eyebrowWarp3dData;
    public final CLMakeupLiveFaceContourFilter.LiveFaceContourMetadata[] faceContourData;
    public final CLMakeupLiveBronzerFilter.LiveBronzerMetadata[] bronzerData;
    public final CLMakeupLiveNoseShadowFilter.LiveNoseShadowMetadata[] noseShadowData;
    public final CLMakeupLiveAppleCheeksFilter.LiveAppleCheeksMetadata[] appleCheeksData;
    public final CLMakeupLiveTeethWhitenFilter.TeethWhitenMetaData[] teethWhitenData;
    public final CLMakeupLiveCubeEyewearFilter.LiveCubeEyewearMetaData[] cubeEyewearData;
    public final CLMakeupLiveEyebagRemovalFilter.LiveEyeBagRemovalMetadata[] eyeBagRemovalData;
    /**
     * Unlike the arrays above, smileData and faceLiftData are not final. metadataClass keeps the
     * arrays bound at the last initMetadata call, so the filters do not see a replacement array
     * until initMetadata runs again.
     */
    public CLMakeupLiveSmileFilter.LiveSmileMetadata[] smileData;
    public CLMakeupLiveFaceLiftFilter.LiveFaceLiftMetadata[] faceLiftData;
    /**
     * A single object rather than per-face; processFrame updates it and applyDetected hands it to
     * the background filter together with face 0's hair dye data.
     */
    public final GPUImageBackgroundFilter.BackgroundData backgroundData;

    /**
     * Alternate detection array that updateLastDetected publishes; this class only allocates it,
     * so it stays all false until a caller fills it.
     */
    public boolean[] lastFaceDetected;
    /**
     * Number of face slots; every per-face array and metadataClass.detected_face_length are sized
     * from it.
     */
    public int faceCount;
    /**
     * Aggregate that the live filter receives; its fields point at this buffer's arrays rather
     * than copies, so in-place updates reach the filter without rebinding.
     */
    public final CLMakeupLiveFilter.MetadataClass metadataClass;

    /**
     * Same as the three-argument form, but with no background filter.
     */
    public LiveMakeupMetadataBuffer(VenusLive venusLive, CLMakeupLiveFilter filter) {
        this(venusLive, filter, null);
    }

    public LiveMakeupMetadataBuffer(VenusLive venusLive, CLMakeupLiveFilter filter, GPUImageBackgroundFilter backgroundFilter) {
        this.venusLive = venusLive;
        this.liveFilter = filter;
        this.backgroundFilter = backgroundFilter;
        // Read once, and used to size every per-face array below, so the face limit is fixed for
        // this buffer's lifetime. For example, if it returns 3, each array has three slots and
        // eyeMakeupMetadata holds 3 x 2 entries.
        this.faceCount = CUIVenusLive.getMaxFaceCount();
        faceDetected = new boolean[faceCount];
        lastFaceDetected = new boolean[faceCount];
        eyeContactMetadata = new CLMakeupLiveEyeContactFilter.LiveEyeContactMetadata[faceCount];
        eyeSparkleMetadata = new CLMakeupLiveEyeSparkleFilter.LiveEyeSparkleMetadata[faceCount];
        // Only the outer dimension is set here; initMetadata allocates each inner pair.
        eyeMakeupMetadata = new CLMakeupLiveEyeFilter.LiveEyeMakeupMetadata[faceCount][];
        lipstickData = new CLMakeupLiveLipStickFilter.LipstickData[faceCount];
        liplinerData = new CLMakeupLiveLiplinerFilter.LiplinerData[faceCount];
        blush3dData = new CLMakeupLiveBlush3DFilter.LiveBlush3DMetadata[faceCount];
        smoothData = new CLMakeupLiveSmoothFilter$LiveSmoothMetadata[faceCount];
        frameInformation = new CLMakeupLiveFilter.LiveFrameInformation[faceCount];
        foundationData = new CLMakeupLiveFoundationFilter.LiveFoundationData[faceCount];
        faceReshapeData = new CLMakeupLiveFaceReshapeFilter.LiveFaceReshapeMetadata[faceCount];
        faceDistortionData = new CLMakeupLiveFaceDistortionFilter.LiveFaceDistortionMetadata[faceCount];
        object3dWarpData = new CLMakeupLiveObject3DWarpFilter.LiveObject3DWarpMetadata[faceCount];
        object3dData = new CLMakeupLive3DFilter.LiveObject3DMetadata[faceCount];
        earringData = new CLMakeupLive3DFilter.LiveEarringMetadata[faceCount];
        faceArtData = new CLMakeupLiveFaceArtFilter.LiveFaceArtMetadata[faceCount];
        dynamicRangeData = new CLMakeupLiveFilter.LiveDynamicRangeMetadata[faceCount];
        stickerData = new CLStickerLiveFilter.StickerData[faceCount];
        hairDyeData = new CLMakeupLiveHairDyeFilter.HairDyeData[faceCount];
        eyebrow3dData = new CLMakeupLive3DEyebrowFilter.LiveEyebrow3DMetadata[faceCount];
        eyebrowWarp3dData = new CLMakeupLive3DEyebrowWarpFilter.LiveEyebrowWarp3DMetadata[faceCount];
        faceContourData = new CLMakeupLiveFaceContourFilter.LiveFaceContourMetadata[faceCount];
        bronzerData = new CLMakeupLiveBronzerFilter.LiveBronzerMetadata[faceCount];
        noseShadowData = new CLMakeupLiveNoseShadowFilter.LiveNoseShadowMetadata[faceCount];
        appleCheeksData = new CLMakeupLiveAppleCheeksFilter.LiveAppleCheeksMetadata[faceCount];
        teethWhitenData = new CLMakeupLiveTeethWhitenFilter.TeethWhitenMetaData[faceCount];
        cubeEyewearData = new CLMakeupLiveCubeEyewearFilter.LiveCubeEyewearMetaData[faceCount];
        eyeBagRemovalData = new CLMakeupLiveEyebagRemovalFilter.LiveEyeBagRemovalMetadata[faceCount];
        smileData = new CLMakeupLiveSmileFilter.LiveSmileMetadata[faceCount];
        faceLiftData = new CLMakeupLiveFaceLiftFilter.LiveFaceLiftMetadata[faceCount];
        metadataClass = new CLMakeupLiveFilter.MetadataClass();
        backgroundData = new GPUImageBackgroundFilter.BackgroundData();
        // Must come last, after all arrays and metadataClass exist, because it fills the arrays
        // and binds them into metadataClass.
        initMetadata();
    }

    /**
     * Puts a fresh object into every slot of every per-face array, replacing anything from an
     * earlier call, and then points metadataClass at the arrays. Calling it again therefore resets
     * all per-face state to newly constructed defaults.
     */
    public final void initMetadata() {
        for (int i = 0; i < faceCount; ++i) {
            eyeContactMetadata[i] = new CLMakeupLiveEyeContactFilter.LiveEyeContactMetadata();
            eyeSparkleMetadata[i] = new CLMakeupLiveEyeSparkleFilter.LiveEyeSparkleMetadata();
            // Each face gets two eye makeup metadata objects.
            eyeMakeupMetadata[i] = new CLMakeupLiveEyeFilter.LiveEyeMakeupMetadata[2];
            eyeMakeupMetadata[i][0] = new CLMakeupLiveEyeFilter.LiveEyeMakeupMetadata();
            eyeMakeupMetadata[i][1] = new CLMakeupLiveEyeFilter.LiveEyeMakeupMetadata();
            lipstickData[i] = new CLMakeupLiveLipStickFilter.LipstickData();
            liplinerData[i] = new CLMakeupLiveLiplinerFilter.LiplinerData();
            blush3dData[i] = new CLMakeupLiveBlush3DFilter.LiveBlush3DMetadata();
            smoothData[i] = new CLMakeupLiveSmoothFilter$LiveSmoothMetadata();
            frameInformation[i] = new CLMakeupLiveFilter.LiveFrameInformation();
            foundationData[i] = new CLMakeupLiveFoundationFilter.LiveFoundationData();
            faceReshapeData[i] = new CLMakeupLiveFaceReshapeFilter.LiveFaceReshapeMetadata();
            faceDistortionData[i] = new CLMakeupLiveFaceDistortionFilter.LiveFaceDistortionMetadata();
            object3dWarpData[i] = new CLMakeupLiveObject3DWarpFilter.LiveObject3DWarpMetadata();
            object3dData[i] = new CLMakeupLive3DFilter.LiveObject3DMetadata();
            earringData[i] = new CLMakeupLive3DFilter.LiveEarringMetadata();
            faceArtData[i] = new CLMakeupLiveFaceArtFilter.LiveFaceArtMetadata();
            dynamicRangeData[i] = new CLMakeupLiveFilter.LiveDynamicRangeMetadata();
            stickerData[i] = new CLStickerLiveFilter.StickerData();
            hairDyeData[i] = new CLMakeupLiveHairDyeFilter.HairDyeData();
            eyebrow3dData[i] = new CLMakeupLive3DEyebrowFilter.LiveEyebrow3DMetadata();
            eyebrowWarp3dData[i] = new CLMakeupLive3DEyebrowWarpFilter.LiveEyebrowWarp3DMetadata();
            faceContourData[i] = new CLMakeupLiveFaceContourFilter.LiveFaceContourMetadata();
            bronzerData[i] = new CLMakeupLiveBronzerFilter.LiveBronzerMetadata();
            noseShadowData[i] = new CLMakeupLiveNoseShadowFilter.LiveNoseShadowMetadata();
            appleCheeksData[i] = new CLMakeupLiveAppleCheeksFilter.LiveAppleCheeksMetadata();
            teethWhitenData[i] = new CLMakeupLiveTeethWhitenFilter.TeethWhitenMetaData();
            cubeEyewearData[i] = new CLMakeupLiveCubeEyewearFilter.LiveCubeEyewearMetaData();
            eyeBagRemovalData[i] = new CLMakeupLiveEyebagRemovalFilter.LiveEyeBagRemovalMetadata();
            smileData[i] = new CLMakeupLiveSmileFilter.LiveSmileMetadata();
            faceLiftData[i] = new CLMakeupLiveFaceLiftFilter.LiveFaceLiftMetadata();
        }
        // Binding by reference lets later processFrame updates reach the filter through
        // metadataClass without any copying.
        metadataClass.eye_contact_metadata = eyeContactMetadata;
        metadataClass.eye_sparkle_metadata = eyeSparkleMetadata;
        metadataClass.eye_makeup_metadata = eyeMakeupMetadata;
        metadataClass.lipstick_data = lipstickData;
        metadataClass.lipliner_data = liplinerData;
        metadataClass.blush_3d_data = blush3dData;
        metadataClass.smooth_data = smoothData;
        metadataClass.eyebrow_3d_data = eyebrow3dData;
        metadataClass.eyebrow_warp_3d_data = eyebrowWarp3dData;
        metadataClass.frame_information = frameInformation;
        metadataClass.foundation_data = foundationData;
        metadataClass.face_reshape_data = faceReshapeData;
        metadataClass.face_distortion_data = faceDistortionData;
        metadataClass.object3d_warp_data = object3dWarpData;
        metadataClass.object3d_data = object3dData;
        metadataClass.earring_data = earringData;
        metadataClass.faceart_data = faceArtData;
        metadataClass.dynamic_range = dynamicRangeData;
        metadataClass.sticker_data = stickerData;
        metadataClass.hair_dye_data = hairDyeData;
        metadataClass.face_contour_metadata = faceContourData;
        metadataClass.bronzer_metadata = bronzerData;
        metadataClass.nose_shadow_metadata = noseShadowData;
        metadataClass.apple_cheeks_metadata = appleCheeksData;
        metadataClass.teeth_whiten_metadata = teethWhitenData;
        metadataClass.cube_eyewear_metadata = cubeEyewearData;
        metadataClass.eyebag_removal_metadata = eyeBagRemovalData;
        // Tells the filter how many slots each array has; always equal to faceCount.
        metadataClass.detected_face_length = faceCount;
        metadataClass.smile_metadata = smileData;
        metadataClass.face_lift_metadata = faceLiftData;
    }

    /**
     * Runs one update pass and returns true only when both the metadata update and the background
     * update report success.
     */
    public boolean processFrame() {
        // Clears is_enabled on every face first, so the flag is false after this call unless
        // updateLiveMetadata sets it for that face.
        for (CLMakeupLiveEyebagRemovalFilter.LiveEyeBagRemovalMetadata data : eyeBagRemovalData) {
            data.is_enabled = false;
        }
        // faceDetected goes in as the last argument, alongside the metadata arrays, so the
        // detection flags come from the same call as the metadata.
        final boolean processSucceed = venusLive.updateLiveMetadata(eyeContactMetadata, eyeSparkleMetadata, eyeMakeupMetadata, lipstickData, liplinerData, blush3dData, smoothData, frameInformation, foundationData, faceReshapeData, faceDistortionData, object3dWarpData, object3dData, earringData, faceArtData, dynamicRangeData, stickerData, hairDyeData, eyebrow3dData, eyebrowWarp3dData, bronzerData, noseShadowData, faceContourData, appleCheeksData, teethWhitenData, cubeEyewearData, eyeBagRemovalData, smileData, faceLiftData, faceDetected);
        final boolean backgroundSucceed = venusLive.updateBackgroundData(backgroundData);
        // Uses the non-short-circuit & so updateBackgroundData runs even when the metadata update
        // failed; for example, false & true still makes both calls and returns false.
        return processSucceed & backgroundSucceed;
    }

    /**
     * Publishes the metadata with lastFaceDetected as the detection flags.
     */
    public void updateLastDetected() {
        applyDetected(lastFaceDetected);
    }

    /**
     * Publishes the metadata with the current faceDetected flags.
     */
    public void updateDetected() {
        applyDetected(faceDetected);
    }

    /**
     * Stores the given array by reference in metadataClass and sends metadataClass to the live
     * filter. If a background filter exists, it then receives backgroundData together with the
     * hair dye data of face 0 only.
     */
    public final void applyDetected(boolean[] detected) {
        metadataClass.is_face_detected_array = detected;
        liveFilter.setMetadata(metadataClass);
        if (backgroundFilter != null) {
            backgroundFilter.updateData(backgroundData, hairDyeData[0]);
        }
    }

    /**
     * Returns the internal array itself, so callers read and can change the same flags that the
     * buffer publishes.
     */
    public boolean[] getFaceDetected() {
        return faceDetected;
    }

}
