/*
 * Draws the GIF frame for a playback position into one reused bitmap and hands it to the
 * registered sink. The movie and bitmap are created on the first requestFrame, so a file that
 * cannot be decoded shows up there as false. Because release clears the movie and sink, a later
 * request decodes the file again. Every method that touches state holds the instance lock.
 */
package app.playback;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Movie;

import app.slot.ImageListener;

/**
 * An animated GIF as a frame source: the frame at a position (looping over the animation) is
 * drawn into a bitmap whose long side is at most maxSize.
 */
public class TrackSource implements FrameSource {

    public final String path;
    public final int maxSize;
    private ImageListener sink;
    private Movie movie;
    private Bitmap frame;
    /**
     * Starts at -1, which a non-negative position never produces, so the first request draws.
     */
    private int lastMs = -1;

    public TrackSource(String path, int maxSize) {
        this.path = path;
        this.maxSize = maxSize;
    }

    @Override
    public synchronized void addSink(ImageListener sink) {
        this.sink = sink;
    }

    @Override
    public synchronized boolean requestFrame(long currentPositionUs) {
        if (movie == null) {
            movie = Movie.decodeFile(path.startsWith("file://") ? path.substring(7) : path);
            if (movie == null || movie.width() <= 0 || movie.height() <= 0) { movie = null; return false; }
            // The GIF is only shrunk, never enlarged: an 800x400 GIF with maxSize 400 gets scale
            // 0.5 and a 400x200 bitmap.
            float scale = Math.min(1f, (float) maxSize / Math.max(movie.width(), movie.height()));
            frame = Bitmap.createBitmap(Math.max(1, Math.round(movie.width() * scale)),
                    Math.max(1, Math.round(movie.height() * scale)), Bitmap.Config.ARGB_8888);
        }
        int duration = movie.duration();
        // The position loops over the animation: 2,500,000 us into a 1000 ms GIF gives ms 500. A
        // duration of 0 always shows time 0.
        int ms = duration > 0 ? (int) (currentPositionUs / 1000L % duration) : 0;
        // When the time has not changed, the same bitmap is sent again unredrawn, and fresh=false
        // tells the sink so.
        boolean fresh = ms != lastMs;
        if (fresh) {
            // The bitmap is cleared to transparent first, so pixels of the previous frame do not
            // show through transparent areas.
            frame.eraseColor(0);
            Canvas canvas = new Canvas(frame);
            // Movie draws at its own size, so the canvas is scaled to fit that into the smaller
            // bitmap.
            canvas.scale((float) frame.getWidth() / movie.width(), (float) frame.getHeight() / movie.height());
            movie.setTime(ms);
            movie.draw(canvas, 0f, 0f);
            lastMs = ms;
        }
        if (sink != null) {
            sink.onBitmapDecoded(frame, frame.getWidth(), frame.getHeight(), fresh);
        }
        return true;
    }

    @Override
    public synchronized void release() {
        if (frame != null) frame.recycle();
        frame = null;
        movie = null;
        sink = null;
    }

    @Override
    public void stop() {
    }
}
