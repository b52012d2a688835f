/*
 * Serves still images from a list of paths as timed frames: a position in microseconds maps to an
 * index by dividing by frameIntervalUs and wrapping over the list. requestFrame either resends the
 * bitmap already shown or starts a background thread that decodes the target image downscaled
 * toward maxSize. It then waits on lock until the thread publishes decodedBitmap and decodedIndex,
 * hands the bitmap to the sink, makes it the shown one, and prefetches the next index. The caller
 * thread and the decode thread share the decode fields through lock, and decodeOptions.mCancel and
 * stopped are used to abandon work. stop cancels pending work; release waits for the thread and
 * recycles both bitmaps.
 */
package app.playback;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import app.slot.ImageListener;
import app.context.AppContextHolder;
import util.DebugInfo;

public class ImagePlaybackSession implements FrameSource {
    public static final String TAG = "k";

    /**
     * Only error logging is active; each message is prefixed with this session's hash code and
     * formatted with the US locale.
     */
    private void logError(final String format, Object... args) {
        Log.e(TAG, logPrefix() + String.format(Locale.US, format, args));
    }

    private void logVerbose(final String format, Object... args) {
    }

    private void logDebug(final String format, Object... args) {
    }

    public final List<String> paths;
    public final int maxSize;
    public final long frameIntervalUs;
    /**
     * Index and bitmap last delivered to the sink, -1 and null until the first decode is
     * delivered; a later request for the same index reuses them without decoding.
     */
    public int shownIndex = -1;
    public Bitmap shownBitmap = null;
    public ImageListener sink = null;

    /**
     * Example: with an interval of 40000 us and 5 paths, 250000 us gives 6 and 6 % 5 = 1; -40000
     * us gives -1, which becomes 4. An empty list or a zero interval throws ArithmeticException.
     */
    private int indexFor(long currentPositionUs) {
        int index = (int)(currentPositionUs / frameIntervalUs);
        index %= paths.size(); // count
        if (index < 0) {
            index += paths.size(); // count
        }
        return index;
    }

    public ImagePlaybackSession(List<String> paths, int maxSize, long frameIntervalUs) {
        logDebug("ImagePlaybackSession, count %d, max size %d, frame interval %d",
                paths.size(), maxSize, frameIntervalUs);
        // The list is copied, so later changes to the caller's list do not affect indexing.
        this.paths = Collections.unmodifiableList(new ArrayList<>(paths));
        this.maxSize = maxSize;
        this.frameIntervalUs = frameIntervalUs;
    }

    private String logPrefix() {
        return "[" + hashCode() + "] ";
    }

    @Override
    public synchronized void addSink(ImageListener sink) {
        logDebug("addSink");
        this.sink = sink;
        logDebug("addSink END");
    }

