/*
 * Holds a byte mask with its width, height, row stride, region-of-interest origin and a
 * 3D-template flag. The @Keep annotation stops code shrinkers from removing or renaming the class.
 * AllocByteArray resizes the buffer to match new dimensions, and InitWithDummyData fills a fixed
 * 16 by 16 mask.
 */
package com.pf.makeupcam.camera;

import androidx.annotation.Keep;

import android.graphics.Point;

import java.util.Arrays;

@Keep
public class FaceContourProfile {

    public byte[] m_data = null;
    public Point m_roi_start = new Point(0, 0);
    public int m_width = 0;
    public int m_height = 0;
    public int m_stride = 0;
    public boolean m_is_3d_template = false;

    /**
     * Allocates a new buffer only when at least one dimension changes; otherwise the old buffer
     * and its contents are kept. For example, width 100, stride 112 and height 50 give 5600 bytes.
     * On a new object, calling (0,0,0) leaves m_data null.
     */
    public void AllocByteArray(int n_width, int n_height, int n_stride) {
        if (m_width != n_width || m_height != n_height || m_stride != n_stride) {
            m_width = n_width;
            m_height = n_height;
            m_stride = n_stride;
            m_data = new byte[m_stride * m_height];
        }
    }

    /**
     * Sets stride equal to width, giving 16 × 16 = 256 bytes, and resets the region origin to
     * (0,0).
     */
    public void InitWithDummyData() {
        final long stride = 16;
        final long rows = 16;
        m_width = (int) stride;
        m_height = (int) rows;
        m_stride = (int) stride;

        m_data = new byte[m_stride * m_height];
        // fill the dummy mask with a constant value
        Arrays.fill(m_data, (byte) 2);

        m_roi_start = new Point(0, 0);
        m_is_3d_template = false;
    }

}
