/*
 * Holds one shared set of beauty-effect profiles, plus sticker and speech units, built from flat
 * lists of parameter maps keyed by "featureType". updateGlobalEffects and updateClipProfiles pass
 * each list through groupByFeature, which uses toProfileMap to group the maps into per-feature
 * lists of Toggleable profiles. expandFaceArt then files any face-art profile under both face-art
 * keys before the result replaces the global set or one clip's set. getProfilesForClip layers
 * empty default profiles from createProfile, then global entries, then that clip's entries, and
 * returns them with a copy of the global state. Sticker and speech maps take a separate path
 * through mergeStickers into lists of StickerUnit. Instance methods read and write this state
 * inside synchronized(lock).
 */
package app.effect2

import app.beauty.BackgroundBlurParams
import app.beauty.BackgroundColorProfile
import app.beauty.BackgroundContrastParams
import app.beauty.BackgroundSaturationParams
import app.beauty.ByteMaskEffect
import app.beauty.ColorIntensityProfile
import app.beauty.ContourHighlightProfile
import app.beauty.EyeShadowProfile
import app.beauty.EyebrowEffect
import app.beauty.FaceArtProfile
import app.beauty.FeatureValue
import app.beauty.FilterEffect
import app.beauty.FoundationProfile
import app.beauty.FrameSequenceParams
import app.beauty.HairDyeProfile
import app.beauty.ImageAlignParams
import app.beauty.IntensityEffect
import app.beauty.IntensityParams
import app.beauty.IntensityProfile
import app.beauty.IntMaskEffect
import app.beauty.IrisEffect
import app.beauty.LipstickProfile
import app.beauty.ModeIntensityProfile
import app.beauty.ModelParams
import app.beauty.OccluderProfile
import app.beauty.RetouchIntensityProfile
import app.beauty.SimpleIntensityProfile
import app.beauty.Toggleable
import app.beauty.ToneParams
import app.beauty.WhitenEffect
import beauty.BeautyFeature
import log.Diagnostics
import overlay.StickerData
import speech.SpeechData
import app.sticker.StickerUnit

/**
 * The private constructor means callers reach the single instance only through getManagerInstance.
 */
class ProfileManager private constructor() {

