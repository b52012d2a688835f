package com.torletro.clgpuimage;

/** One pass of the background filter: with no shaders given it draws its input unchanged. */
public class BackgroundLayerFilter extends BaseFilter {

    public BackgroundLayerFilter() {
        super();
    }

    public BackgroundLayerFilter(String vertexShader, String fragmentShader) {
        super(vertexShader, fragmentShader);
    }
}
