/*
 * Holds the five objects that one layer's Venus rendering needs and refuses to be built with any
 * of them null, so code holding an instance can use every field without null checks.
 */
package app.media3;

import app.playback.RenderTarget;
import com.torletro.cesar.glrenderer.RenderPipeline;
import com.torletro.clgpuimage.PixelBuffer;
import com.torletro.youcammakeup.core.LiveMakeupMetadataBuffer;
import com.torletro.youcammakeup.core.VenusLive;

/**
 * 1つのレイヤー描画に使う Venus 資源一式
 */
public final class VenusLayerResources {

	public final VenusLive venus;
	public final LiveMakeupMetadataBuffer layerContext;
	public final RenderPipeline gpuRenderer;
	public final PixelBuffer filterChain;
	public final RenderTarget layerSpec;

	public VenusLayerResources(VenusLive venus, LiveMakeupMetadataBuffer layerContext, RenderPipeline gpuRenderer, PixelBuffer filterChain, RenderTarget layerSpec) {
		// A missing argument throws IllegalArgumentException, not NullPointerException.
		if (venus == null || layerContext == null || gpuRenderer == null || filterChain == null || layerSpec == null)
			throw new IllegalArgumentException("A layer Venus render resource must be complete");
		this.venus = venus;
		this.layerContext = layerContext;
		this.gpuRenderer = gpuRenderer;
		this.filterChain = filterChain;
		this.layerSpec = layerSpec;
	}
}
