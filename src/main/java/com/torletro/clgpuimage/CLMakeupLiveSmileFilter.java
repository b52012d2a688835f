/*
 * Renders a contour-and-highlight makeup effect with two shader pairs: a template pair that paints
 * an RGBA template texture onto a projected 3D face mesh, and a blend pair whose fragment shader
 * reads a mask texture, the frame and two single-channel skin reference maps. Input arrives
 * through updateMetadata, which under the shared lock copies the pose matrices and mesh
 * coordinates from the face-reshape metadata and deep-copies the smile settings into this filter's
 * own LiveSmileMetadata. prepareDraw sets up and uploads the template texture and its uniforms.
 * applySmileUniforms uploads the skin maps, their regions and the scalar blend uniforms.
 * releaseResources deletes the textures and resets the -1 sentinels, so the next frame creates
 * them again.
 */
package com.torletro.clgpuimage;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

/**
 * Live smile (contour / highlight) filter.
 * Draws a template texture on the 3D face mesh, then blends contour and highlight
 * onto the frame using left/right skin reference maps.
 */
public class CLMakeupLiveSmileFilter extends CLMakeupLive3DFilter {

    /**
     * Four (s, t) pairs for a quad. Compared with the usual bottom-left, bottom-right, top-left,
     * top-right order, s is mirrored: the first vertex takes s = 1 and the second s = 0.
     */
    public static final float[] textureCoordinates = {
        1.0f, 0.0f,
        0.0f, 0.0f,
        1.0f, 1.0f,
        0.0f, 1.0f,
    };

    // ===================== Shader =====================

    // -------- Template shader (draws the template texture on the face mesh) --------
    private static final String TEMPLATE_VERTEX_SHADER = "" +
            "attribute vec4 position;" +
            "attribute vec4 inputTextureCoordinate;" +
            "uniform mat4 modelViewProjMatrix;" +
            "uniform mat4 projectMatrix;" +
            "varying vec2 textureCoordinate;" +
            "void main()" +
            "{" +
            "    textureCoordinate = inputTextureCoordinate.xy;" +
            "    gl_Position = projectMatrix * modelViewProjMatrix * position;" +
            "}";
    
    /**
     * When is_template_set is 0 every fragment becomes transparent black (all four channels 0).
     * The blend shader reads the r, g and b channels of its mask as contour and highlight weights,
     * so the face then gets no effect until a template has been uploaded.
     */
    private static final String TEMPLATE_FRAGMENT_SHADER = "" +
            "\n#ifdef GL_FRAGMENT_PRECISION_HIGH\n" +
            "precision highp float;\n" +
            "#else\n" +
            "precision mediump float;\n" +
            "#endif\n" +
            "varying vec2 textureCoordinate;" +
            "uniform int is_template_set;" +
            "uniform sampler2D template_texture;" +
            "void main()" +
            "{" +
            "    if (is_template_set == 0)" +
            "    {" +
            "        gl_FragColor = vec4(0.0);" +
            "        return;" +
            "    }" +
            "    gl_FragColor = texture2D(template_texture, textureCoordinate);" +
            "}";

    // -------- Blend shader (combine original + template mask + skin ref + ROI) --------
    private static final String BLEND_VERTEX_SHADER = "" +
            "attribute vec4 position;" +
            "attribute vec4 inputTextureCoordinate;" +
            "attribute vec4 inputTextureCoordinate2;" +
            "varying vec2 textureCoordinate;" +
            "varying vec2 textureCoordinate2;" +
            "void main()" +
            "{" +
            "    gl_Position = position;" +
            "    textureCoordinate = inputTextureCoordinate.xy;" +
            "    textureCoordinate2 = inputTextureCoordinate2.xy;" +
            "}";

