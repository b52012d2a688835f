/*
 * Enumerates the beauty item categories, and each constant carries five strings: label, typeName,
 * typeId, configKey and alias, all set by the single constructor. Constants come in families, such
 * as an overall reshaping entry followed by its Left and Right variants, whose configKey usually
 * ends in _overall, _left or _right. Field values repeat across constants (four constants share
 * typeName wrinkle, and two share label Background), so no single field picks out one constant.
 * allEffects hands back the constants as a new array in declaration order, ending with UNDEFINED,
 * whose five strings are all empty.
 */
package beauty;

/**
 * Corresponds to the item categories of beauty.
 */
public enum BeautyEffect {

    /**
     * Arguments go in constructor order: label, typeName, typeId, configKey, alias. For Looks that
     * gives label "Looks", typeName "Looks", typeId "looks", configKey "looks", alias "look", so
     * alias can differ from typeId even when the other keys agree.
     */
    Looks("Looks", "Looks", "looks", "looks", "look"),//美妆整体

    /**
     * The keys diverge here: typeId is "smoother", configKey is "skinSmooth" in camel case, and
     * alias is left empty. Code matching one field cannot assume the others follow the same
     * spelling.
     */
    SkinSmoothener("Skin Smoother", "SkinSmoothener", "smoother", "skinSmooth", ""),//美肤

    Foundation("Skin Toner", "Foundation", "foundation", "foundation", "foundation"),//肤色调整

    Blush("Blush", "Blush", "blush", "blush", "blush"),//腮红

    /**
     * This is the overall entry of a family. Its configKey "face_size_overall" pairs with
     * "face_size_left" and "face_size_right" on the next two constants, while its typeName keeps a
     * spaced form, "Face Reshaper".
     */
    FaceReshaper("Face Shaper", "Face Reshaper", "face_shaper", "face_size_overall", ""),//修脸

    /**
     * Unlike FaceReshaper, the side variants use the same snake_case string for typeName, typeId
     * and alias. Only configKey switches to the face_size_ prefix.
     */
    FaceReshaperLeft("Face Shaper Left", "face_shaper_left", "face_shaper_left", "face_size_left", "face_shaper_left"),//修脸左

    FaceReshaperRight("Face Shaper Right", "face_shaper_right", "face_shaper_right", "face_size_right", "face_shaper_right"),//修脸右

    /**
     * FaceContour and the two constants after it leave typeId empty. The pattern and highlight
     * entries carry short aliases, "contour" and "highlight", that differ from their other keys.
     */
    FaceContour("Contour-Face", "Face Contour", "", "faceContour", ""),//脸部修容
    FaceContourPattern("face_contour", "face_contour", "", "face_contour", "contour"),//脸部修容
    FaceHighlight("face_highlight", "face_highlight", "", "face_highlight", "highlight"),

    HighlightContour("highlightcontour", "highlightcontour", "", "highlightcontour", ""),//高光

    /**
     * typeName here is "reshape_nose", the same value ReshapeNose passes as its typeName, so
     * typeName alone does not tell these two constants apart.
     */
    NoseEnhance("Contour-Nose", "reshape_nose", "", "nose_enhance", ""),

    BlemishRemoval("Blemish", "Blemish Removal", "", "blemishRemoval", ""),//祛瑕疵

    ShineRemoval("Shine Removal", "Shine Removal", "", "shineRemoval", ""),//去反光

    FaceArt("Face Art", "Face Art", "", "face_paint", ""),//脸部彩绘

    /**
     * Only label and typeName are filled in. typeId, configKey and alias are all empty strings.
     */
    Mustache("Mustache", "Mustache", "", "", ""),//胡子

    EyeLiner("Eye Line",  "Eye Liner","eye_liner", "eyeliner", "eyeliner"),//眼线

    Eyelashes("Eye Lash", "Eyelashes","eyelashes", "eyelashes", "eyelashes"),//眼睫毛

    FakeEyelashes("Fakeeyelashes","Fakeeyelashes", "fakeeyelashes", "fakeeyelashes", "fakeeyelashes"),//假眼睫毛

    EyeShadow("Eye Shadow", "Eye Shadow", "eye_shadow", "eyeshadow", ""),//眼影

    Eyebrows("Eye Brow",  "Eyebrows","eyebrows", "eyebrows", "eyebrows"),//眉毛

    EyeColor("Eye Contact",  "Eye Color","eye_color","eyecolor", "eyecolor"),//美瞳