    @Override
    public synchronized boolean requestFrame(long presentationTimeUs) {
        long start = System.currentTimeMillis();
        boolean requested = false;

        int targetIndex = indexFor(presentationTimeUs);
        logVerbose("requestFrame: presentationTimeUs %d, index %d", presentationTimeUs, targetIndex);

        // 1. searched in shown frame
        if (targetIndex == shownIndex && shownBitmap!=null && !shownBitmap.isRecycled()) {
            logVerbose("requestFrame: presentationTimeUs %d, using old sample",presentationTimeUs);
            if (sink != null){
                sink.onBitmapDecoded(shownBitmap, shownBitmap.getWidth(), shownBitmap.getHeight(), false);
            }
        }
//        If the decoding target is different, cancel the current decoding thread
        else {
            // A decode for a different index is asked to stop through the shared mCancel flag,
            // which decodeImage checks between its steps.
            if (-1 != decodingIndex && decodingIndex != targetIndex) {
                logVerbose("requestFrame, cancel the DecodingThread (target %d, decoding %d)", targetIndex, decodingIndex);
                decodeOptions.mCancel = true;
            }
//            wait for the thread to finish
            synchronized (lock) {
                while (null != decodeThread && decoding) {
                    logVerbose("requestFrame, waiting for DecodingThread time out");
                    try {
                        lock.wait(2000000L);
                        if (decoding) {
                            logError("requestFrame, waiting for DecodingThread time out");
                            break;
                        }
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
            // if not yet, issue a decoding thread
            if (targetIndex != decodedIndex && !stopped) {
                startDecodeThread(targetIndex);
            }

            // 2. wait for the bitmap
            synchronized (lock) {
                while (targetIndex != decodedIndex && !stopped) {
                    try {
                        lock.wait(2000000l);
                        if (stopped){
                            logError("requestFrame, break decoding");
                            break;
                        }
                        else if(targetIndex != decodedIndex){
                            logError("requestFrame, time out");
                            break;
                        }
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
            }

            // 3. gather the bitmap
            if (targetIndex == decodedIndex && !stopped) {
                if (sink != null && decodedBitmap != null) {
                    sink.onBitmapDecoded(decodedBitmap, decodedBitmap.getWidth(), decodedBitmap.getHeight(), true);
                }
                // save this one to shown
                shownIndex = decodedIndex;
                if (shownBitmap != null && !shownBitmap.isRecycled()) {
                    shownBitmap.recycle();
                }
                shownBitmap = decodedBitmap;
                decodedBitmap = null;
                decodedIndex = -1;

                // Prefetch does not wrap: after the last path no next decode starts, even though
                // indexFor wraps back to 0.
                final int nextIndex = targetIndex + 1;
                if (nextIndex < paths.size()) {
                    logVerbose("requestFrame: presentationTimeUs %d, process next image %d", presentationTimeUs, nextIndex);
                    startDecodeThread(nextIndex);
                    requested = true;
                }
            }
        }
        logVerbose("requestFrame: presentationTimeUs %d, %dms End", presentationTimeUs,
                System.currentTimeMillis() - start);
        return requested;
    }

    /**
     * Returns null after release, for an index past the end, for an empty entry, or for a file
     * path that does not exist. Content URIs are returned unchecked and file paths as absolute
     * paths.
     */
    public final String getImagePath(int index) {
        if (released) {
            logDebug("getImagePath, but session was released");
            return null;
        }
        if (index >= paths.size()) {
            logDebug("getImagePath, index %d is out of count %d", index, paths.size());
            return null;
        }
        final String srcPath = paths.get(index);
        if (DebugInfo.isEmpty(srcPath)) {
            logDebug("getImagePath, path is empty at index %d", index);
            return null;
        }
//        content://media/external/images/media/1000000480
        if (isContentUri(srcPath)) {
            logDebug("getImagePath, index %d, content uri %s", index, srcPath);
            return srcPath;
        }

        File file = new File(srcPath);
        if (!file.exists()) {
            logDebug("getImagePath, path %s is not found", srcPath);
            return null;
        }

        logDebug("getImagePath, index %d, path %s", index, srcPath);
        return file.getAbsolutePath();
    }

    public final boolean isContentUri(String path){
        return path != null && path.startsWith("content://");
    }

    /**
     * With inJustDecodeBounds set by the caller this only fills outWidth and outHeight. Content
     * URIs are opened through the app context's ContentResolver, and a null stream becomes an
     * IOException.
     */
    public final void probeBounds(String sourcePath, BitmapFactory.Options userOptions) throws IOException {
        if (isContentUri(sourcePath)){
            try(InputStream input = AppContextHolder.getContext().getContentResolver()
                    .openInputStream(Uri.parse(sourcePath))) {
                if (input == null) {
                    throw new IOException("Failed to open input stream for uri: " + sourcePath);
                }
                BitmapFactory.decodeStream(input, null, userOptions);
            }
        } else {
            BitmapFactory.decodeFile(sourcePath, userOptions);
        }
    }

    /**
     * Same source handling as probeBounds, but the decoded Bitmap is returned. BitmapFactory gives
     * null for data it cannot decode, and decodeImage treats that as failure.
     */
    public final Bitmap decodePath(String sourcePath, BitmapFactory.Options userOptions) throws IOException {
        Bitmap bitmap;
        if (isContentUri(sourcePath)) {
            try(InputStream input = AppContextHolder.getContext().getContentResolver()
                    .openInputStream(Uri.parse(sourcePath))) {
                if (input == null) {
                    throw new IOException("Failed to open input stream for uri: " + sourcePath);
                }
                bitmap = BitmapFactory.decodeStream(input, null, userOptions);
            }
        } else {
            bitmap = BitmapFactory.decodeFile(sourcePath, userOptions);
        }
        return bitmap;
    }

    /**
     * Guards the decode state fields. Waiters in requestFrame and release are woken by notifyAll
     * from decodeImage or from the decode thread's error path.
     */
    public final Object lock = new Object();
    /**
     * Shared by every decode. Its mCancel flag is set by requestFrame and stop and cleared when a
     * decode thread starts.
     */
    public final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
    public int decodingIndex = -1;
    public boolean decoding = false;
    /**
     * Runs on the decode thread and holds lock for the whole decode, so waiters wake only at the
     * end. The size is probed first, then a power-of-two sample size is picked from the longer
     * side divided by maxSize. For example, 4000x3000 with maxSize 1080 gives about 3.7, so
     * inSampleSize is 4 and the result is about 1000x750; ratios up to 1 keep 1 and ratios above 4
     * use 8. decodedIndex is set only when a bitmap results.
     */
    public final void decodeImage(int index) throws IOException {
        synchronized (lock) {
            decoding = true;
            decodingIndex = index;
            logDebug("decodeImage (%d)", index);
            String sourcePath = getImagePath(index);
            if (null != sourcePath) {
                decodeOptions.inJustDecodeBounds = true; // Disable memory allocation
                decodeOptions.inSampleSize = 1;
                probeBounds(sourcePath, decodeOptions);
                if (decodeOptions.mCancel) {
                    logDebug("decodeImage (%d), cancel the decoding", index);
                } else {
                    final int width = decodeOptions.outWidth;
                    final int height = decodeOptions.outHeight;
                    final double swipeCount = Math.max(width, height) / (double) maxSize;
                    if (swipeCount > 4) {
                        decodeOptions.inSampleSize = 8;
                    } else if (swipeCount > 2) {
                        decodeOptions.inSampleSize = 4;
                    } else if (swipeCount > 1) {
                        decodeOptions.inSampleSize = 2;
                    }

                    decodeOptions.inJustDecodeBounds = false;
                    decodeOptions.inDither = true;
                    decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    // The earlier decoded bitmap is recycled before the new decode replaces it.
                    if (decodedBitmap != null && !decodedBitmap.isRecycled()) {
                        decodedBitmap.recycle();
                    }
                    decodedBitmap = null;
                    decodedIndex = -1;
                    if (decodeOptions.mCancel) {
                        logDebug("decodeImage (%d), cancel the decoding", index);
                    } else {
                        try {
                            decodedBitmap = decodePath(sourcePath, decodeOptions);
                        } catch (OutOfMemoryError oom) {
                            throw new OutOfMemoryError(DebugInfo.getMemoryStatus() +
                                    " Size:" + width + "x" + height +
                                    " Max:" + maxSize +
                                    " SampleSize:" + decodeOptions.inSampleSize +
                                    " Path:" + sourcePath);
                        }
                        if (decodedBitmap != null) {
                            decodedIndex = index;
                            logDebug("decodeImage (%d), path %s, done with size %dx%d, config %s",
                                    index, sourcePath,
                                    decodedBitmap.getWidth(),
                                    decodedBitmap.getHeight(),
                                    decodedBitmap.getConfig());
                        } else {
                            logDebug("decodeImage (%d), path %s, failed. mDecodedBitmap == null", index, sourcePath);
                        }
                    }
                }
            }
            // Reached on cancel, on a missing path and on a failed decode alike, so waiters are
            // always released on a normal exit.
            decodingIndex = -1;
            decoding = false;
            lock.notifyAll();
        }
    }

    public Bitmap decodedBitmap = null;
    public int decodedIndex = -1;
    public Thread decodeThread = null;
    public boolean stopped;
    /**
     * decoding is set under lock before the thread starts, so a caller that waits right after this
     * sees work in progress. The new thread clears stopped and mCancel before decoding, which
     * undoes any earlier stop or cancel. An IOException is logged and the state is reset with
     * notifyAll.
     */
    public final void startDecodeThread(final int index) {
        logDebug( "createDecodeImageThread for index %d", index);
        synchronized (lock) {
            decoding = true;
        }
        decodeThread = new Thread(new Runnable() {
            @Override
            public void run() {
                stopped = false;
                decodeOptions.mCancel = false;
                try {
                    decodeImage(index);
                } catch (IOException e) {
                    logError("decodeImage (%d) failed: %s", index, e);
                    synchronized (lock) {
                        decodingIndex = -1;
                        decoding = false;
                        lock.notifyAll();
                    }
                }
            }
        });
        decodeThread.start();
    }


    /**
     * Once set, getImagePath returns null, so a decode that starts afterwards ends without a
     * bitmap.
     */
    public boolean released = false;
    @Override
    public synchronized void release() {
        logDebug("release");
        released = true;

        // wait the thread release
        synchronized (lock) {
            while (null != decodeThread && decoding) {
                logDebug("release, wait for thread");
                try {
                    lock.wait(2000000L);
                    if (decoding) {
                        logError("release, waiting for DecodingThread time out");
                        break;
                    }
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        logDebug("release, thread is done");

        if (shownBitmap != null) {
            if (!shownBitmap.isRecycled()) {
                shownBitmap.recycle();
            }
            shownBitmap = null;
        }

        if (decodedBitmap != null) {
            if (!decodedBitmap.isRecycled()) {
                decodedBitmap.recycle();
            }
            decodedBitmap = null;
        }
        logDebug("release END");
    }


    @Override
    public synchronized void stop() {
        logDebug("stop");
        stopped = true;
        decodeOptions.mCancel = true;
    }

}