    /**
     * The highlight runs first. Its weight is intensity × mask.b × 1.8 × adjuster, with no clamp,
     * so intensity 1.0 with mask.b 1.0 and adjuster 1.0 gives 1.8 and mix extrapolates past the
     * target. The frame colour gets the cubic luma curve (y 0.5 → about 0.675), then two luminance
     * pulls, one per skin map. The contour runs next. It tints the colour multiplicatively with
     * weight intensity × max(mask.r, mask.g) × 0.8. Its layer luma is scaled by 0.8 to 0.9 from
     * the skin luma: y 0.65 gives ratio 0.5 and decline 0.85. Each pull lowers luma by at most how
     * much the highlight brightened it.
     */
    private static final String BLEND_FRAGMENT_SHADER = "" +
            "\n#ifdef GL_FRAGMENT_PRECISION_HIGH\n" +
            "precision highp float;\n" +
            "#else\n" +
            "precision mediump float;\n" +
            "#endif\n" +
            "varying vec2 textureCoordinate;" +
            "varying vec2 textureCoordinate2;" +
            "uniform sampler2D inputImageTexture;" +
            "uniform sampler2D inputImageTexture2;" +
            "uniform sampler2D left_skin_ref_map;" +
            "uniform sampler2D right_skin_ref_map;" +
            "uniform vec4  left_skin_roi;" +
            "uniform vec4  right_skin_roi;" +
            "uniform float intensity;" +
            "uniform vec3  contour_color;" +
            "uniform float highlight_dark_face_adjuster;" +
            "uniform float left_skin_y;" +
            "uniform float right_skin_y;" +
            "uniform float y_contrast_ratio;" +
            "float RGBtoY(vec3 rgb)" +
            "{" +
            "    return dot(vec3(0.299, 0.587, 0.114), rgb);" +
            "}" +
            "const mat3 RGBToYCbCrFactor = mat3(0.299,   -0.169,     0.5," +
            "                                   0.587,   -0.331,    -0.419," +
            "                                   0.114,     0.5,     -0.081);" +
            "const mat3 YCbCrToRGBFactor = mat3( 1.0000,    1.0000,     1.0000," +
            "                                   -0.0009,   -0.3437,     1.7721," +
            "                                    1.4017,   -0.7142,     0.0001);" +
            "vec3 RGBtoYCbCr(vec3 rgb)" +
            "{" +
            "    return RGBToYCbCrFactor * rgb + vec3(0.0, 0.5, 0.5);" +
            "}" +
            "vec3 YCbCrToRGB(vec3 ycbcr)" +
            "{" +
            "    return YCbCrToRGBFactor * (ycbcr - vec3(0.0, 0.5, 0.5));" +
            "}" +
            "vec3 AdjustHighlightColor(vec3 src_color)" +
            "{" +
            "    vec3 ycbcr = RGBtoYCbCr(src_color);" +
            "    float y = ycbcr[0];" +
            "    float dst_y = -1.0417 * pow(y, 3.0) + 0.8482 * pow(y, 2.0) + 1.1935 * y - 0.0036;" +
            "    ycbcr[0] = clamp(dst_y, 0.0, 1.0);" +
            "    return clamp(YCbCrToRGB(ycbcr), 0.0, 1.0);" +
            "}" +
            "vec3 AdjustHighlightColorBySkinLuminance(vec3 src_color," +
            "                                          vec3 original_color," +
            "                                          float reference_y_norm," +
            "                                          float y_contrast_ratio_in," +
            "                                          float skin_ref_alpha)" +
            "{" +
            "    vec3 src_ycbcr = RGBtoYCbCr(src_color);" +
            "    vec3 ori_ycbcr = RGBtoYCbCr(original_color);" +
            "    float src_y = src_ycbcr[0];" +
            "    float ori_y = ori_ycbcr[0];" +
            "    float ref_y = reference_y_norm;" +
            "    float y_diff = src_y - ref_y;" +
            "    float adjust_intensity = y_contrast_ratio_in *" +
            "        (pow(src_y, 5.0) - pow(src_y, 4.0) - pow(src_y, 2.0) + 1.0);" +
            "    float adjust_amount = min(abs(y_diff) * 0.2, max(src_y - ori_y, 0.0));" +
            "    float dst_y = src_y - adjust_amount * adjust_intensity * skin_ref_alpha;" +
            "    src_ycbcr[0] = clamp(dst_y, 0.0, 1.0);" +
            "    return clamp(YCbCrToRGB(src_ycbcr), 0.0, 1.0);" +
            "}" +
            "vec3 AdjustContourColor(vec3 src_image_color," +
            "                        vec3 layer_color)" +
            "{" +
            "    float src_y_upper  = 0.9;" +
            "    float src_y_lower  = 0.4;" +
            "    float decline_upper = 0.9;" +
            "    float decline_lower = 0.8;" +
            "    float y_skin = RGBtoY(src_image_color);" +
            "    float decline = 1.0;" +
            "    if (y_skin >= src_y_upper)" +
            "    {" +
            "        decline = decline_upper;" +
            "    }" +
            "    else if (y_skin < src_y_lower)" +
            "    {" +
            "        decline = decline_lower;" +
            "    }" +
            "    else" +
            "    {" +
            "        float ratio = (y_skin - src_y_lower) / (src_y_upper - src_y_lower);" +
            "        decline = decline_lower + (decline_upper - decline_lower) * ratio;" +
            "    }" +
            "    vec3 color_ycbcr = RGBtoYCbCr(layer_color);" +
            "    color_ycbcr[0] = clamp(color_ycbcr[0] * decline, 0.0, 1.0);" +
            "    vec3 color_rgb = YCbCrToRGB(color_ycbcr);" +
            "    return clamp(color_rgb, 0.0, 1.0);" +
            "}" +
            "void main()" +
            "{" +
            "    vec3 root_color = texture2D(inputImageTexture2, textureCoordinate2).rgb;" +
            "    vec4 mask = texture2D(inputImageTexture, textureCoordinate);" +
            "    vec2 left_roi_uv  = (textureCoordinate2 - left_skin_roi.xy)  / left_skin_roi.zw;" +
            "    float left_ref = 0.0;" +
            "    if (all(greaterThanEqual(left_roi_uv,  vec2(0.0))) && all(lessThanEqual(left_roi_uv,  vec2(1.0))))" +
            "        left_ref  = texture2D(left_skin_ref_map,  left_roi_uv).r;" +
            "    vec2 right_roi_uv = (textureCoordinate2 - right_skin_roi.xy) / right_skin_roi.zw;" +
            "    float right_ref = 0.0;" +
            "    if (all(greaterThanEqual(right_roi_uv, vec2(0.0))) && all(lessThanEqual(right_roi_uv, vec2(1.0))))" +
            "        right_ref = texture2D(right_skin_ref_map, right_roi_uv).r;" +
            "    vec3 result_color = root_color;" +
            "    float highlight_alpha = mask.b;" +
            "    float highlight_final_intensity = intensity * highlight_alpha * 1.8 * highlight_dark_face_adjuster;" +
            "    if (highlight_final_intensity > 0.0)" +
            "    {" +
            "        vec3 adjusted_highlight = AdjustHighlightColor(root_color);" +
            "        vec3 temp_highlight = AdjustHighlightColorBySkinLuminance(" +
            "            adjusted_highlight, root_color," +
            "            left_skin_y  / 255.0, y_contrast_ratio, left_ref);" +
            "        vec3 final_highlight = AdjustHighlightColorBySkinLuminance(" +
            "            temp_highlight, root_color," +
            "            right_skin_y / 255.0, y_contrast_ratio, right_ref);" +
            "        result_color = mix(result_color, final_highlight, highlight_final_intensity);" +
            "    }" +
            "    float contour_alpha = max(mask.r, mask.g);" +
            "    float contour_final_intensity = intensity * contour_alpha * 0.8;" +
            "    if (contour_final_intensity > 0.0)" +
            "    {" +
            "        vec3 adjusted_contour_color = AdjustContourColor(root_color, contour_color);" +
            "        adjusted_contour_color = result_color * adjusted_contour_color;" +
            "        result_color = mix(result_color, adjusted_contour_color, contour_final_intensity);" +
            "    }" +
            "    gl_FragColor = vec4(result_color, 1.0);" +
            "}";