    EyeBagRemoval("Eye Bag", "Eye Bag Removal", "", "eyeBagRemoval", ""),//去眼袋

    /**
     * configKey "eye_size_overall" is the overall member of the eye_size keys. EyeLeft and
     * EyeRight further down use "eye_size_left" and "eye_size_right".
     */
    EyeEnlarger("Enlarge Eye", "Eye Enlarger", "eye_tuner", "eye_size_overall", ""),//大眼

    /**
     * From here through DoubleChinRemoval, label is title case and typeName, typeId and configKey
     * share one snake_case value, while alias stays empty.
     */
    DarkCircle("Dark Circle", "dark_circle", "dark_circle", "dark_circle", ""),//黑眼圈
    RednessRemoval("Redness", "redness", "redness", "redness", ""),//泛红
    UnevenSkintone("Spots", "spots", "spots", "spots", ""),//肤色不均
    PoreRemoval("Pores", "pores", "pores", "pores", ""),//毛孔
    DoubleChinRemoval("Double Chin", "double_chin", "double_chin", "double_chin", ""),//去双下巴

    RedEyeRemoval("Red Eye", "Red-Eye Removal", "", "redEyeRemoval", ""),//去红眼

    DoubleEyelid("Double Eyelid", "Eyelid", "", "eyelid", ""),//双眼皮

    EyeSparkle("Eye Sparkle", "Eye Sparkle", "", "eyeSparkle", ""),//亮眼

    /**
     * typeId is "lip_color", but configKey and alias are both "lipstick". A lookup keyed on alias
     * or configKey therefore finds a different string than one keyed on typeId.
     */
    LipColor("Lip Stick",  "Lip Color","lip_color", "lipstick", "lipstick"),//口红

    LipArt("Lip Art", "lip_art", "lip_art", "lip_art", "lip_art"),

    TeethWhitener("Tooth Brush", "Teeth Whitener", "teeth_whitener", "teethWhitener", ""),//美牙

    Wig("Hair", "Wig", "", "wig", ""),//头发

    /**
     * typeName, typeId and configKey are "haircolor" without an underscore, while alias is
     * "hair_color" with one.
     */
    HairDye("Hair Dye", "haircolor", "haircolor", "haircolor", "hair_color"),//染发haircolor

    Ombre("ombre", "ombre", "ombre", "ombre", "ombre"),//Ombre

    EyeWear("Eyewear", "Eyewear", "", "eyewear", ""),//眼镜

    HairBand("Head band", "Headband", "", "headband", ""),//头箍

    Necklace("Necklace", "Necklace", "", "necklace", ""),//项链

    Earrings("Earrings", "Earrings", "", "earrings", ""),//耳环

    Hat("Hat", "Hat", "", "hat", ""),//帽子

    Concealer("Concealer", "concealer", "concealer", "concealer", "concealer"),//遮瑕
    Smile("Smile", "smile", "smile", "smile", "smile"),//微笑
    /**
     * typeName "reshape_lip" matches ReshapeLip's typeName. configKey is "lip_size" and alias is
     * "lip_reshape", so each field of this constant has a different spelling.
     */
    LipReshape("Lip Reshape",  "reshape_lip","lip_reshape", "lip_size", "lip_reshape"),//瘦嘴唇
    LipWidth("Lip Width", "lip_width", "lip_width", "lip_width", "lip_width"),//嘴唇宽度
    /**
     * The overall height entry takes configKey "lip_height_overall". The Upper and Lower variants
     * that follow use their own names in every field rather than a _left/_right suffix.
     */
    LipHeight("Lip Height", "lip_height", "lip_height", "lip_height_overall", "lip_height"),//嘴唇高度
    LipHeightUpper("Lip Height Upper", "lip_height_upper", "lip_height_upper", "lip_height_upper", "lip_height_upper"),//嘴唇高度上
    LipHeightLower("Lip Height Lower", "lip_height_lower", "lip_height_lower", "lip_height_lower", "lip_height_lower"),//嘴唇高度下
    LipPeak("Lip Peak", "lip_peak", "lip_peak", "lip_peak", "lip_peak"),//嘴唇人中宽
    LipPosition("Lip Position", "lip_position", "lip_position", "lip_position", "lip_position"),//嘴唇人中位置
    LipPhiltrum("Lip Philtrum", "lip_philtrum", "lip_philtrum", "lip_philtrum", "lip_philtrum"),//人中
    LipPlumper("Lip Plumper", "lip_plumper", "lip_plumper", "lip_plumper", "lip_plumper"),//嘴唇渐扁
    LipWrinkle("Lip Wrinkle", "lip_wrinkle", "lip_wrinkle", "lip_wrinkle", "lip_wrinkle"),//嘴唇唇纹
    /**
     * configKey adds a face_ prefix and an _overall suffix ("face_chinshape_overall"). alias
     * "chin_reshape" does not share the "chin_shaper_" stem that the Left and Right variants use
     * in their other fields.
     */
    ChinReshaper("Chin Reshaper", "chin_reshaper", "chin_reshaper","face_chinshape_overall", "chin_reshape"),//下巴
    ChinReshaperLeft("Chin Reshaper_Left", "chin_shaper_left", "chin_shaper_left", "face_chinshape_left", "chin_shaper_left"),//左右调整下巴
    ChinReshaperRight("Chin Reshaper_Right", "chin_shaper_right", "chin_shaper_right", "face_chinshape_right", "chin_shaper_right"),//左右调整下巴
    ChinLength("Chin Length", "chin_length", "chin_length","face_chinlength", "chin_length"),//下巴长度

