/*
 * Carries per-frame body-reshape warp data: the view frame and its region of interest, rotation,
 * flip, a value factor and a warp table of four bytes per cell. AllocateArray sizes the table in
 * place, while Copy takes another instance's values, cloning its table so the two never share one
 * array.
 */
package com.torletro.clgpuimage.fxlib;

public class FXBodyReshaperFilter$LiveBodyReshapeMetadata {
    public boolean is_valid = false;
    public int view_frame_width = 0;
    public int view_frame_height = 0;
    public int view_frame_roi_width = 0;
    public int view_frame_roi_height = 0;
    public int view_frame_roi_start_x = 0;
    public int view_frame_roi_start_y = 0;
    public int rotation = 0;
    public boolean is_flip = false;
    public byte[] warp_table = null;
    public int table_width = 0;
    public int table_height = 0;
    public float warp_value_factor = 1.0f;
    public void AllocateArray(int width, int height) {
        if (table_width != width || table_height != height) {
            table_width = width;
            table_height = height;
            // Four bytes per table cell, e.g. 16x8 gives 512 bytes; an unchanged size keeps the
            // existing array.
            int buff_size = table_width * table_height * 4;
            warp_table = new byte[buff_size];
        }
    }

    public void Copy(FXBodyReshaperFilter$LiveBodyReshapeMetadata meta)
    {
        is_valid = meta.is_valid;
        // An invalid source only clears is_valid here; every other field keeps its previous value.
        if (!is_valid) return;

        // With a zero or negative table dimension the table is dropped instead of cloned.
        if (meta.table_width > 0 && meta.table_height > 0) {
            warp_table = meta.warp_table.clone();
        } else {
            warp_table = null;
        }
        table_width = meta.table_width;
        table_height = meta.table_height;

        view_frame_width = meta.view_frame_width;
        view_frame_height = meta.view_frame_height;
        view_frame_roi_start_x = meta.view_frame_roi_start_x;
        view_frame_roi_start_y = meta.view_frame_roi_start_y;
        view_frame_roi_width = meta.view_frame_roi_width;
        view_frame_roi_height = meta.view_frame_roi_height;
        rotation = meta.rotation;
        is_flip = meta.is_flip;
        warp_value_factor = meta.warp_value_factor;
    }
}
