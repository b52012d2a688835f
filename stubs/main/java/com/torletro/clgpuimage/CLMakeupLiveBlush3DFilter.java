// Stands in for the live makeup renderer's 3D blush filter (a GL renderer not rebuilt here): only the
// per-face metadata type that LiveMakeupMetadataBuffer allocates and hands to the engine.
package com.torletro.clgpuimage;

public class CLMakeupLiveBlush3DFilter {
    public static class LiveBlush3DMetadata {
    }
}