    /**
     * configKey gains the face_ prefix ("face_headtop") while the other snake_case fields stay
     * "head_top".
     */
    HeadTop("Head Top",  "head_top","head_top", "face_headtop", "head_top"),//脑门
    /**
     * typeName is the bare "shorten", while typeId, configKey and alias carry the face_ prefix.
     */
    FaceShorten("Shorten", "shorten", "face_shorten", "face_shorten", "face_shorten" ),//修长
    FaceLessen("Lessen", "lessen", "face_lessen", "face_lowerface_overall", "face_lessen" ),//修窄
    /**
     * typeName "lessen left" contains a space rather than an underscore. configKey switches to the
     * face_lowerface_ stem, as does FaceLessen's "face_lowerface_overall".
     */
    FaceLessenLeft("Lessen Left", "lessen left", "face_lessen_left", "face_lowerface_left", "face_lessen_left" ),//左右修窄
    FaceLessenRight("Lessen Right", "lessen right", "face_lessen_right", "face_lowerface_right", "face_lessen_right" ),//左右修窄
    FaceMiddle("Middle", "middle", "face_middle", "face_middle", "face_middle"),//中间调整
    FaceWidth("Face Width", "face_width", "face_width", "face_width", "face_width"),//脸宽
    FaceSymmetry("Face Symmetry", "face_symmetry", "face_symmetry", "face_symmetry", "face_symmetry"),//面部对称
    FaceSmoothAngle("Face Smooth Angle", "face_smooth_angle", "face_smooth_angle", "face_smooth_angle", "face_smooth_angle"),//曲边角
    /**
     * The constant name does not appear in any field. Every field is built from "cheek", and only
     * configKey adds the face_ prefix.
     */
    AppleCheek("Cheek", "cheek", "cheek", "face_cheek", "cheek"), //苹果肌
    FaceCheekbone("Cheekbone", "cheekbone", "cheekbone", "face_cheekbone", "cheekbone"), //颧骨

    FaceJaw("Jaw", "jaw", "jaw", "face_jaw", "jaw"), //颚骨
    FaceForehead("Forehead", "forehead", "forehead", "face_forehead", "forehead"), //额头
    /**
     * label "FaceTemple" has no space, unlike most labels. configKey follows the
     * overall/left/right scheme: "face_temple_overall", then "face_temple_left" and
     * "face_temple_right".
     */
    FaceTemple("FaceTemple", "face_temple", "face_temple", "face_temple_overall", "face_temple"), //鬓角
    FaceTempleLeft("Face Temple Left", "face_temple_left", "face_temple_left", "face_temple_left", "face_temple_left"), //左右调整
    FaceTempleRight("Face Temple Right", "face_temple_right", "face_temple_right", "face_temple_right", "face_temple_right"), //左右调整

    NoseSize("Nose Size", "nose_size", "nose_size", "nose_size", "nose_size"),//整体鼻子大小
    /**
     * Every snake_case field here is "nose_lift", not a length-based string, so searching for
     * "nose_length" matches nothing.
     */
    NoseLength("Nose Length", "nose_lift", "nose_lift", "nose_lift", "nose_lift"),//鼻子高度、鼻子抬高、减小
    NoseBridge("Nose Bridge", "nose_bridge", "nose_bridge", "nose_bridge", "nose_bridge"),//鼻梁
    NoseTip("Nose Tip", "nose_tip", "nose_tip", "nose_tip", "nose_tip"),//鼻尖
    NoseWing("Nose Wing", "nose_wing", "nose_wing", "nose_wing", "nose_wing"),//鼻翼
    NoseWidth("Nose Width", "nose_width", "nose_width", "nose_width", "nose_width"),//鼻翼宽度
    NoseRoot("Nose Root", "nose_root", "nose_root", "nose_root", "nose_root"),//鼻根