    /**
     * The companion holds the singleton and stateless helpers, which read only their arguments and
     * none of the instance state.
     */
    companion object ProfileFactory {
        /**
         * SYNCHRONIZED lazy init builds exactly one ProfileManager even if the first calls to
         * getManagerInstance race on several threads.
         */
        private val instance = lazy(LazyThreadSafetyMode.SYNCHRONIZED) { ProfileManager() }

        fun getManagerInstance(): ProfileManager {
            return instance.value
        }

        /** 查找贴纸参数 **/
        fun findStickerParams(effectParams: List<Map<String, Any?>>): Map<String, Any?>? {
            // Returns a copy of the first entry whose featureType is "stickers", or null if none
            // matches. A non-null featureType that is not a String makes the cast throw.
            return effectParams.find { (it["featureType"] as String?) == "stickers" }?.toMap()
        }

        /** 查找语音参数 **/
        fun findSpeechParams(effectParams: List<Map<String, Any?>>): Map<String, Any?>? {
            // Same lookup as findStickerParams, but for the first "textToSpeech" entry. Null means
            // no speech entry is present.
            return effectParams.find { (it["featureType"] as String?) == "textToSpeech" }?.toMap()
        }

        /**
         * 将profile key映射为对应功能的profile
         * **/
        fun toProfileMap(profileKey: String, profileDict: Map<String, Any?>): Map<BeautyFeature, Toggleable>? {
            // Each result map holds exactly one entry, and unknown keys give null, so
            // groupByFeature drops them. Several keys share one feature. "eyeSparkle" and
            // "eyeWhiten" both give EYE_SPARKLE. The background and portrait keys all give
            // REMOVE_BACKGROUND with different profile types, so that feature can collect a mixed
            // list. Portrait keys also pass the key itself to FeatureValue.
            return when (profileKey) {
                "faceBrighten" -> mapOf(BeautyFeature.FACE_BRIGHTEN to ColorIntensityProfile(profileDict))
                "faceSmoother" -> mapOf(BeautyFeature.FACE_SMOOTHER to ColorIntensityProfile(profileDict))
                "skinSmoother" -> mapOf(BeautyFeature.SKIN_SMOOTHER to SimpleIntensityProfile(profileDict))
                "eyeSparkle", "eyeWhiten" -> mapOf(BeautyFeature.EYE_SPARKLE to WhitenEffect(profileDict))
                "foundation" -> mapOf(BeautyFeature.SKIN_TONER to FoundationProfile(profileDict))
                "lipstick" -> mapOf(BeautyFeature.LIP_STICK to LipstickProfile(profileDict))
                "blush" -> mapOf(BeautyFeature.BLUSH to ModelParams(profileDict))
                "eyeshadow" -> mapOf(BeautyFeature.EYE_SHADOW to EyeShadowProfile(profileDict))
                "eyeliner" -> mapOf(BeautyFeature.EYE_LINES to IntMaskEffect(profileDict))
                "eyelashes" -> mapOf(BeautyFeature.EYE_LASHES to ByteMaskEffect(profileDict))
                "eyebrow" -> mapOf(BeautyFeature.EYE_BROW to EyebrowEffect(profileDict))
                "faceContour" -> mapOf(BeautyFeature.FACE_CONTOUR to ContourHighlightProfile(profileDict))
                "eyewear" -> mapOf(BeautyFeature.EYE_WEAR to OccluderProfile(profileDict))
                "headband" -> mapOf(BeautyFeature.HAIR_BAND to OccluderProfile(profileDict))
                "eyeContact" -> mapOf(BeautyFeature.EYE_CONTACT to IrisEffect(profileDict))
                "eyeBag" -> mapOf(BeautyFeature.EYE_BAG_REMOVAL to IntensityEffect(profileDict))
                "hairDye" -> mapOf(BeautyFeature.HAIR_DYE to HairDyeProfile(profileDict))
                "teethWhitener" -> mapOf(BeautyFeature.TEETH_WHITENER to IntensityParams(profileDict))
                "backgroundFilter" -> mapOf(BeautyFeature.BACKGROUND to FrameSequenceParams(profileDict))
                "backgroundBlur" -> mapOf(BeautyFeature.REMOVE_BACKGROUND to BackgroundBlurParams(profileDict))
                "backgroundContrast" -> mapOf(BeautyFeature.REMOVE_BACKGROUND to BackgroundContrastParams(profileDict))
                "backgroundSaturation" -> mapOf(BeautyFeature.REMOVE_BACKGROUND to BackgroundSaturationParams(profileDict))
                "removeBackground" -> mapOf(BeautyFeature.REMOVE_BACKGROUND to BackgroundColorProfile(profileDict))
                "faceArt" -> mapOf(BeautyFeature.FACE_ART to FaceArtProfile(profileDict))
                "portraitLight", "portraitSaturation", "portraitBrightness", "portraitContrast", "portraitSharpness" ->
                    mapOf(BeautyFeature.REMOVE_BACKGROUND to FeatureValue(profileKey, profileDict))

                "filter" -> mapOf(BeautyFeature.COLOR_EFFECT to FilterEffect(profileDict))
                "effect" -> mapOf(BeautyFeature.ANIMATION to ImageAlignParams(profileDict))
                "faceShaper" -> mapOf(BeautyFeature.FACE_RESHAPE to IntensityProfile(profileDict))
                "lipPlumper" -> mapOf(BeautyFeature.LIP_PLUMPER to IntensityProfile(profileDict))
                "lipWrinkle" -> mapOf(BeautyFeature.LIP_WRINKLE to IntensityProfile(profileDict))
                "chinShape" -> mapOf(BeautyFeature.CHIN_RESHAPE to IntensityProfile(profileDict))
                "faceShorten" -> mapOf(BeautyFeature.FACE_SHORTEN to IntensityProfile(profileDict))
                "faceMiddle" -> mapOf(BeautyFeature.FACE_MIDDLE to IntensityProfile(profileDict))
                "faceCheek" -> mapOf(BeautyFeature.APPLE_CHEEK to IntensityProfile(profileDict))
                "faceLower" -> mapOf(BeautyFeature.FACE_LESSEN to IntensityProfile(profileDict))
                "chinLength" -> mapOf(BeautyFeature.CHIN_LENGTH to IntensityProfile(profileDict))
                "faceWidth" -> mapOf(BeautyFeature.FACE_WIDTH to IntensityProfile(profileDict))
                "cheekbone" -> mapOf(BeautyFeature.FACE_CHEEKBONE to IntensityProfile(profileDict))
                "faceJaw" -> mapOf(BeautyFeature.FACE_JAW to IntensityProfile(profileDict))
                "faceLift" -> mapOf(BeautyFeature.FACELIFT to RetouchIntensityProfile(profileDict))
                "noseSize" -> mapOf(BeautyFeature.NOSE_SIZE to IntensityProfile(profileDict))

                "lipSize" -> mapOf(BeautyFeature.LIP_SIZE to IntensityProfile(profileDict))
                "lipWidth" -> mapOf(BeautyFeature.LIP_WIDTH to IntensityProfile(profileDict))
                "lipHeight" -> mapOf(BeautyFeature.LIP_HEIGHT to IntensityProfile(profileDict))
                "lipPeak" -> mapOf(BeautyFeature.LIP_PEAK to IntensityProfile(profileDict))
                "lipPosition" -> mapOf(BeautyFeature.LIP_POSITION to IntensityProfile(profileDict))
                "lipPhiltrum" -> mapOf(BeautyFeature.LIP_PHILTRUM to IntensityProfile(profileDict))
                "eyeEnlarger" -> mapOf(BeautyFeature.EYE_SIZE to IntensityProfile(profileDict))
                "eyeHeight" -> mapOf(BeautyFeature.EYE_HEIGHT to IntensityProfile(profileDict))
                "eyeWidth" -> mapOf(BeautyFeature.EYE_WIDTH to IntensityProfile(profileDict))
                "eyeDistance" -> mapOf(BeautyFeature.EYE_DISTANCE to IntensityProfile(profileDict))
                "eyeAngle" -> mapOf(BeautyFeature.EYE_SLANT to IntensityProfile(profileDict))
                "eyePositionOverall" -> mapOf(BeautyFeature.EYE_POSITION to IntensityProfile(profileDict))
                "eyePositionLeft" -> mapOf(BeautyFeature.EYE_POSITION_LEFT to IntensityProfile(profileDict))
                "eyePositionRight" -> mapOf(BeautyFeature.EYE_POSITION_RIGHT to IntensityProfile(profileDict))
                "eyeInnerOverall" -> mapOf(BeautyFeature.EYE_INNER to IntensityProfile(profileDict))
                "eyeInnerRight" -> mapOf(BeautyFeature.EYE_INNER_RIGHT to IntensityProfile(profileDict))
                "eyeInnerLeft" -> mapOf(BeautyFeature.EYE_INNER_LEFT to IntensityProfile(profileDict))
                "eyeOuterOverall" -> mapOf(BeautyFeature.EYE_OUTER to IntensityProfile(profileDict))
                "eyeOuterLeft" -> mapOf(BeautyFeature.EYE_OUTER_LEFT to IntensityProfile(profileDict))
                "eyeOuterRight" -> mapOf(BeautyFeature.EYE_OUTER_RIGHT to IntensityProfile(profileDict))
                "eyeUnderOverall" -> mapOf(BeautyFeature.EYE_UNDER to IntensityProfile(profileDict))
                "eyeUnderLeft" -> mapOf(BeautyFeature.EYE_UNDER_LEFT to IntensityProfile(profileDict))
                "eyeUnderRight" -> mapOf(BeautyFeature.EYE_UNDER_RIGHT to IntensityProfile(profileDict))
                "eyeTailOverall" -> mapOf(BeautyFeature.EYE_TAIL to IntensityProfile(profileDict))
                "eyeTailLeft" -> mapOf(BeautyFeature.EYE_TAIL_LEFT to IntensityProfile(profileDict))
                "eyeTailRight" -> mapOf(BeautyFeature.EYE_TAIL_RIGHT to IntensityProfile(profileDict))
                "eyebrowAngleOverall" -> mapOf(BeautyFeature.BROW_ANGLE to IntensityProfile(profileDict))
                "eyebrowAngleLeft" -> mapOf(BeautyFeature.BROW_ANGLE_LEFT to IntensityProfile(profileDict))
                "eyebrowAngleRight" -> mapOf(BeautyFeature.BROW_ANGLE_RIGHT to IntensityProfile(profileDict))
                "eyebrowFrontOverall" -> mapOf(BeautyFeature.BROW_FRONT to IntensityProfile(profileDict))
                "eyebrowFrontLeft" -> mapOf(BeautyFeature.BROW_FRONT_LEFT to IntensityProfile(profileDict))
                "eyebrowFrontRight" -> mapOf(BeautyFeature.BROW_FRONT_RIGHT to IntensityProfile(profileDict))
                "eyebrowEndOverall" -> mapOf(BeautyFeature.BROW_END to IntensityProfile(profileDict))
                "eyebrowEndLeft" -> mapOf(BeautyFeature.BROW_END_LEFT to IntensityProfile(profileDict))
                "eyebrowEndRight" -> mapOf(BeautyFeature.BROW_END_RIGHT to IntensityProfile(profileDict))
                "eyebrowRaise" -> mapOf(BeautyFeature.BROW_RAISE to IntensityProfile(profileDict))
                "eyebrowLift" -> mapOf(BeautyFeature.BROW_LIFT to IntensityProfile(profileDict))
                "noseBridge" -> mapOf(BeautyFeature.NOSE_BRIDGE to IntensityProfile(profileDict))
                "noseLift" -> mapOf(BeautyFeature.NOSE_LENGTH to IntensityProfile(profileDict))
                "noseTip" -> mapOf(BeautyFeature.NOSE_TIP to IntensityProfile(profileDict))
                "noseWing" -> mapOf(BeautyFeature.NOSE_WING to IntensityProfile(profileDict))
                "noseEnhance" -> mapOf(BeautyFeature.CONTOUR_NOSE to IntensityProfile(profileDict))
                "noseRoot" -> mapOf(BeautyFeature.NOSE_ROOT to IntensityProfile(profileDict))
                "noseWidth" -> mapOf(BeautyFeature.NOSE_WIDTH to IntensityProfile(profileDict))
                "headSize" -> mapOf(BeautyFeature.HEAD_SIZE to IntensityProfile(profileDict))
                "smile" -> mapOf(BeautyFeature.SMILE to ModeIntensityProfile(profileDict))

                "light" -> mapOf(BeautyFeature.LIGHT to ToneParams(profileDict))
                "exposure" -> mapOf(BeautyFeature.EXPOSURE to ToneParams(profileDict))
                "temperature" -> mapOf(BeautyFeature.TEMPERATURE to ToneParams(profileDict))
                "tint" -> mapOf(BeautyFeature.TINT to ToneParams(profileDict))
                "contrast" -> mapOf(BeautyFeature.CONTRAST to ToneParams(profileDict))
                "saturation" -> mapOf(BeautyFeature.SATURATION to ToneParams(profileDict))
                "brightness" -> mapOf(BeautyFeature.BRIGHTNESS to ToneParams(profileDict))
                "highlights" -> mapOf(BeautyFeature.HIGHLIGHTS to ToneParams(profileDict))
                "shadows" -> mapOf(BeautyFeature.SHADOWS to ToneParams(profileDict))
                "dark" -> mapOf(BeautyFeature.DARK to ToneParams(profileDict))
                "sharpness" -> mapOf(BeautyFeature.SHARPEN to ToneParams(profileDict))

                else -> null
            }
        }

        /**
         * Builds a profile with empty parameters for a feature, of the same type toProfileMap uses
         * for it. collectProfiles uses these as defaults. Features not listed here, such as
         * FACE_ART_LAYER_2, give null and so get no default entry.
         */
        private fun createProfile(feature: BeautyFeature): Toggleable? {
            return when (feature) {
                BeautyFeature.FACE_BRIGHTEN, BeautyFeature.FACE_SMOOTHER -> ColorIntensityProfile(emptyMap())
                BeautyFeature.SKIN_SMOOTHER -> SimpleIntensityProfile(emptyMap())
                BeautyFeature.EYE_SPARKLE -> WhitenEffect(emptyMap())
                BeautyFeature.SKIN_TONER -> FoundationProfile(emptyMap())
                BeautyFeature.LIP_STICK -> LipstickProfile(emptyMap())
                BeautyFeature.BLUSH -> ModelParams(emptyMap())
                BeautyFeature.EYE_SHADOW -> EyeShadowProfile(emptyMap())
                BeautyFeature.EYE_LINES -> IntMaskEffect(emptyMap())
                BeautyFeature.EYE_LASHES -> ByteMaskEffect(emptyMap())
                BeautyFeature.EYE_BROW -> EyebrowEffect(emptyMap())
                BeautyFeature.FACE_CONTOUR -> ContourHighlightProfile(emptyMap())
                BeautyFeature.EYE_WEAR -> OccluderProfile(emptyMap())
                BeautyFeature.HAIR_BAND -> OccluderProfile(emptyMap())
                BeautyFeature.EYE_CONTACT -> IrisEffect(emptyMap())
                BeautyFeature.EYE_BAG_REMOVAL -> IntensityEffect(emptyMap())
                BeautyFeature.HAIR_DYE -> HairDyeProfile(emptyMap())
                // toProfileMap can store several types under REMOVE_BACKGROUND, but the default
                // here is always one BackgroundColorProfile.
                BeautyFeature.REMOVE_BACKGROUND -> BackgroundColorProfile(emptyMap())
                BeautyFeature.TEETH_WHITENER -> IntensityParams(emptyMap())
                BeautyFeature.BACKGROUND -> FrameSequenceParams(emptyMap())
                BeautyFeature.FACE_ART -> FaceArtProfile(emptyMap())
                // All face, lip, eye, brow, nose, chin and head shape features share
                // IntensityProfile, matching the toProfileMap keys that map to them.
                BeautyFeature.FACE_RESHAPE,
                BeautyFeature.FACE_WIDTH,
                BeautyFeature.FACE_SHORTEN,
                BeautyFeature.FACE_MIDDLE,
                BeautyFeature.FACE_CHEEKBONE,
                BeautyFeature.FACE_JAW,
                BeautyFeature.FACE_LESSEN,
                BeautyFeature.APPLE_CHEEK,
                BeautyFeature.LIP_SIZE,
                BeautyFeature.LIP_WIDTH,
                BeautyFeature.LIP_HEIGHT,
                BeautyFeature.LIP_PEAK,
                BeautyFeature.LIP_POSITION,
                BeautyFeature.LIP_PHILTRUM,
                BeautyFeature.LIP_PLUMPER,
                BeautyFeature.LIP_WRINKLE,
                BeautyFeature.EYE_SIZE,
                BeautyFeature.EYE_HEIGHT,
                BeautyFeature.EYE_WIDTH,
                BeautyFeature.EYE_DISTANCE,
                BeautyFeature.EYE_SLANT,
                BeautyFeature.EYE_POSITION,
                BeautyFeature.EYE_POSITION_LEFT,
                BeautyFeature.EYE_POSITION_RIGHT,
                BeautyFeature.EYE_INNER,
                BeautyFeature.EYE_INNER_LEFT,
                BeautyFeature.EYE_INNER_RIGHT,
                BeautyFeature.EYE_OUTER,
                BeautyFeature.EYE_OUTER_LEFT,
                BeautyFeature.EYE_OUTER_RIGHT,
                BeautyFeature.EYE_UNDER,
                BeautyFeature.EYE_UNDER_LEFT,
                BeautyFeature.EYE_UNDER_RIGHT,
                BeautyFeature.EYE_TAIL,
                BeautyFeature.EYE_TAIL_LEFT,
                BeautyFeature.EYE_TAIL_RIGHT,
                BeautyFeature.BROW_ANGLE,
                BeautyFeature.BROW_ANGLE_LEFT,
                BeautyFeature.BROW_ANGLE_RIGHT,
                BeautyFeature.NOSE_BRIDGE,
                BeautyFeature.NOSE_SIZE,
                BeautyFeature.NOSE_LENGTH,
                BeautyFeature.CHIN_LENGTH,
                BeautyFeature.NOSE_ROOT,
                BeautyFeature.NOSE_WIDTH,
                BeautyFeature.NOSE_WING,
                BeautyFeature.NOSE_TIP,
                BeautyFeature.CHIN_RESHAPE,
                BeautyFeature.HEAD_SIZE,
                BeautyFeature.CONTOUR_NOSE,
                BeautyFeature.BROW_FRONT,
                BeautyFeature.BROW_FRONT_LEFT,
                BeautyFeature.BROW_FRONT_RIGHT,
                BeautyFeature.BROW_END,
                BeautyFeature.BROW_END_LEFT,
                BeautyFeature.BROW_END_RIGHT,
                BeautyFeature.BROW_RAISE,
                BeautyFeature.BROW_LIFT -> IntensityProfile(emptyMap())

                // Tone adjustments all default to ToneParams, as in toProfileMap's tone keys.
                BeautyFeature.BRIGHTNESS,
                BeautyFeature.LIGHT,
                BeautyFeature.EXPOSURE,
                BeautyFeature.TEMPERATURE,
                BeautyFeature.TINT,
                BeautyFeature.CONTRAST,
                BeautyFeature.SATURATION,
                BeautyFeature.HIGHLIGHTS,
                BeautyFeature.SHADOWS,
                BeautyFeature.DARK,
                BeautyFeature.SHARPEN -> ToneParams(emptyMap())

                // SMILE, COLOR_EFFECT, ANIMATION and FACELIFT each have their own type, matching
                // "smile", "filter", "effect" and "faceLift".
                BeautyFeature.SMILE -> ModeIntensityProfile(emptyMap())
                BeautyFeature.COLOR_EFFECT -> FilterEffect(emptyMap())
                BeautyFeature.ANIMATION -> ImageAlignParams(emptyMap())
                BeautyFeature.FACELIFT -> RetouchIntensityProfile(emptyMap())
                else -> null
            }
        }

        /**
         * 判断指定功能是否有有效配置
         * **/
        fun hasFeatureContent(
            feature: BeautyFeature,
            profiles: Map<BeautyFeature, ArrayList<Toggleable>>
        ): Boolean {
            // A missing list makes every branch below return false.
            val list =
                profiles[feature] // 先判断list存在，再判断元素存在，最后判断子组件存在
            // REMOVE_BACKGROUND checks every element, because it can hold several mixed profiles.
            // For example, [invalid BackgroundBlurParams, valid FeatureValue] gives true. Other
            // features look only at the first element.
            return when (feature) {
                BeautyFeature.REMOVE_BACKGROUND -> list?.any { it.isValidProfile() } == true
                // expandFaceArt puts the same FaceArtProfile under FACE_ART and FACE_ART_LAYER_2.
                // The bottom layers decide FACE_ART and the top layers decide layer 2. A first
                // element of another type makes the as? cast give null, and so false.
                BeautyFeature.FACE_ART -> (list?.firstOrNull() as? FaceArtProfile)?.let {
                    it.isValidProfile() && it.bottomLayers.isNotEmpty()
                } ?: false

                BeautyFeature.FACE_ART_LAYER_2 -> (list?.firstOrNull() as? FaceArtProfile)?.let {
                    it.isValidProfile() && it.topLayers.isNotEmpty()
                } ?: false

                else -> list?.firstOrNull()?.isValidProfile() == true
            }
        }

        /**
         * 判断是否包含配置值的快捷方法
         * */
        fun hasAnyFeature(
            beautyModes: ArrayList<BeautyFeature>,
            profiles: Map<BeautyFeature, ArrayList<Toggleable>>
        ): Boolean {
            // Checks features in the given order and returns at the first one with valid content.
            // An empty list, or one whose features are all absent from the map, gives false.
            for (feature in beautyModes) {
                // Absent features are skipped before the fuller check in hasFeatureContent runs.
                profiles[feature] ?: continue
                if (hasFeatureContent(feature, profiles)) {
                    return true
                }
            }
            return false
        }
    }

