// Stands in for the live makeup renderer's skin-smoothing metadata (a GL renderer not rebuilt here): the per-face
// type that LiveMakeupMetadataBuffer allocates and hands to the engine.
package com.torletro.clgpuimage;

public class CLMakeupLiveSmoothFilter$LiveSmoothMetadata {
}
