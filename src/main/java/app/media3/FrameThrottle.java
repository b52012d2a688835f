/*
 * Decides once per frame token whether a decoded frame should be captured, and caches the answer
 * so repeated calls for that token agree. A frame is skipped when the buffer position has reached
 * its presentation time and either lies more than 100 ms past the token or the last capture is too
 * recent.
 */
package app.media3;

/**
 * フレームを取り込むか否かを判定するクラス
 */
public final class FrameThrottle {

	/**
	 * 判定に使う最小間隔（µs）
	 */
	public static long minIntervalUs() {return 100_000L;}

	public long lastPresentationTime = Long.MIN_VALUE;
	public long lastCaptureTime = Long.MIN_VALUE;
	public boolean lastDecision;

	public synchronized Boolean cachedDecision(long presentationTimeUs) {
		return this.lastPresentationTime == presentationTimeUs ? this.lastDecision : null;
	}

	/**
	 * 前回取り込み時刻を設定する
	 */
	public synchronized void setLastCaptureTime(long requestedAtUs) {
		this.lastCaptureTime = requestedAtUs;
	}

	/**
	 * 判定の基準時刻を初期化する
	 */
	public synchronized void reset() {
		this.lastPresentationTime = Long.MIN_VALUE;
		this.lastCaptureTime = Long.MIN_VALUE;
	}

	/**
	 * 同じフレームには前回の判定を返し、新しいフレームでは取り込むか否かを判定する
	 */
	public synchronized boolean shouldCapture(long frameToken, long presentationTimeUs, long bufferSpe,
	                                   long currentTime,
	                                   long bufferDuration) {
		if (this.lastPresentationTime != frameToken) {
			this.lastPresentationTime = frameToken;

			boolean decision = true;
			if (bufferSpe >= presentationTimeUs) {
				// Example: bufferSpe 350000 and token 200000 differ by 150000 µs, more than the
				// 100000 µs limit, so the frame is dropped.
				if (bufferSpe - frameToken > minIntervalUs())
					decision = false;
				else if (this.lastCaptureTime != Long.MIN_VALUE && (currentTime - this.lastCaptureTime < Math.max(minIntervalUs(), bufferDuration)))
					decision = false;
			}
			this.lastDecision = decision;
		}
		return this.lastDecision;
	}
}