    // ===================== Metadata =====================

    /**
     * Live smile metadata.
     */
    public static class LiveSmileMetadata {
        public boolean is_enabled = false;
        /**
         * Percentage. applySmileUniforms divides it by 100, so 100 is full strength and 0 turns
         * both contour and highlight off in the shader.
         */
        public int intensity = 0;
        /**
         * Shadow channels are on a 0–255 scale; each one is divided by 255 to form the shader's
         * contour_color.
         */
        public float shadow_color_b = 0;
        public float shadow_color_g = 0;
        public float shadow_color_r = 0;
        /**
         * Multiplies the highlight weight directly in the shader, so 0 removes the highlight while
         * leaving the contour.
         */
        public float highlight_dark_face_adjuster = 0;
        /**
         * Skin luma on a 0–255 scale. The value is uploaded raw and divided by 255 inside the
         * shader, where it becomes the reference luma for the left-map pull.
         */
        public float left_skin_y = 0;
        public float right_skin_y = 0;
        /**
         * Scales the luma pull in both skin passes. 0 makes AdjustHighlightColorBySkinLuminance
         * return its input luma unchanged.
         */
        public float y_contrast_ratio = 0;
        /**
         * Frame size in pixels. It turns the ROI origin and map sizes into 0..1 texture
         * coordinates; if either dimension is not positive, both ROIs become the whole frame.
         */
        public int frame_width = 0;
        public int frame_height = 0;
        // template
        public byte[] p_template_data = null;
        public int template_width = 0;
        public int template_height = 0;
        /**
         * Bytes per row. It sets only the buffer size (stride × height); the GL upload uses width
         * and height alone.
         */
        public int template_stride = 0;
        // left skin
        public byte[] p_left_skin_ref_map = null;
        public int left_skin_ref_map_width = 0;
        public int left_skin_ref_map_height = 0;
        public int left_skin_ref_map_stride = 0;
        /**
         * Top-left corner of the left map inside the frame, in frame pixels. Dividing by
         * frame_width and frame_height normalizes it.
         */
        public int left_skin_ref_map_roi_x = 0;
        public int left_skin_ref_map_roi_y = 0;
        // right skin
        public byte[] p_right_skin_ref_map = null;
        public int right_skin_ref_map_width = 0;
        public int right_skin_ref_map_height = 0;
        public int right_skin_ref_map_stride = 0;
        public int right_skin_ref_map_roi_x = 0;
        public int right_skin_ref_map_roi_y = 0;