    /**
     * Overall eye entries use an _overall configKey ("eye_width_overall", "eye_height_overall")
     * while typeName, typeId and alias keep the plain name.
     */
    EyeWidth("Eye Width", "eye_width", "eye_width", "eye_width_overall", "eye_width"),  //眼中宽
    EyeHeight("Eye Height", "eye_height", "eye_height", "eye_height_overall", "eye_height"),  //眼高度
    EyeLeft("Eye Left", "eye_size_left", "eye_size_left", "eye_size_left","eye_size_left"),  //大眼——EYE LEFT
    EyeRight("Eye Right", "eye_size_right", "eye_size_right", "eye_size_right","eye_size_right"),   //大眼——EYE RIGHT
    EyeDistance("Eye Distance", "eye_distance", "eye_distance", "eye_distance","eye_distance"),//眼睛距离
    EyeAngle("Eye Angle", "eye_angle", "eye_angle", "eye_angle_overall","eye_angle"),//眼睛拉伸角度
    EyeWidthLeft("Eye Width Left", "eye_width_left", "eye_width_left", "eye_width_left","eye_width_left"),  //眼中宽
    EyeWidthRight("Eye Width Right", "eye_width_right", "eye_width_right", "eye_width_right","eye_width_right"),   //眼中宽
    EyeHeightLeft("Eye Height Left", "eye_height_left", "eye_height_left", "eye_height_left","eye_height_left"),  //眼高度
    EyeHeightRight("Eye Height Right", "eye_height_right", "eye_height_right", "eye_height_right","eye_height_right"),  //眼高度
    EyeDistanceLeft("Eye Distance Left", "eye_distance_left", "eye_distance_left", "eye_distance_left","eye_distance_left"),//眼睛距离
    EyeDistanceRight("Eye Distance Right", "eye_distance_right", "eye_distance_right", "eye_distance_right","eye_distance_right"),//眼睛距离
    EyeAngleLeft("Eye Angle Left", "eye_angle_left", "eye_angle_left", "eye_angle_left","eye_angle_left"),//眼睛拉伸角度
    EyeAngleRight("Eye Angle Right", "eye_angle_right", "eye_angle_right", "eye_angle_right","eye_angle_right"),//眼睛拉伸角度

    /**
     * From Effect through AiAging the entries are whole-image features, and most keep one
     * lowercase string in every field except label.
     */
    Effect("Effect", "effect", "effect", "effect","effect"),//效果-特效
    /**
     * alias is empty, while typeId and configKey are "skincare" and typeName keeps the spaced
     * "Skin Care".
     */
    SkinCare("Skin Care", "Skin Care", "skincare", "skincare", ""),//护肤
    Background("Background",  "background","background", "background", "background"),//背景分割
    /**
     * label "Background" is the same as the Background constant's label, so label cannot be used
     * to choose between them. Their typeName values differ.
     */
    BackgroundColor("Background", "background_color", "background_color", "background_color", "background_color"),
    Animation("Animation", "animation", "animation", "animation", "animation"),
    /**
     * ForeheadLines, EyeWrinkles, NasolabialFolds and AllWrinkle all pass typeName "wrinkle". Only
     * typeId, configKey and alias distinguish them.
     */
    ForeheadLines("Forehead Lines", "wrinkle", "forehead_lines", "forehead_lines", "forehead_lines"),//额头抬头纹
    EyeWrinkles("Eye Wrinkles", "wrinkle", "eye_wrinkles", "eye_wrinkles", "eye_wrinkles"),//眼角鱼尾纹
    NasolabialFolds("Nasolabial Folds", "wrinkle", "nasolabial_folds", "nasolabial_folds", "nasolabial_folds"),//鼻唇沟
    /**
     * The combined wrinkle entry uses "wrinkle_all" in typeId, configKey and alias.
     */
    AllWrinkle("All Wrinkle", "wrinkle", "wrinkle_all", "wrinkle_all", "wrinkle_all"),//皱纹

