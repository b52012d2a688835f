// Stands in for the live makeup renderer's eye-bag removal filter (a GL renderer not rebuilt here): only the
// per-face metadata type that LiveMakeupMetadataBuffer allocates, switches off before each frame and hands to the engine.
package com.torletro.clgpuimage;

public class CLMakeupLiveEyebagRemovalFilter {
    public static class LiveEyeBagRemovalMetadata {
        public boolean is_enabled = false;
    }
}
