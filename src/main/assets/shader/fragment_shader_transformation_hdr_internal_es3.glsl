#version 300 es
#extension GL_OES_EGL_image_external_essl3 : require
// Samples an external (decoder) texture, linearises it by uInputColorTransfer, optionally tone
// maps BT.2020 HDR to BT.709 SDR, and encodes it by uOutputColorTransfer.
// Transfer codes (render.egl.ColorTransfer): LINEAR 1, ST2084 6, HLG 7, GAMMA_2_2 10.
precision highp float;
uniform samplerExternalOES uTexSampler;
uniform mat4 uRgbMatrix;
uniform int uInputColorTransfer;
uniform int uApplyHdrToSdrToneMapping;
uniform int uOutputColorTransfer;
in vec2 vTexCoord;
out vec4 outColor;

const int LINEAR = 1;
const int ST2084 = 6;
const int HLG = 7;
const int GAMMA_2_2 = 10;
// Nits of SDR reference white (BT.2408); PQ code values are relative to 10000 nits.
const float SDR_WHITE_NITS = 203.0;

// SMPTE ST 2084 EOTF: code value -> linear light, 1.0 = 10000 nits.
vec3 pqToLinear(vec3 e) {
    const float m1 = 0.1593017578125;
    const float m2 = 78.84375;
    const float c1 = 0.8359375;
    const float c2 = 18.8515625;
    const float c3 = 18.6875;
    vec3 p = pow(clamp(e, 0.0, 1.0), vec3(1.0 / m2));
    return pow(max(p - c1, 0.0) / (c2 - c3 * p), vec3(1.0 / m1));
}

// BT.2100 HLG inverse OETF plus the system OOTF (gamma 1.2, 1000 nits peak), 1.0 = 10000 nits.
vec3 hlgToLinear(vec3 e) {
    const float a = 0.17883277;
    const float b = 0.28466892;
    const float c = 0.55991073;
    vec3 low = e * e / 3.0;
    vec3 high = (exp((e - c) / a) + b) / 12.0;
    vec3 scene = mix(low, high, step(vec3(0.5), e));
    float y = dot(vec3(0.2627, 0.6780, 0.0593), scene);
    return scene * pow(max(y, 1e-6), 0.2) * 0.1;
}

vec3 toSdr(vec3 linear2020) {
    const mat3 bt2020To709 = mat3(
        1.6605, -0.1246, -0.0182,
        -0.5876, 1.1329, -0.1006,
        -0.0728, -0.0083, 1.1187);
    vec3 rgb = max(bt2020To709 * linear2020, 0.0) * (10000.0 / SDR_WHITE_NITS);
    // Extended Reinhard on each channel, white point at 1000 nits.
    float w = 1000.0 / SDR_WHITE_NITS;
    return rgb * (1.0 + rgb / (w * w)) / (1.0 + rgb);
}

void main() {
    vec3 color = (uRgbMatrix * vec4(texture(uTexSampler, vTexCoord).rgb, 1.0)).rgb;
    if (uInputColorTransfer == ST2084) {
        color = pqToLinear(color);
    } else if (uInputColorTransfer == HLG) {
        color = hlgToLinear(color);
    }
    if (uApplyHdrToSdrToneMapping == 1) {
        color = toSdr(color);
    }
    if (uOutputColorTransfer == GAMMA_2_2) {
        color = pow(clamp(color, 0.0, 1.0), vec3(1.0 / 2.2));
    }
    outColor = vec4(color, 1.0);
}
