// Stands in for the live makeup renderer's face art filter (a GL renderer not rebuilt here): only the
// per-face metadata type that LiveMakeupMetadataBuffer allocates and hands to the engine.
package com.torletro.clgpuimage;

public class CLMakeupLiveFaceArtFilter {
    public static class LiveFaceArtMetadata {
    }
}
