/*
 * Abstract GL filter base that passes both shader sources to GlFilter and gives each instance its
 * own FilterParams holder, starting with an empty item list.
 */
package com.torletro.clgpuimage.fxlib;

import com.torletro.clgpuimage.GlFilter;

import java.util.Collections;
import java.util.List;

public abstract class BaseFxFilter extends GlFilter {
    public static class FilterParams {
        public List items = Collections.emptyList();
    }

    public FilterParams params;

    public BaseFxFilter(String vertexShader, String fragmentShader) {
        super(vertexShader, fragmentShader);
        this.params = new FilterParams();
    }
}
