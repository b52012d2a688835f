// Stands in for the live makeup renderer's face reshape filter (a GL renderer not rebuilt here): only the
// per-face metadata the engine fills, whose face pose and mesh the 3D filters (CLMakeupLiveSmileFilter) copy.
package com.torletro.clgpuimage;

public class CLMakeupLiveFaceReshapeFilter {
    public static class LiveFaceReshapeMetadata {
        public boolean is_valid = false;
        public int rotation = 0;
        public boolean is_flip = false;
        public float[] pnp_matrix = new float[12];
        public float[] camera_matrix = new float[9];
        public float[] normal_pnp_matrix = new float[16];
        public float[] vertex_array = null;
        public float[] normal_array = null;
        public float[] texcoord_array = null;
        public boolean is_texcoord_changed = false;
    }
}
