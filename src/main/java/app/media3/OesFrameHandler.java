/*
 * Turns decoder output into registered DecodedFrame records and announces each step through
 * dispatch. onFormatChanged must succeed before captureFrame registers anything. captureFrame
 * registers a frame in HandleStore, either with a byte range of the output buffer or, on the OES
 * path, as a pending frame whose token goes to the surface texture. onRenderProgress later looks
 * that token up and announces the ready frame.
 */
package app.media3;

import android.media.MediaFormat;
import android.util.Log;

import app.playback.MediaSample;
import com.torletro.cesar.glrenderer.RenderStateListener;

/**
 * デコーダ出力フレームを取得・登録し、その状態を通知する
 */
public class OesFrameHandler implements RenderStateListener {

	public static final String TAG = "h";

	public static void dispatch(String event, DecodedFrame frame) {
		// empty
	}

	@Override
	public void onRenderReset() {
	}

	/**
	 * OES 取得が完了したフレームを token から探し、ready を通知する
	 */
	@Override
	public synchronized void onRenderProgress(long frameToken) {
		// Runtime errors from the lookup become texture-rejected on the current frame and a log
		// entry, and are not thrown back into the render callback.
		try {
			final var ready = handles.find(frameToken);
			if (ready != null) dispatch("ready", ready);
		} catch (RuntimeException exception) {
			dispatchCurrent("texture-rejected");
			Log.w(TAG, "Reject ready texture from an invalid source handle", exception);
		}
	}

	/**
	 * 準備済みのフレームを返す
	 *
	 * @noinspection unused
	 */
	public synchronized DecodedFrame takeReady() {
		return handles.peekReady();
	}

	public final HandleStore handles = new HandleStore();
	public final cesar.params.OesFrameHandler surfaceTexture;

	/**
	 * @param surfaceTexture OES ハンドラ。 null は許可しない
	 */
	public OesFrameHandler(cesar.params.OesFrameHandler surfaceTexture) {
		if (surfaceTexture == null) throw new IllegalArgumentException("OESHandler must not be null");
		this.surfaceTexture = surfaceTexture;
		// The handler listens from construction on; invalidate detaches it, and a successful
		// onFormatChanged attaches it again.
		surfaceTexture.setFrameListener(this);
	}

	// region invalidate

	/**
	 * @return OES ハンドラ
	 */
	public cesar.params.OesFrameHandler getSurfaceTexture() {return surfaceTexture;}

	/**
	 * 現在のフレームに invalidated を通知し、形式と所有者を破棄してリスナーを外す
	 */
	public synchronized void invalidate() {
		dispatchCurrent("invalidated");
		this.surfaceTexture.resetFrameToken();
		this.format = null;
		this.owner = null;
		surfaceTexture.setFrameListener(null);
	}

	public final void dispatchCurrent(String event) {
		final var frame = handles.peekCurrent();
		if (frame != null) dispatch(event, frame);
	}

	// region format

	/**
	 * デコーダの出力形式を読み取り、現在のフレームに形式変更を通知する。
	 * 読み取れない形式は拒否して形式を破棄する
	 */
	public synchronized void onFormatChanged(MediaFormat outputFormat) {
		try {
			// Parsing comes first. On success listeners hear format-changed, the token is reset
			// and the new format stored. On failure the format is cleared, so captureFrame reports
			// missing-format until a readable format arrives.
			final var format = FrameFactory.parseFormat(outputFormat);
			dispatchCurrent("format-changed");
			this.surfaceTexture.resetFrameToken();
			this.format = format;
			surfaceTexture.setFrameListener(this);
		} catch (RuntimeException exception) {
			format = null;
			dispatchCurrent("format-rejected");
			this.surfaceTexture.resetFrameToken();
			Log.w(TAG, "Reject decoder output format: " + outputFormat, exception);
		}
	}

	public FrameFactory.DecoderFormat format;

	// endregion

	// region RawBuffer callback

	/**
	 * RAW_BUFFER フレームのコールバック完了を受け取る
	 */
	public synchronized void onRawCallback(DecodedFrame frame) {
		if (frame == null || frame.getBufferKind() != DecodedFrame.BufferKind.RAW_BUFFER) return;

		// Only a frame the store hands back in the INVALIDATED state yields raw-callback-complete;
		// any other result ends without an event.
		final var invalidated = handles.takeRaw(frame);
		if (invalidated != null && invalidated.getState() == DecodedFrame.FrameState.INVALIDATED)
			dispatch("raw-callback-complete", invalidated);
	}

	// region captureFrame

	public long generation;
	public String owner;

	/**
	 * デコード済みサンプルから DecodedFrame を作成して登録する。
	 *
	 * @param owner フレームの所有者。変わると世代を進める
	 */
	public synchronized DecodedFrame captureFrame(String owner, MediaSample.BufferSample sample) {
		// A blank owner or a null sample is rejected without any event.
		if (owner == null || owner.trim().isEmpty() || sample == null) return null;
		if (this.format == null) {
			dispatchCurrent("missing-format");
			return null;
		}
		// A new owner increments generation, so its frames carry a higher number than the previous
		// owner's; the same owner again keeps the current generation.
		if (!owner.equals(this.owner)) {
			this.owner = owner;
			++generation;
		}
		try {
			// バッファ経路ではバッファ上の範囲を持つフレームを登録する
			if (surfaceTexture.usesFrameBufferTexture()) {
				// The buffer path clears the OES token so no earlier pending token stays set.
				surfaceTexture.resetFrameToken();
				if (sample.buffer == null || sample.getTrackIndex() == -10) {
					dispatchCurrent("missing-buffer");
					return null;
				}
				final var info = sample.bufferInfo;
				// The end is computed as a long so offset plus size cannot overflow: offset
				// 2147483000 with size 1000 gives 2147484000, above Integer.MAX_VALUE, and is
				// rejected.
				final var end = (long) info.offset + info.size;
				if (end > Integer.MAX_VALUE)
					throw new IllegalArgumentException("Decoded buffer range is too large");
				final var frame = FrameFactory.createCaptured(owner, generation, info.presentationTimeUs,
						sample.getTrackIndex(), info.offset, (int) end, sample.buffer.capacity(), this.format);
				handles.register(frame);
				dispatch("captured", frame);
				return frame;
			}

			// OES 経路では PENDING として登録し、token を OES ハンドラへ渡す
			final var bufferInfo = sample.bufferInfo;
			final var frame = FrameFactory.createPending(owner, generation, bufferInfo.presentationTimeUs,
					surfaceTexture.getTextureId(), this.format, DecodedFrame.FrameState.PENDING);
			final var token = handles.register(frame);
			// The surface texture keeps the store's token; onRenderProgress looks that same token
			// up in this store.
			surfaceTexture.setFrameToken(token);
			dispatch("captured", frame);
			return frame;
		} catch (RuntimeException e) {
			// Every runtime failure, including the range check, is logged and yields null; owner
			// and generation have already been updated by then.
			Log.w(TAG, "Reject decoded frame for owner " + owner, e);
			return null;
		}
	}
	// endregion
}