        /**
         * Reallocates the left buffer only when width, height or stride differ from the stored
         * values, so same-sized frames reuse one array. Starting from all zeros, a call with 0, 0,
         * 0 allocates nothing and the array stays null.
         */
        public void AllocLeftSkinRefMapArray(
                int left_skin_ref_map_width,
                int left_skin_ref_map_height,
                int left_skin_ref_map_stride) {
            if (this.left_skin_ref_map_width != left_skin_ref_map_width ||
                    this.left_skin_ref_map_height != left_skin_ref_map_height ||
                    this.left_skin_ref_map_stride != left_skin_ref_map_stride) {
                this.left_skin_ref_map_width = left_skin_ref_map_width;
                this.left_skin_ref_map_height = left_skin_ref_map_height;
                this.left_skin_ref_map_stride = left_skin_ref_map_stride;
                // A new array of stride × height bytes replaces the old one; for example a stride
                // of 128 and a height of 96 give 12288 bytes. The old contents are not carried
                // over.
                this.p_left_skin_ref_map = new byte[this.left_skin_ref_map_stride * this.left_skin_ref_map_height];
            }
        }

        /**
         * Same rule as the left map: a new array only when width, height or stride change.
         */
        public void AllocRightSkinRefMapArray(
                int right_skin_ref_map_width,
                int right_skin_ref_map_height,
                int right_skin_ref_map_stride) {
            if (this.right_skin_ref_map_width != right_skin_ref_map_width ||
                    this.right_skin_ref_map_height != right_skin_ref_map_height ||
                    this.right_skin_ref_map_stride != right_skin_ref_map_stride) {
                this.right_skin_ref_map_width = right_skin_ref_map_width;
                this.right_skin_ref_map_height = right_skin_ref_map_height;
                this.right_skin_ref_map_stride = right_skin_ref_map_stride;
                this.p_right_skin_ref_map = new byte[this.right_skin_ref_map_stride * this.right_skin_ref_map_height];
            }
        }

        /**
         * Same reallocation rule for the template buffer, sized template_stride × template_height
         * bytes.
         */
        public void AllocTemplateArray(
                int template_width,
                int template_height,
                int template_stride) {
            if (this.template_width != template_width ||
                this.template_height != template_height ||
                this.template_stride != template_stride) {
                this.template_width = template_width;
                this.template_height = template_height;
                this.template_stride = template_stride;
                this.p_template_data = new byte[this.template_stride * this.template_height];
            }
        }

