package render.egl

/**
 * Transfer functions of the transformation shaders. value is the code written to the
 * uInputColorTransfer / uOutputColorTransfer uniforms and must match the constants in
 * assets/shader/fragment_shader_transformation_hdr_internal_es3.glsl.
 */
enum class ColorTransfer(val value: Int) {
    LINEAR(1),
    ST2084(6),
    HLG(7),
    GAMMA_2_2(10),
}