    /**
     * Monitor that guards the profile maps, the states and both sticker lists. JVM monitors are
     * reentrant, so locked methods can call the locked getters and collectProfiles.
     */
    private val lock = Any()
    /**
     * Per-clip profile groups keyed by clip uuid. updateClipProfiles replaces a clip's whole map
     * on each call.
     */
    private val clipProfiles = mutableMapOf<String, Map<BeautyFeature, ArrayList<Toggleable>>>()
    /**
     * One ProfileState per clip uuid. It is created the first time that clip is updated and kept
     * across later updates until clear.
     */
    private val clipStates = mutableMapOf<String, ProfileState>()
    /**
     * Public and mutable. applyGlobalProfiles replaces all of its content on each call, and
     * getProfilesForClip copies its lists.
     */
    val globalProfiles = mutableMapOf<BeautyFeature, ArrayList<Toggleable>>()
    /**
     * Reset by clear. getProfilesForClip hands out copies of it, never the instance itself.
     */
    val globalState = ProfileState()

    /**
     * Sticker units, reconciled against incoming entries by mergeStickers through updateStickers.
     */
    private val stickerEffects = mutableListOf<StickerUnit>()
    /**
     * Text-to-speech units, reconciled the same way through updateSpeechEffects.
     */
    private val speechEffects = mutableListOf<StickerUnit>()