        /**
         * Deep-copies md so that later changes to the caller's object do not reach the renderer.
         * The byte arrays are copied into buffers that this object owns, not shared.
         */
        public void Copy(LiveSmileMetadata md) {
            this.is_enabled = md.is_enabled;
            this.intensity = md.intensity;
            this.shadow_color_r = md.shadow_color_r;
            this.shadow_color_g = md.shadow_color_g;
            this.shadow_color_b = md.shadow_color_b;
            this.highlight_dark_face_adjuster = md.highlight_dark_face_adjuster;
            this.left_skin_y = md.left_skin_y;
            this.right_skin_y = md.right_skin_y;
            this.y_contrast_ratio = md.y_contrast_ratio;
            this.frame_width = md.frame_width;
            this.frame_height = md.frame_height;
            // Unlike the skin maps, the template is copied whenever its array is non-null,
            // whatever its width and height. When it is null, the previous template bytes and
            // sizes stay in place.
            if (md.p_template_data != null) {
                AllocTemplateArray(md.template_width, md.template_height, md.template_stride);
                // Copies as many bytes as the source array holds. The destination was just sized
                // stride × height from md's own values.
                CLMakeupLive3DFilter.copyArray(md.p_template_data, this.p_template_data, md.p_template_data.length);
            }
            this.left_skin_ref_map_roi_x = md.left_skin_ref_map_roi_x;
            this.left_skin_ref_map_roi_y = md.left_skin_ref_map_roi_y;
            // A skin map is copied only if it is present and has positive size. Otherwise the old
            // buffer and sizes are kept, although the ROI origin above was already overwritten.
            if (md.p_left_skin_ref_map != null && md.left_skin_ref_map_width > 0 && md.left_skin_ref_map_height > 0) {
                AllocLeftSkinRefMapArray(md.left_skin_ref_map_width, md.left_skin_ref_map_height, md.left_skin_ref_map_stride);
                CLMakeupLive3DFilter.copyArray(md.p_left_skin_ref_map, this.p_left_skin_ref_map, md.p_left_skin_ref_map.length);
            }
            this.right_skin_ref_map_roi_x = md.right_skin_ref_map_roi_x;
            this.right_skin_ref_map_roi_y = md.right_skin_ref_map_roi_y;
            // Same guard for the right map. The right ROI origin is always copied, even when no
            // map comes with it.
            if (md.p_right_skin_ref_map != null && md.right_skin_ref_map_width > 0 && md.right_skin_ref_map_height > 0) {
                AllocRightSkinRefMapArray(md.right_skin_ref_map_width, md.right_skin_ref_map_height, md.right_skin_ref_map_stride);
                CLMakeupLive3DFilter.copyArray(md.p_right_skin_ref_map, this.p_right_skin_ref_map, md.p_right_skin_ref_map.length);
            }
        }
    }

    // ===================== Fields =====================

    public LiveSmileMetadata metadata = new LiveSmileMetadata();

    // Template texture (uploaded once)
    public boolean isTemplateUploaded = false;
    /**
     * GL texture name, with -1 meaning not created. prepareDraw creates it lazily and
     * releaseResources resets it.
     */
    public int templateTexture = -1;

    // Reference skin textures (uploaded every frame)
    public int leftSkinRefTexture = -1;
    /**
     * Both skin textures are created on first use in applySmileUniforms and refilled from metadata
     * on every call.
     */
    public int rightSkinRefTexture = -1;

    /**
     * The single mesh record that updateMetadata registers through addRenderData; it stays null
     * until the first valid, enabled update.
     */
    public Live3DRenderData renderData = null;

    // ===================== Constructor =====================

    public CLMakeupLiveSmileFilter() {
        // Template shaders first, blend shaders second; programId and templateProgramId, used
        // below, refer to these programs.
        super(TEMPLATE_VERTEX_SHADER, TEMPLATE_FRAGMENT_SHADER, BLEND_VERTEX_SHADER, BLEND_FRAGMENT_SHADER);
    }

    // ===================== prepareDraw =====================