    AiAging("ai_aging", "ai_aging", "ai_aging", "ai_aging", "ai_aging"),//变老，变小

    BodyTuner("BodyTuner",  "body_tuner","body_tuner", "body_tuner", "body_tuner"),//身体调整
    /**
     * typeName and configKey are "manual_slim", while typeId and alias are just "slim".
     */
    Slim("Slim", "manual_slim", "slim", "manual_slim", "slim"),//手调瘦身
    /**
     * configKey reverses the word order ("reshape_brow") compared with typeName, typeId and alias
     * ("brow_reshape").
     */
    BrowReshape("Brow Reshape", "brow_reshape", "brow_reshape", "reshape_brow", "brow_reshape"),
    /**
     * From here the brow entries use snake_case labels. Overall entries take an _overall
     * configKey, and the Left/Right entries repeat one value across all five fields.
     */
    BrowHeight("brow_height", "brow_height", "brow_height","brow_height_overall", "brow_height"),//眉高
    BrowThickness("brow_thickness", "brow_thickness", "brow_thickness","brow_thickness_overall", "brow_thickness"),//眉粗细
    BrowArch("brow_arch", "brow_arch", "brow_arch","brow_arch_overall", "brow_arch"),//眉形状
    BrowDistance("brow_distance", "brow_distance", "brow_distance","brow_distance_overall", "brow_distance"),//眉距离
    BrowAngle("brow_angle", "brow_angle", "brow_angle","brow_angle_overall", "brow_angle"),//眉角度
    BrowAngleLeft("brow_angle_left", "brow_angle_left", "brow_angle_left","brow_angle_left", "brow_angle_left"),//眉角度
    BrowAngleRight("brow_angle_right", "brow_angle_right", "brow_angle_right","brow_angle_right", "brow_angle_right"),//眉角度
    BrowFront("brow_front", "brow_front", "brow_front","brow_front_overall", "brow_front"),//眉距前
    BrowFrontLeft("brow_front_left", "brow_front_left", "brow_front_left","brow_front_left", "brow_front_left"),//眉距前
    BrowFrontRight("brow_front_right", "brow_front_right", "brow_front_right","brow_front_right", "brow_front_right"),//眉距前
    BrowEnd("brow_end", "brow_end", "brow_end","brow_end_overall", "brow_end"),//眉距后
    BrowEndLeft("brow_end_left", "brow_end_left", "brow_end_left","brow_end_left", "brow_end_left"),//眉距后
    BrowEndRight("brow_end_right", "brow_end_right", "brow_end_right","brow_end_right", "brow_end_right"),//眉距后
    BrowRaise("brow_raise", "brow_raise", "brow_raise","brow_raise_overall", "brow_raise"),//眉扬起
    BrowRaiseLeft("brow_raise_left", "brow_raise_left", "brow_raise_left","brow_raise_left", "brow_raise_left"),//眉扬起
    BrowRaiseRight("brow_raise_right", "brow_raise_right", "brow_raise_right","brow_raise_right", "brow_raise_right"),//眉扬起
    BrowLift("brow_lift", "brow_lift", "brow_lift","brow_lift_overall", "brow_lift"),//眉提升
    BrowLiftLeft("brow_lift_left", "brow_lift_left", "brow_lift_left","brow_lift_left", "brow_lift_left"),//眉提升
    BrowLiftRight("brow_lift_right", "brow_lift_right", "brow_lift_right","brow_lift_right", "brow_lift_right"),//眉提升
    Removal("Removal",  "removal","removal", "removal", "removal"), //物体移除
    /**
     * configKey is "face_head", while the other snake_case fields are "head_size".
     */
    HeadSize("Head Size",  "head_size","head_size", "face_head", "head_size"), //scale head category
    Taller("Taller",  "taller","taller", "taller", "taller"), //加高："taller"
    AiHairStyle("ai_hairstyle", "ai_hairstyle", "ai_hairstyle", "ai_hairstyle", "ai_hairstyle"),
    AiHairStyleGrid("ai_hair_style_grid", "ai_hair_style_grid", "ai_hair_style_grid", "ai_hair_style_grid", "ai_hair_style_grid"),
    AiEnhance("ai_enhance", "ai_enhance", "ai_enhance", "ai_enhance", "ai_enhance"),
    AiLighting("ai_lighting", "ai_lighting", "ai_lighting", "ai_lighting", "ai_lighting"),
    Beard("beard_style", "beard_style", "beard_style", "beard_style", "beard_style"),
    AiTransfer("ai_transfer", "ai_transfer", "ai_transfer", "ai_transfer", "ai_transfer"),
    BeautyAgent("beauty_agent", "beauty_agent", "beauty_agent", "beauty_agent", "beauty_agent"),
    FaceSwap("ai_face_swap", "ai_face_swap", "ai_face_swap", "ai_face_swap", "ai_face_swap"),
    AiRetake("ai_retake",  "ai_retake", "ai_retake", "ai_retake", "ai_retake"),
    AiReplace("ai_replace", "ai_replace", "ai_replace", "ai_replace", "ai_replace"),
    Expansion("expansion", "expansion", "expansion", "expansion", "expansion"),
    AiExpression("expression", "expression", "expression", "expression", "expression"),
    /**
     * typeName and configKey are "clothes"; label, typeId and alias are "clothing".
     */
    AiClothing("clothing", "clothes", "clothing", "clothes", "clothing"),
    /**
     * Only typeName carries the ai_ prefix ("ai_wardrobe"); the other fields are plain "wardrobe".
     */
    AiWardrobe("wardrobe", "ai_wardrobe", "wardrobe", "wardrobe", "wardrobe"),
    AiNail("ai_nails", "ai_nails", "ai_nails", "ai_nails", "ai_nails"),
    /**
     * The eye_position, eye_inner, eye_outer, eye_under and eye_tail families follow one scheme:
     * the overall entry's configKey ends in _overall, and each side entry repeats its
     * side-suffixed name in all five fields.
     */
    EyePosition("eye_position", "eye_position", "eye_position", "eye_position_overall", "eye_position"),
    EyePositionLeft("eye_position_left", "eye_position_left", "eye_position_left", "eye_position_left", "eye_position_left"),
    EyePositionRight("eye_position_right", "eye_position_right", "eye_position_right", "eye_position_right", "eye_position_right"),
    EyeInner("eye_inner", "eye_inner", "eye_inner", "eye_inner_overall", "eye_inner"),
    EyeInnerLeft("eye_inner_left", "eye_inner_left", "eye_inner_left", "eye_inner_left", "eye_inner_left"),
    EyeInnerRight("eye_inner_right", "eye_inner_right", "eye_inner_right", "eye_inner_right", "eye_inner_right"),
    EyeOuter("eye_outer", "eye_outer", "eye_outer", "eye_outer_overall", "eye_outer"),
    EyeOuterLeft("eye_outer_left", "eye_outer_left", "eye_outer_left", "eye_outer_left", "eye_outer_left"),
    EyeOuterRight("eye_outer_right", "eye_outer_right", "eye_outer_right", "eye_outer_right", "eye_outer_right"),
    EyeUnder("eye_under", "eye_under", "eye_under", "eye_under_overall", "eye_under"),
    EyeUnderLeft("eye_under_left", "eye_under_left", "eye_under_left", "eye_under_left", "eye_under_left"),
    EyeUnderRight("eye_under_right", "eye_under_right", "eye_under_right", "eye_under_right", "eye_under_right"),
    EyeTail("eye_tail", "eye_tail", "eye_tail", "eye_tail_overall", "eye_tail"),
    EyeTailLeft("eye_tail_left", "eye_tail_left", "eye_tail_left", "eye_tail_left", "eye_tail_left"),
    EyeTailRight("eye_tail_right", "eye_tail_right", "eye_tail_right", "eye_tail_right", "eye_tail_right"),
    /**
     * configKey uses the face_ prefix with an _overall suffix ("face_vshape_overall"), while
     * typeName, typeId and alias are "vshape_face". The PointyChin family below follows the same
     * pattern.
     */
    VShapeFace("V-Shape",  "vshape_face","vshape_face", "face_vshape_overall", "vshape_face"),//v脸整体
    VShapeFaceLeft("V-Shape Left", "vshape_face_left", "vshape_face_left", "face_vshape_left", "vshape_face_left"),//v脸左右
    VShapeFaceRight("V-Shape Right", "vshape_face_right", "vshape_face_right", "face_vshape_right", "vshape_face_right"),//v脸左右
    PointyChin("Pointy Chin",  "pointy_chin","pointy_chin", "face_pointy_chin_overall", "pointy_chin"),//尖下巴整体
    PointyChinLeft("Pointy Chin Left", "pointy_chin_left", "pointy_chin_left", "face_pointy_chin_left", "pointy_chin_left"),//尖下巴左右
    PointyChinRight("Pointy Chin Right", "pointy_chin_right", "pointy_chin_right", "face_pointy_chin_right", "pointy_chin_right"),//尖下巴左右