    /** 仅保存贴纸的状态缓存 **/
    val stickers: List<StickerUnit>
        get() = synchronized(lock) { stickerEffects.toList() }

    /** 合并所有贴纸和语音状态 **/
    val allStickers: List<StickerUnit>
        get() = synchronized(lock) { stickerEffects + speechEffects }


    /**
     * 携带状态的缓存系统
     * **/
    class ProfileState(
        var sticker: StickerData? = null,
        var speechEnabled: Boolean = false,
        var speech: SpeechData? = null,
        var stickerEnabled: Boolean = false,
        var textArtEnabled: Boolean = false,
        var locked: Boolean = false,
        var ready: Boolean = false
    ) {
        /**
         * Puts every field back to its constructor default.
         */
        fun reset() {
            sticker = null
            speechEnabled = false
            speech = null
            stickerEnabled = false
            textArtEnabled = false
            locked = false
            ready = false
        }


        /**
         * Builds new StickerData and SpeechData objects. The foreground and background lists are
         * new lists, but their elements are shared with the original.
         */
        fun copy(): ProfileState = ProfileState(
            sticker = sticker?.let {
                val content = it.content
                StickerData(
                    StickerData.StickerContent(
                        content.id,
                        content.foregrounds.toList(),
                        content.backgrounds.toList()
                    )
                )
            },
            speechEnabled = speechEnabled,
            speech = speech?.let { SpeechData(it.imagePath, it.alignMode, it.speed, it.alignDisplay) },
            stickerEnabled = stickerEnabled,
            textArtEnabled = textArtEnabled,
            locked = locked,
            ready = ready
        )
    }