    @Override
    public void prepareDraw(Live3DRenderData renderData) {
        // Called with the rotation and pose matrices that updateMetadata copied in, before the
        // matrix uniforms below are uploaded.
        updateMatrices(this.rotation, this.pnpMatrix, this.normalPnpMatrix, this.cameraMatrix);

        // matrix uniforms
        GLES20.glUniformMatrix4fv(this.modelViewProjMatrixLocation, 1, false, this.modelViewProjMatrix, 0);
        // glUniform* calls act on the program currently in use, so the template program must be
        // current when this method runs.
        GLES20.glUniformMatrix4fv(this.projectMatrixLocation, 1, false, this.projectMatrix, 0);
        GLES20.glUniformMatrix4fv(this.normalMatrixLocation, 1, false, this.normalMatrix, 0);

        // bind template texture to texture unit 1
        GLES20.glUniform1i(GLES20.glGetUniformLocation(templateProgramId, "template_texture"), 1);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1 + 0);
        // -1 means the texture does not exist yet; on the first call the else branch creates it
        // and leaves it bound.
        if (templateTexture != -1) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, templateTexture);
        } else {
            int[] textures = new int[1];
            GLES20.glGenTextures(1, textures, 0);
            templateTexture = textures[0];

            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, templateTexture);
            // Linear filtering and edge clamping are set only once, at creation, because they stay
            // attached to the texture object.
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, (float)GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, (float)GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, (float)GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, (float)GLES20.GL_CLAMP_TO_EDGE);
        }
        // The template is uploaded once per texture lifetime. Later template bytes copied by
        // updateMetadata are not sent until releaseResources clears isTemplateUploaded.
        if (!isTemplateUploaded && metadata.p_template_data != null) {
            GLES20.glTexImage2D(
                    GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA,
                    metadata.template_width,
                    metadata.template_height,
                    0,
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE,
                    ByteBuffer.wrap(metadata.p_template_data));
            // This flag also drives is_template_set, so the shader outputs the template only after
            // a successful upload path.
            isTemplateUploaded = true;
        }

        // Setting 0 before the first upload makes the template shader output transparent black
        // rather than sampling an empty texture.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(templateProgramId, "is_template_set"),
                isTemplateUploaded ? 1 : 0);
    }

    // ===================== applySmileUniforms (blend shader uniforms) =====================

    @Override
    public void applySmileUniforms() {
        // The parent's blend uniforms are set first; like them, the calls below need the blend
        // program to be current.
        super.applySmileUniforms();

        // intensity
        GLES20.glUniform1f(
                GLES20.glGetUniformLocation(programId, "intensity"),
                metadata.intensity / 100.0f);

        // contour_color
        GLES20.glUniform3f(
                GLES20.glGetUniformLocation(programId, "contour_color"),
                metadata.shadow_color_r / 255.0f,
                metadata.shadow_color_g / 255.0f,
                metadata.shadow_color_b / 255.0f);

        // highlight_dark_face_adjuster
        GLES20.glUniform1f(
                GLES20.glGetUniformLocation(programId, "highlight_dark_face_adjuster"),
                metadata.highlight_dark_face_adjuster);

        // left_skin_y, right_skin_y, y_contrast_ratio
        GLES20.glUniform1f(GLES20.glGetUniformLocation(programId, "left_skin_y"), metadata.left_skin_y);
        // Raw 0–255 value; the shader divides it by 255 before using it as the reference luma for
        // the right-map pull.
        GLES20.glUniform1f(GLES20.glGetUniformLocation(programId, "right_skin_y"), metadata.right_skin_y);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(programId, "y_contrast_ratio"), metadata.y_contrast_ratio);

        // === left_skin_ref_map @ texture unit 1 ===
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1 + 0);
        // The left texture is created and configured only once. Later calls skip this block, and
        // the bind below handles both cases.
        if (leftSkinRefTexture == -1) {
            int[] textures = new int[1];
            GLES20.glGenTextures(1, textures, 0);
            leftSkinRefTexture = textures[0];

            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, leftSkinRefTexture);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, (float)GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, (float)GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, (float)GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, (float)GLES20.GL_CLAMP_TO_EDGE);
        }
        // bind texture id
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, leftSkinRefTexture);
        // upload every frame
        if (metadata.p_left_skin_ref_map != null && metadata.left_skin_ref_map_width > 0 && metadata.left_skin_ref_map_height > 0) {
            // One byte per texel as GL_LUMINANCE, so the shader reads the value from .r. The
            // upload is skipped if the map is missing or empty, which leaves the last uploaded
            // contents in place.
            GLES20.glTexImage2D(
                    GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE,
                    metadata.left_skin_ref_map_width,
                    metadata.left_skin_ref_map_height,
                    0,
                    GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE,
                    ByteBuffer.wrap(metadata.p_left_skin_ref_map));
        }
        // Tells the sampler to read unit 1, where the left texture was just bound.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(programId, "left_skin_ref_map"), 1);

        // right_skin_ref_map @ texture unit 2
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1 + 1);
        // The right map goes to unit 2 (GL_TEXTURE1 + 1), so it stays bound next to the left map
        // on unit 1.
        if (rightSkinRefTexture == -1) {
            int[] textures = new int[1];
            GLES20.glGenTextures(1, textures, 0);
            rightSkinRefTexture = textures[0];

            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, rightSkinRefTexture);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, (float)GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, (float)GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, (float)GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, (float)GLES20.GL_CLAMP_TO_EDGE);
        }
        // bind texture id
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, rightSkinRefTexture);

        // Same guard as the left map: no upload without data and a positive size.
        if (metadata.p_right_skin_ref_map != null &&
                metadata.right_skin_ref_map_width > 0 &&
                metadata.right_skin_ref_map_height > 0) {
            GLES20.glTexImage2D(
                    GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE,
                    metadata.right_skin_ref_map_width,
                    metadata.right_skin_ref_map_height,
                    0,
                    GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE,
                    ByteBuffer.wrap(metadata.p_right_skin_ref_map));
        }
        // Sampler index 2 matches the unit that was active when the right texture was bound.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(programId, "right_skin_ref_map"), 2);

        // Each ROI is (x, y, w, h) in 0..1 frame coordinates. The shader maps a point into map
        // space as (p − xy) / wh. For example, frame width 720, roi_x 180 and map width 180 give x
        // 0.25 and w 0.25, so p.x = 0.3 maps to 0.2.
        if (metadata.frame_width > 0 && metadata.frame_height > 0) {
            float frame_width_f = (float)metadata.frame_width;
            float frame_height_f = (float)metadata.frame_height;
            // A missing map size falls back to 1.0, a full-frame span, so the division in the
            // shader never uses zero.
            float left_skin_ref_map_width_f = (metadata.left_skin_ref_map_width > 0) ?
                    ((float)metadata.left_skin_ref_map_width / frame_width_f) : 1.0f;
            float left_skin_ref_map_height_f = (metadata.left_skin_ref_map_height > 0) ?
                    ((float)metadata.left_skin_ref_map_height / frame_height_f) : 1.0f;
            // left_skin_roi
            GLES20.glUniform4f(GLES20.glGetUniformLocation(programId, "left_skin_roi"),
                    (float)metadata.left_skin_ref_map_roi_x / frame_width_f,
                    (float)metadata.left_skin_ref_map_roi_y / frame_height_f,
                    left_skin_ref_map_width_f,
                    left_skin_ref_map_height_f);

            float right_skin_ref_map_width_f = (metadata.right_skin_ref_map_width > 0) ?
                    ((float)metadata.right_skin_ref_map_width / frame_width_f) : 1.0f;
            float right_skin_ref_map_height_f = (metadata.right_skin_ref_map_height > 0) ?
                    ((float)metadata.right_skin_ref_map_height / frame_height_f) : 1.0f;
            // right_skin_roi
            GLES20.glUniform4f(GLES20.glGetUniformLocation(programId, "right_skin_roi"),
                    (float)metadata.right_skin_ref_map_roi_x / frame_width_f,
                    (float)metadata.right_skin_ref_map_roi_y / frame_height_f,
                    right_skin_ref_map_width_f,
                    right_skin_ref_map_height_f);
        } else {
            // Without a valid frame size, each ROI spans the whole frame, so every point samples
            // its map stretched over the full frame.
            GLES20.glUniform4f(GLES20.glGetUniformLocation(programId, "left_skin_roi"), 0, 0, 1, 1);
            GLES20.glUniform4f(GLES20.glGetUniformLocation(programId, "right_skin_roi"), 0, 0, 1, 1);
        }
    }

    // ===================== updateMetadata =====================

    public void updateMetadata(LiveSmileMetadata smile_metadata,
                               CLMakeupLiveFaceReshapeFilter.LiveFaceReshapeMetadata face_reshape_metadata) {
        // Runs under the lock shared with the parent class, so a consumer of the same lock never
        // sees the pose, mesh and metadata half-updated.
        synchronized (lock) {
            // When the face is not valid, nothing else changes: the earlier pose, mesh and
            // metadata are kept and isRenderEnabled is left as it was.
            this.isValid = face_reshape_metadata.is_valid;
            if (this.isValid) {
                // A disabled effect turns off rendering and marks the filter invalid before
                // anything is copied, so the stored metadata keeps its last enabled values.
                if (!smile_metadata.is_enabled) {
                    this.isRenderEnabled = false;
                    this.isValid = false;
                    return;
                }
                this.rotation = face_reshape_metadata.rotation;
                this.isFlip = face_reshape_metadata.is_flip;
                // Fixed element counts: 12 for the PnP pose, 9 for the camera matrix (3×3) and 16
                // for the normal PnP matrix (4×4).
                CLMakeupLive3DFilter.copyArray(face_reshape_metadata.pnp_matrix, this.pnpMatrix, 12);
                CLMakeupLive3DFilter.copyArray(face_reshape_metadata.camera_matrix, this.cameraMatrix, 9);
                CLMakeupLive3DFilter.copyArray(face_reshape_metadata.normal_pnp_matrix, this.normalPnpMatrix, 16);
                // The record is created and registered once; releaseResources clears it, so the
                // next valid update registers a new one.
                if (this.renderData == null) {
                    this.renderData = new Live3DRenderData();
                    addRenderData(this.renderData);
                }
                Live3DRenderData[] renderDatas = this.renderDataArray;
                if (renderDatas != null) {
                    Live3DRenderData firstRenderData = renderDatas[0];
                    if (firstRenderData != null) {
                        // Texture coordinates are resent only when the face metadata reports a
                        // change or none have been set yet. Vertices and normals are passed on
                        // every update.
                        boolean need_upload_texcoord = face_reshape_metadata.is_texcoord_changed || firstRenderData.texcoord_buffer == null;
                        // Passing null lets UpdateCoordinates keep the current texture
                        // coordinates.
                        float[] texcoord_array = need_upload_texcoord? face_reshape_metadata.texcoord_array : null;
                        firstRenderData.UpdateCoordinates(face_reshape_metadata.vertex_array, face_reshape_metadata.normal_array, texcoord_array);
                    }
                }
                // The deep copy runs last, after the geometry has been updated, and rendering is
                // enabled only once everything is in place.
                this.metadata.Copy(smile_metadata);
                this.isRenderEnabled = true;
            }
        }
    }

    // ===================== Release / Destroy =====================

    @Override
    public void releaseResources() {
        super.releaseResources();

        // Resetting each name to -1 makes prepareDraw and applySmileUniforms create fresh
        // textures. Clearing isTemplateUploaded lets the stored template bytes upload again.
        if (templateTexture != -1) {
            GLES20.glDeleteTextures(1, new int[]{templateTexture}, 0);
            templateTexture = -1;
            isTemplateUploaded = false;
        }
        if (leftSkinRefTexture != -1) {
            GLES20.glDeleteTextures(1, new int[]{leftSkinRefTexture}, 0);
            leftSkinRefTexture = -1;
        }
        if (rightSkinRefTexture != -1) {
            GLES20.glDeleteTextures(1, new int[]{rightSkinRefTexture}, 0);
            rightSkinRefTexture = -1;
        }
        // Dropping the reference makes the next valid updateMetadata create and register a new
        // render record.
        this.renderData = null;
    }

    @Override
    public void setCoordinateBuffers(int index, FloatBuffer vertexBuffer, FloatBuffer texCoordBuffer) {
        // Only delegates to the parent; this override adds no behaviour of its own.
        super.setCoordinateBuffers(index, vertexBuffer, texCoordBuffer);
    }

}
