// Stands in for the live makeup renderer's 3D eyebrow filter (a GL renderer not rebuilt here): only the
// per-face metadata type that LiveMakeupMetadataBuffer allocates and hands to the engine.
package com.torletro.clgpuimage;

public class CLMakeupLive3DEyebrowFilter {
    public static class LiveEyebrow3DMetadata {
    }
}