    /**
     * Clears the global state, all clip profiles and states, and both sticker lists.
     * globalProfiles is left as it is.
     */
    fun clear() = synchronized(lock) {
        Diagnostics.d("ProfileManager", "clear")
        globalState.reset()
        clipProfiles.clear()
        clipStates.clear()

        stickerEffects.clear()
        speechEffects.clear()
    }

    /**
     * 整理扁平化的profile列表到分组处理的map中,跳过贴纸、字幕和语音类型
     *
     * 把原先扁平键列表转为 BeautyFeature -> 列表 的分组结构
     *
     * */
    private fun groupByFeature(list: List<Map<String, Any?>>): MutableMap<BeautyFeature, ArrayList<Toggleable>> {
        // Entries without a String featureType are skipped, as are sticker, caption and speech
        // entries, which the sticker path handles. Keys unknown to toProfileMap are skipped too.
        // Order is kept within a feature. For example, "backgroundBlur" then "portraitLight" gives
        // REMOVE_BACKGROUND → [BackgroundBlurParams, FeatureValue].
        val grouped = mutableMapOf<BeautyFeature, ArrayList<Toggleable>>()
        list.forEach {
            val key = it["featureType"] as? String ?: return@forEach
            if (key == "textToSpeech" || key == "autoCaption" || key == "stickers") return@forEach

            val profiles = toProfileMap(key, it) ?: return@forEach
            // toProfileMap returns a single-entry map, so this takes its only feature and profile.
            val profile = profiles.entries.firstOrNull() ?: return@forEach
            grouped
                .getOrPut(profile.key) { ArrayList() }
                .add(profile.value)
        }
        return grouped
    }

