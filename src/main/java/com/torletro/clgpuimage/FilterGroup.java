package com.torletro.clgpuimage;

import java.util.List;

import util.FilterFactory;

public abstract class FilterGroup {
    public int height;
    public final List<GlFilter> filters;
    public int width;

    public FilterGroup(String filter1VertexShader, String filter1FragmentShader, String filter2VertexShader, String filter2FragmentShader) {
        // The group is built with two filters, in this order, from the given shader pairs.
        this.filters = FilterFactory.of(new GlFilter(filter1VertexShader, filter1FragmentShader), new GlFilter(filter2VertexShader, filter2FragmentShader));
    }

    public void init() {
        for (GlFilter filter : this.filters) {
            // Filters initialize in list order before the onInitFinished hook runs.
            filter.init();
        }
        onInitFinished();
    }

    public void onInitFinished() {

    }

    public List<GlFilter> getFilters() {
        return this.filters;
    }

    public int getHeight() {
        return this.height;
    }

    public int getWidth() {
        return this.width;
    }

    public void destroy() {
        for (GlFilter filter : this.filters) {
            filter.destroy();
        }
        onDestroyFinished();
    }

    public void onDestroyFinished() {

    }

    /**
     * This only stores the size; the filters are not resized here.
     */
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