    /**
     * The four Reshape entries use one identical string for all five fields.
     */
    ReshapeFace("reshape_face", "reshape_face", "reshape_face", "reshape_face", "reshape_face"),//绘制点位-脸
    ReshapeNose("reshape_nose", "reshape_nose", "reshape_nose", "reshape_nose", "reshape_nose"),//绘制点位--鼻子

    ReshapeLip("reshape_lip", "reshape_lip", "reshape_lip", "reshape_lip", "reshape_lip"),//绘制点位-嘴唇

    ReshapeEye("reshape_eye", "reshape_eye", "reshape_eye", "reshape_eye", "reshape_eye"),//绘制点位-眼睛

    /**
     * From AiStyle through PhotoRepair each constant repeats a single snake_case string in every
     * field.
     */
    AiStyle("ai_style", "ai_style", "ai_style", "ai_style", "ai_style"),//AI 美妆
    ImageToImage("image_to_image", "image_to_image", "image_to_image", "image_to_image", "image_to_image"),//图生图 AIGC
    ImageToVideo("image_to_video", "image_to_video", "image_to_video", "image_to_video", "image_to_video"),//图生视频
    VideoEnhance("video_enhance", "video_enhance", "video_enhance", "video_enhance", "video_enhance"),//视频编辑增强
    PhotoRepair("photo_repair", "photo_repair", "photo_repair", "photo_repair", "photo_repair"),//修复