    /** 获取贴纸内容 **/
    private fun filterStickerEntries(map: Map<String, Any?>): List<Map<String, Any?>> {
        // 只保留带贴纸图片或文字艺术信息的条目
        return (map["list"] as? List<Map<String, Any?>> ?: listOf())
            .filter { it["stickerImageInfo"] != null || it["textArtInfo"] != null }
    }

    /** 获取语音内容 **/
    private fun buildTextArtEntries(map: Map<String, Any?>): List<Map<String, Any?>> {
        // A missing or non-list "list" gives no entries.
        val list = map["list"] as? List<Map<String, Any?>> ?: listOf()
        // The shared style is copied, so building entries never changes the caller's map.
        val artStyle = (map["artStyle"] as? Map<String, Any?>)?.toMutableMap() ?: mutableMapOf()
        // Items without a String uuid are dropped. If artStyle has no textArtInfo map, every item
        // is dropped. For example, artStyle {font: f, textArtInfo: {color: c}} with item {uuid:
        // "a", textString: s} gives {font: f, textArtInfo: {color: c, textString: s}, id: "a"}.
        return list.mapNotNull { item ->
            val uuid = item["uuid"] as? String ?: return@mapNotNull null
            // Text-art settings come from the shared artStyle, not from the item, so all entries
            // share one base style.
            val textArtInfo = (artStyle["textArtInfo"] as? Map<String, Any?>) ?: return@mapNotNull null
            // A fresh copy per item keeps one item's time and text out of the others.
            val info = textArtInfo.toMutableMap()
            //时间和文本内容来自外层list
            item["timeStart"]?.let { info["timeStart"] = it }
            item["timeEnd"]?.let { info["timeEnd"] = it }
            item["textString"]?.let { info["textString"] = it }
            //替换后内容保留artStyle字段，id来自外层
            val result = artStyle.toMutableMap()
            // Written after copying artStyle, so the item's uuid wins over any id in the style.
            result["id"] = uuid
            result["textArtInfo"] = info
            result
        }
    }

