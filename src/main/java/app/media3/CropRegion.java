/*
 * Describes how to crop a still-picture Cut as a normalized rectangle, turned to the displayed
 * orientation, and an output size in pixels. fromFrame takes the rectangle from the override frame
 * or FrameCrop and the size from VideoSizeInfo or the crop. It rejects non-finite or empty
 * rectangles. cropBitmap then stretches that region of a source Bitmap over the output.
 */
package app.media3;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import app.audio.FrameCrop;
import app.media.timeline.Cut;
import app.media.timeline.MediaPicture;
import app.playback.VideoSizeInfo;

/**
 * 静止画の Cut を切り出すための正規化矩形と出力サイズ
 * 出力サイズは 2 以上の偶数に揃える
 */
public final class CropRegion {
	public final RectF normalizedRect;
	public final int outWidth, outHeight;

	public static boolean isFinite(float value) {
		return !Float.isNaN(value) && !Float.isInfinite(value);
	}

	public CropRegion(RectF normalizedRect, int outWidth, int outHeight) {
		this.normalizedRect = normalizedRect;
		// Odd sizes round up to even, and the result is at least 2: 1919 becomes 1920, while 0 or
		// 1 become 2.
		this.outWidth = Math.max(2, outWidth + (outWidth & 1));
		this.outHeight = Math.max(2, outHeight + (outHeight & 1));
	}

	/**
	 * 静止画の Cut で有効な矩形がある場合、回転を考慮した切り出し範囲を作る
	 *
	 * @param videoSize 回転と元サイズ。矩形の上書きを持つ場合はそちらを使う
	 * @param frame     videoSize に矩形の上書きがない場合に使う矩形と元サイズ
	 * @return 条件を満たさない場合は null
	 */
	public static CropRegion fromFrame(Cut cut, VideoSizeInfo videoSize, FrameCrop frame) {
		if (!(cut != null && cut.getMedia() instanceof MediaPicture)) return null;
		if (cut.getPath() == null || cut.getPath().isEmpty()) return null;

		final var region = videoSize != null && videoSize.overrideFrame != null ? videoSize.overrideFrame : frame;
		if (region == null || region.region == null) return null;

		// The double modulo maps any angle, negatives included, into 0..359: -90 gives -90, then
		// 270, then 270.
		final var rotation = videoSize != null ? ((videoSize.rotation % 360) + 360) % 360 : 0; // 正規化
		final var sourceRotationIs90 = (rotation == 90) || (rotation == 270);

		// 回転に合わせて矩形を写す
		RectF rect;
		final var sourceRect = region.region;
		final var r = rotation;
		switch (r) {
			// At 90 degrees the rect turns clockwise: (0.1, 0.2, 0.5, 0.6) becomes (0.4, 0.1,
			// 0.8, 0.5).
			case 90 -> rect = new RectF(
					1f - sourceRect.bottom, sourceRect.left, 1f - sourceRect.top, sourceRect.right);
			// At 180 degrees both axes mirror: (0.1, 0.2, 0.5, 0.6) becomes (0.5, 0.4, 0.9, 0.8).
			case 180 -> rect = new RectF(
					1f - sourceRect.right, 1f - sourceRect.bottom, 1f - sourceRect.left, 1f - sourceRect.top);
			// At 270 degrees (0.1, 0.2, 0.5, 0.6) becomes (0.2, 0.5, 0.6, 0.9).
			case 270 -> rect = new RectF(
					sourceRect.top, 1f - sourceRect.right, sourceRect.bottom, 1f - sourceRect.left);
			// Any other angle, including 0 and angles that are not a multiple of 90, keeps the
			// rectangle unchanged.
			default -> rect = new RectF(sourceRect);
		}

		// 矩形妥当性
		if (!isFinite(rect.left) || !isFinite(rect.top) || !isFinite(rect.right) || !isFinite(rect.bottom)
			|| rect.width() <= 0f || rect.height() <= 0f)
			return null;
		// A positive VideoSizeInfo dimension wins over the crop's own size, and each axis is
		// chosen on its own.
		final var sourceWidth = (videoSize != null && videoSize.width > 0) ? videoSize.width : region.width;
		final var sourceHeight = (videoSize != null && videoSize.height > 0) ? videoSize.height : region.height;
		if (!(sourceWidth > 0 && sourceHeight > 0)) return null;

		// 90/270 度回転では幅と高さを入れ替える
		final var baseWidth = sourceRotationIs90 ? sourceHeight : sourceWidth;
		final var baseHeight = sourceRotationIs90 ? sourceWidth : sourceHeight;
		// The output is the whole rotated source size, not the cropped part, so cropBitmap
		// enlarges the selected region to it.
		return new CropRegion(rect, baseWidth, baseHeight);
	}

	/**
	 * 切り出し範囲を出力サイズへ拡大縮小した Bitmap を返す
	 */
	public Bitmap cropBitmap(Bitmap source) {
		final var bitmap = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);

		// 切り出し範囲を出力全体へ写す Matrix
		final var crop = new RectF(this.normalizedRect.left * source.getWidth(),
				this.normalizedRect.top * source.getHeight(),
				this.normalizedRect.right * source.getWidth(),
				this.normalizedRect.bottom * source.getHeight());
		final var matrix = new Matrix();
		// FILL scales each axis on its own, so a crop whose aspect ratio differs from the output
		// is stretched, not letterboxed.
		matrix.setRectToRect(crop, new RectF(0, 0, outWidth, outHeight), Matrix.ScaleToFit.FILL);

		final var canvas = new Canvas(bitmap);
		final var paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		canvas.drawBitmap(source, matrix, paint);
		return bitmap;
	}

	/**
	 * 出力サイズと矩形が等しい場合に true
	 */
	public boolean sameAs(CropRegion other) {
		// RectF.equals compares coordinates exactly, so even a tiny float difference makes two
		// regions unequal.
		return other != null && outWidth == other.outWidth && outHeight == other.outHeight
		       && normalizedRect.equals(other.normalizedRect);
	}
}
