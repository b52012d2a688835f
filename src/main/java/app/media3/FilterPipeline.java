/*
 * Bundles the filters, renderer, configuration objects and render target for one render pass. A
 * mutable Builder collects them, and the constructor copies them field by field into the pipeline.
 * Only onComplete is final; every other field stays public and can be reassigned after building.
 * runOnComplete runs the completion job if one was set.
 */
package app.media3;

import app.playback.RenderTarget;
import app.render.RenderSurface;
import app.speech.SpeechData;
import app.sticker.StickerData;
import com.torletro.cesar.glrenderer.RenderPipeline;
import com.torletro.clgpuimage.GPUImageBackgroundFilter;
import com.torletro.clgpuimage.PixelBuffer;

public class FilterPipeline {
    public PixelBuffer filterGraph;
    public RenderPipeline gpuRenderer;
    public StickerData effectConfig;
    public SpeechData colorConfig;
    /**
     * The three filter slots are separate; the constructor copies each from the builder field of
     * the same name.
     */
    public GPUImageBackgroundFilter blendFilter;
    public GPUImageBackgroundFilter backgroundFilter;
    public GPUImageBackgroundFilter foregroundFilter;
    public boolean enabled;
    /**
     * Fixed at build time and may be null, in which case runOnComplete does nothing.
     */
    public final Runnable onComplete;
    public RenderTarget layerSpec;
    public RenderSurface target;

    /**
     * Copies references as they stand when build runs, so later builder changes do not reach this
     * pipeline, but the referenced objects are shared.
     */
    public FilterPipeline(Builder b) {
        this.filterGraph = b.filterGraph;
        this.gpuRenderer = b.gpuRenderer;
        this.backgroundFilter = b.backgroundFilter;
        this.foregroundFilter = b.foregroundFilter;
        this.effectConfig = b.effectConfig;
        this.blendFilter = b.blendFilter;
        this.colorConfig = b.colorConfig;
        // Stays false unless setEnabled(true) was called on the builder.
        this.enabled = b.enabled;
        this.target = b.target;
        this.layerSpec = b.layerSpec;
        this.onComplete = b.onComplete;
    }

    /**
     * 完了時の処理があれば実行する
     */
    public void runOnComplete() {
        var job = onComplete;
        if (job != null) job.run();
    }

    /**
     * Each setter stores one value and returns the same Builder for chaining. Unset fields stay
     * null and enabled stays false.
     */
    public static class Builder {
        public PixelBuffer filterGraph;
        public RenderPipeline gpuRenderer;
        public StickerData effectConfig;
        public SpeechData colorConfig;
        public GPUImageBackgroundFilter blendFilter;
        public GPUImageBackgroundFilter backgroundFilter;
        public GPUImageBackgroundFilter foregroundFilter;
        public boolean enabled;
        public RenderTarget layerSpec;
        public RenderSurface target;
        public Runnable onComplete;

        public Builder setFilterGraph(PixelBuffer v) {
            this.filterGraph = v;
            return this;
        }

        public Builder setGpuRenderer(RenderPipeline v) {
            this.gpuRenderer = v;
            return this;
        }

        public Builder setEffectConfig(StickerData v) {
            this.effectConfig = v;
            return this;
        }

        public Builder setColorConfig(SpeechData v) {
            this.colorConfig = v;
            return this;
        }

        public Builder setBlendFilter(GPUImageBackgroundFilter v) {
            this.blendFilter = v;
            return this;
        }

        public Builder setBackgroundFilter(GPUImageBackgroundFilter v) {
            this.backgroundFilter = v;
            return this;
        }

        public Builder setForegroundFilter(GPUImageBackgroundFilter v) {
            this.foregroundFilter = v;
            return this;
        }

        public Builder setEnabled(boolean v) {
            this.enabled = v;
            return this;
        }

        public Builder setLayerSpec(RenderTarget v) {
            this.layerSpec = v;
            return this;
        }

        public Builder setTarget(RenderSurface v) {
            this.target = v;
            return this;
        }

        public Builder setOnComplete(Runnable v) {
            this.onComplete = v;
            return this;
        }

        /**
         * build can be called more than once; each call makes a new pipeline from the builder's
         * values at that moment.
         */
        public FilterPipeline build() {
            return new FilterPipeline(this);
        }
    }
}