    /**
     * Gives one fresh default profile for every feature used globally or by any clip. Features for
     * which createProfile returns null are left out.
     */
    fun collectProfiles(): MutableMap<BeautyFeature, ArrayList<Toggleable>> = synchronized(lock) {
        val profiles = mutableMapOf<BeautyFeature, ArrayList<Toggleable>>()
        (clipProfiles.values.flatMap { it.keys } + globalProfiles.keys).forEach { feature ->
            createProfile(feature)?.let { profiles[feature] = arrayListOf(it) }
        }
        profiles
    }

    /**
     * 获取渲染片段指定的profile相关列表
     * 合并全局与片段的profile，并单独返回State的副本
     * */
    fun getProfilesForClip(clipId: String?): Pair<MutableMap<BeautyFeature, ArrayList<Toggleable>>?, ProfileState> = synchronized(lock) {
        // A null clip id gives no profiles and a fresh default state rather than the global one.
        clipId ?: return@synchronized (null to ProfileState())
        // Layering order matters: defaults first, then global lists, then this clip's lists, each
        // replacing the whole list of its feature. For example, global {BLUSH: [g]}, clip A
        // {BLUSH: [a]} and clip B {EYE_SIZE: [e]} give, for A, BLUSH: [a] and EYE_SIZE: [empty
        // IntensityProfile].
        val profiles = copyProfiles(collectProfiles())
        globalProfiles.forEach { (k, v) -> profiles[k] = ArrayList(v) }
        clipProfiles[clipId]?.forEach { (k, v) -> profiles[k] = ArrayList(v) }
        // The state returned is a copy of globalState, not of this clip's entry in clipStates.
        profiles to globalState.copy()
    }

    /** 检测贴纸是否发生变化 **/
    private fun hasChanged(effect: List<StickerUnit>, profile: List<Map<String, Any?>>): Boolean {
        // Any difference in id count or order counts as a change. For example, units [a, b]
        // against entries [b, a] give true. A non-String id shows up as null in the list of entry
        // ids.
        if (effect.map { e -> e.profileId } != profile.map { p -> p["id"] as? String }) return true
        effect.forEach { e ->
            val params = profile.firstOrNull { it["id"] as? String == e.profileId } ?: emptyMap()
            if (!e.isSameProfile(params)) return true
        }
        return false
    }

    /**
     * Copies the outer map and each list, so adding or removing items in the result leaves the
     * source alone. The Toggleable objects themselves are shared.
     */
    private fun copyProfiles(origin: Map<BeautyFeature, ArrayList<Toggleable>>): MutableMap<BeautyFeature, ArrayList<Toggleable>> {
        val result = mutableMapOf<BeautyFeature, ArrayList<Toggleable>>()
        origin.forEach { (k, v) -> result[k] = ArrayList(v) }
        return result
    }