    /**
     * The Facelift family has a title-case label and one snake_case string shared by typeName,
     * typeId, configKey and alias.
     */
    Facelift("Facelift", "facelift", "facelift", "facelift", "facelift"),//AI整形
    FaceliftAuto("Facelift Auto", "facelift_auto", "facelift_auto", "facelift_auto", "facelift_auto"),
    FaceliftShape("Facelift Shape", "facelift_shape", "facelift_shape", "facelift_shape", "facelift_shape"),
    FaceliftCheek("Facelift Cheek", "facelift_cheek", "facelift_cheek", "facelift_cheek", "facelift_cheek"),
    FaceliftEyes("Facelift Eyes", "facelift_eyes", "facelift_eyes", "facelift_eyes", "facelift_eyes"),
    FaceliftMouth("Facelift Mouth", "facelift_mouth", "facelift_mouth", "facelift_mouth", "facelift_mouth"),
    FaceliftForehead("Facelift Forehead", "facelift_forehead", "facelift_forehead", "facelift_forehead", "facelift_forehead"),
    FaceliftCustom("Facelift Custom", "facelift_custom", "facelift_custom", "facelift_custom", "facelift_custom"),

    /**
     * typeName is shortened to "ai_group", while typeId, configKey and alias keep
     * "ai_group_photo".
     */
    AiGroupPhoto("ai_group_photo", "ai_group", "ai_group_photo", "ai_group_photo", "ai_group_photo"),//一键合影

    /**
     * All five strings are empty. It is declared last and is also the last element returned by
     * allEffects.
     */
    UNDEFINED("", "", "", "", "");

    /**
     * Second constructor argument. Spellings vary by constant (spaced, camel case or snake_case,
     * for example "Face Reshaper" and "face_shaper_left").
     */
    public String typeName;
    /**
     * Third constructor argument. It is empty for several constants, such as FaceContour, Mustache
     * and EyeWear.
     */
    public String typeId;
    /**
     * First constructor argument, even though it is declared after typeName and typeId, so a new
     * constant must put its label first.
     */
    public String label;
    /**
     * Fourth constructor argument. Family entries mark the side or whole with an _left, _right or
     * _overall suffix.
     */
    public String configKey;
    /**
     * Fifth constructor argument. It is empty for many constants (SkinSmoothener, FaceReshaper,
     * EyeShadow and others) and may differ from typeId (for Looks it is "look").
     */
    public String alias;//类型别名