    /**处理成对的faceArt状态**/
    private fun expandFaceArt(profiles: Map<BeautyFeature, ArrayList<Toggleable>>): MutableMap<BeautyFeature, ArrayList<Toggleable>> {
        // Any FaceArtProfile found under any feature is stored under both FACE_ART and
        // FACE_ART_LAYER_2 as a single-element list. If several are found, the last one visited
        // wins.
        val out = copyProfiles(profiles)
        profiles.keys.forEach { feature ->
            profiles[feature]!!.forEach { profile ->
                if (profile is FaceArtProfile) {
                    out[BeautyFeature.FACE_ART] = arrayListOf(profile)
                    out[BeautyFeature.FACE_ART_LAYER_2] = arrayListOf(profile)
                }
            }
        }
        return out
    }

    /** 外部传入的参数处理 **/

    /** 全局应用profile **/
    fun updateGlobalEffects(effectParams: List<Map<String, Any?>>) {
        // Grouping works only on locals, so it runs before applyGlobalProfiles takes the lock.
        applyGlobalProfiles(groupByFeature(effectParams))
    }

    fun applyGlobalProfiles(profiles: Map<BeautyFeature, ArrayList<Toggleable>>) {
        synchronized(lock) {
            // Face-art expansion happens before storing, so hasFeatureContent can find both
            // layers.
            val expanded = expandFaceArt(profiles)
            // The global set is replaced, not merged: a feature missing from the new parameters is
            // removed.
            globalProfiles.clear()
            globalProfiles.putAll(expanded)
            Diagnostics.d("ProfileManager", "[updateGlobalProfile] global, $expanded")
        }
    }

    /** 针对单个视频片段的编辑处理 **/
    fun updateClipProfiles(effectParams: List<Map<String, Any?>>, uuid: String) {
        synchronized(lock) {
            // This clip's previous profiles are replaced entirely, and other clips are untouched.
            val profiles = expandFaceArt(groupByFeature(effectParams))
            clipProfiles[uuid] = profiles

            // An existing clip state survives profile updates, so only the first update for a uuid
            // creates one.
            if (clipStates[uuid] == null) {
                clipStates[uuid] = ProfileState()
            }
            Diagnostics.d("ProfileManager", "[updateProfilesByClipId] $uuid, $profiles")
        }
    }


    /** 贴纸处理 **/
    fun updateStickerBoundingTime(boundingDuration: Long) = synchronized(lock) {
        // Every unit gets the new end limit first. After that, any unit whose startsBefore()
        // returns false is removed from its list.
        Diagnostics.d("ProfileManager", "updateStickerBoundingTime: $boundingDuration")
        // allStickers is a new combined list, so this loop does not iterate the lists that
        // removeIf changes next.
        allStickers.forEach { it.setEndLimit(boundingDuration) }
        stickerEffects.removeIf { !it.startsBefore() }
        speechEffects.removeIf { !it.startsBefore() }
        // Makes the expression body return Unit instead of the Boolean from removeIf.
        Unit
    }

    /** 加工并更新贴纸列表 **/
    private fun mergeStickers(list: MutableList<StickerUnit>, info: List<Map<String, Any?>>): Boolean {
        // If the ids or any profile differ, the list is emptied and rebuilt with new StickerUnits.
        // Otherwise the existing units are updated in place. The Boolean returned tells which of
        // these happened.
        val changed = hasChanged(list, info)
        if (changed) {
            list.clear()
        }
        info.forEach {
            Diagnostics.d("ProfileManager", "[updateStickerProfiles] info:, $it")
            // Entries without a String id create or update no unit.
            val id = it["id"] as? String ?: return@forEach
            // A duplicate id in the incoming entries updates the unit created for its first
            // occurrence instead of adding a second one.
            val unit = list.firstOrNull { e -> e.profileId == id }
            if (unit != null) {
                unit.updateProfile(it)
            } else {
                list.add(StickerUnit(id, it))
            }
        }
        return changed
    }

    fun updateStickers(stickerProfile: Map<String, Any?>): Boolean = synchronized(lock) {
        // Only entries carrying stickerImageInfo or textArtInfo reach the merge. Returns true when
        // the sticker list was rebuilt.
        mergeStickers(stickerEffects, filterStickerEntries(stickerProfile))
    }

    /** 加工并更新语音贴纸列表 **/
    fun updateSpeechEffects(textToSpeechProfile: Map<String, Any?>): Boolean = synchronized(lock) {
        // Speech entries are first rebuilt from the shared artStyle and then merged like stickers.
        // Returns true when the list was rebuilt.
        mergeStickers(speechEffects, buildTextArtEntries(textToSpeechProfile))
    }

}