    /**
     * Builds a new array on each call, so a caller can change it without affecting later calls.
     * The contents are a hand-written list in declaration order, which means a constant added to
     * the enum but not to this list is missing from the result.
     */
    public static BeautyEffect[] allEffects() {
        // The list runs from Looks to UNDEFINED, grouped the same way the declarations are.
        return
                new BeautyEffect[]{Looks, SkinSmoothener, Foundation, Blush, FaceReshaper, FaceReshaperLeft, FaceReshaperRight,
                                FaceContour, FaceContourPattern, FaceHighlight, HighlightContour, NoseEnhance, BlemishRemoval,
                                ShineRemoval, FaceArt, Mustache,
                                EyeLiner, Eyelashes, FakeEyelashes,
                                EyeShadow, Eyebrows, EyeColor, EyeBagRemoval,
                                EyeEnlarger, DarkCircle, RednessRemoval, UnevenSkintone,
                                PoreRemoval, DoubleChinRemoval,RedEyeRemoval,
                                DoubleEyelid,EyeSparkle,
                                LipColor,LipArt,TeethWhitener,
                                Wig, HairDye, Ombre,
                                EyeWear, HairBand, Necklace, Earrings,
                                Hat, Concealer, Smile, LipReshape,
                                LipWidth,LipHeight, LipHeightUpper,LipHeightLower,LipPeak,
                                LipPosition,LipPhiltrum,LipPlumper,LipWrinkle,
                                ChinReshaper, ChinReshaperLeft, ChinReshaperRight, ChinLength,
                                HeadTop,

                                FaceShorten, FaceLessen, FaceLessenLeft, FaceLessenRight, FaceMiddle, FaceWidth,
                                FaceSymmetry, FaceSmoothAngle, AppleCheek, FaceCheekbone, FaceJaw, FaceForehead, FaceTemple,FaceTempleLeft, FaceTempleRight,

                                NoseSize, NoseLength, NoseBridge, NoseTip, NoseWing, NoseWidth, NoseRoot,

                                EyeWidth, EyeHeight, EyeLeft, EyeRight,EyeDistance,EyeAngle,EyeWidthLeft,EyeWidthRight,EyeHeightLeft,EyeHeightRight,EyeDistanceLeft,EyeDistanceRight,EyeAngleLeft,EyeAngleRight,
                                Effect, SkinCare, Background, BackgroundColor, Animation,
                                ForeheadLines, EyeWrinkles, NasolabialFolds, AllWrinkle,
                                AiAging,
                                BodyTuner ,Slim,
                                /*眉毛改造*/
                                BrowReshape, BrowHeight, BrowThickness, BrowArch, BrowDistance, BrowAngle,BrowAngleLeft,BrowAngleRight,BrowFront,BrowFrontLeft,BrowFrontRight,BrowEnd,BrowEndLeft,BrowEndRight,BrowRaise,BrowRaiseLeft,BrowRaiseRight,BrowLift,BrowLiftLeft,BrowLiftRight,
                                Removal, /*物体移除*/
                                HeadSize ,
                                Taller,
                                AiHairStyle,
                                AiHairStyleGrid,
                                AiEnhance,
                                AiLighting,
                                Beard,
                                AiTransfer,
                                BeautyAgent, FaceSwap, AiRetake, AiReplace,
                                Expansion,
                                AiExpression,
                                AiClothing,
                                AiWardrobe,
                                AiNail, EyePosition, EyePositionLeft, EyePositionRight,
                                EyeInner, EyeInnerLeft, EyeInnerRight, EyeOuter,
                                EyeOuterLeft, EyeOuterRight, EyeUnder, EyeUnderLeft, EyeUnderRight,EyeTail, EyeTailLeft, EyeTailRight,
                                VShapeFace, VShapeFaceLeft, VShapeFaceRight, PointyChin, PointyChinLeft, PointyChinRight,
                                ReshapeFace, ReshapeNose, ReshapeLip, ReshapeEye, AiStyle, ImageToImage,
                                ImageToVideo, VideoEnhance, PhotoRepair,
                                Facelift, FaceliftAuto, FaceliftShape, FaceliftCheek, FaceliftEyes, FaceliftMouth, FaceliftForehead, FaceliftCustom,
                                AiGroupPhoto,
                                UNDEFINED};
    }

    /**
     * Takes label first and typeName second, which is the reverse of the field declaration order.
     * Swapping the first two arguments compiles without error and silently exchanges the values.
     */
    BeautyEffect(String label, String typeName, String typeId, String configKey, String alias) {
        // Each argument is copied into the field of the same name, whatever the assignment order.
        // For FaceLessenLeft this stores typeName "lessen left" and label "Lessen Left".
        this.typeName = typeName;
        this.typeId = typeId;
        this.label = label;
        this.configKey = configKey;
        this.alias = alias;
    }
}
