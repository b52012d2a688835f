/*
 * Keeps slots in a SparseArray keyed by integer ids and routes calls to them by id. Each add
 * method builds one slot type, takes the next id from a counter shared by every SlotManager in the
 * process, and appends the slot. The other methods look the id up and dispatch on the slot's
 * runtime type; some throw for the wrong type, while others return null or false or do nothing.
 * Loading runs synchronously through isSlotReady or on the executor through submitLoad, and slots
 * are released through removeSlot, releaseAll or shutdown.
 */
package app.slot;

import android.content.Context;
import android.media.MediaFormat;
import android.util.SparseArray;

import app.media.timeline.MediaParticle;
import app.media.timeline.TextStyle;
import app.media4.PausableThreadPool;
import app.media4.SeekRequest;
import app.playback.EncoderSink;
import app.playback.MediaFactory;
import app.playback.VideoSizeInfo;

import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class SlotManager {
    /**
     * Starts at 1 and only grows, so ids are never reused after removal and stay ascending, which
     * lets append add each slot at the end of the SparseArray.
     */
    public static final AtomicInteger nextSlotId = new AtomicInteger(1);
    public final SparseArray slots = new SparseArray();
    public final Context context;
    /**
     * No core threads, no real thread cap and a SynchronousQueue with no capacity mean each
     * submitted load is handed straight to an idle thread or a new one. Idle threads end after 60
     * seconds.
     */
    public final PausableThreadPool executor =
            new PausableThreadPool(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());

    /**
     * With DiscardPolicy, a rejected task is dropped without an exception, so the Future that
     * submitLoad returned for it never completes.
     */
    public SlotManager(Context context) {
        this.context = context;
        //丢弃最后一个任务
        executor.setRejectedExecutionHandler(new ThreadPoolExecutor.DiscardPolicy());
    }

    public int addAssetImage(String path, int width) {
        Slot slot = new AssetImageSlot(context, path, width);
        int slotID = nextSlotId.getAndIncrement();
        slots.append(slotID, slot);
        return slotID;
    }

    /**
     * 添加音频流
     */
    public int addAudio(String path, long markIn, long markOut, boolean mute) throws IOException {
        // Audio slots get a new cancel flag already set to true and a VideoSizeInfo built with
        // default values.
        Slot slot = new VideoSlot(path, markIn, markOut,
                MediaFactory.SampleType.AUDIO, new AtomicBoolean(true), mute, new VideoSizeInfo.Builder().build());
        int slotID = nextSlotId.getAndIncrement();
        slots.append(slotID, slot);
        return slotID;
    }

    public int addColorImage(TextStyle style, int width) {
        Slot slot = new ColorImageSlot(style, width);
        int slotID = nextSlotId.getAndIncrement();
        slots.append(slotID, slot);
        return slotID;
    }

    public int addResourceImage(String path, int width) {
        Slot slot = new ResourceImageSlot(context, path, width);
        int slotID = nextSlotId.getAndIncrement();
        slots.append(slotID, slot);
        return slotID;
    }

    /**
     * width is used as the slot's maxSize, so zero or less means 1920.
     */
    public int addMediaFile(String path, int width) {
        Slot slot = new MediaFileSlot(path, width);
        int slotID = nextSlotId.getAndIncrement();
        slots.append(slotID, slot);
        return slotID;
    }

    public int addImageSequence(List<String> urls, int width, long duration) {
        Slot slot = new MediaFileSlot(urls, width, duration);
        int slotID = nextSlotId.getAndIncrement();
        slots.append(slotID, slot);
        return slotID;
    }

    public int addParticles(MediaParticle mediaParticle, long duration) {
        Slot slot = new ParticleSlot(mediaParticle, duration);
        int slotID = nextSlotId.getAndIncrement();
        slots.append(slotID, slot);
        return slotID;
    }

    public int addVideo(String path, String outPath, long markIn, long markOut,
            AtomicBoolean cancel, boolean mute, double speedRatio, VideoSizeInfo infoOut) throws IOException {
        Slot slot = new VideoSlot(path, outPath, markIn, markOut,
                MediaFactory.SampleType.VIDEO, cancel, mute, speedRatio, infoOut);
        int slotID = nextSlotId.getAndIncrement();
        slots.append(slotID, slot);
        return slotID;
    }

    public MediaFormat getFormat(int slotID) {
        Slot foundSlot = (Slot) slots.get(slotID);
        if (foundSlot instanceof VideoSlot) {
            return ((VideoSlot) foundSlot).getFormat();
        }
        return null;
    }

    public EncoderSink getStream(int slotID) {
        Slot foundSlot = (Slot) slots.get(slotID);
        if (foundSlot instanceof VideoSlot) {
            return ((VideoSlot) foundSlot).getStream();
        }
        return null;
    }

    /**
     * 判断slot是否ready
     */
    public boolean isSlotReady(int id) {
        // Runs the slot's load on the calling thread, so image slots decode here. An unknown id
        // gives false, and a MediaFileSlot always gives false.
        Slot slot = (Slot) slots.get(id);
        return slot != null && slot.isReady();
    }

    public Future submitLoad(int id) {
        Slot slot = (Slot) slots.get(id);
        // Returns null for an unknown id; otherwise the Future's value is the slot's isReady
        // result.
        if (null != slot) {
            return executor.submit(slot.asCallable());
        }
        return null;
    }

    public void prepareSlot(int id) {
        Slot slot = (Slot) slots.get(id);
        if (slot instanceof ParticleSlot) {
            // we have a stream slot
            ((ParticleSlot) slot).prepare();
        } else {
            // Also thrown for an unknown id, because instanceof is false for null.
            throw new InvalidParameterException("The specified slotID is not a stream slot.");
        }
    }

    public void attachStream(int id, EncoderSink stream, Runnable endListener) throws IOException {
        Slot slot = (Slot) slots.get(id);
        if (slot instanceof VideoSlot) {
            // we have a stream slot
            ((VideoSlot) slot).attachStream(stream, endListener);
        } else {
            throw new InvalidParameterException("The specified slotID is not a stream slot.");
        }
    }

    /**
     * Only the four image slot types accept a listener; a VideoSlot, a ParticleSlot or an unknown
     * id throws.
     */
    public void setImageListener(int id, ImageListener listener) {
        Slot slot = (Slot) slots.get(id);
        if (slot instanceof MediaFileSlot) {
            ((MediaFileSlot) slot).setListener(listener);
        } else if (slot instanceof ColorImageSlot) {
            ((ColorImageSlot) slot).setListener(listener);
        } else if (slot instanceof ResourceImageSlot) {
            ((ResourceImageSlot) slot).setListener(listener);
        } else if (slot instanceof AssetImageSlot) {
            ((AssetImageSlot) slot).setListener(listener);
        } else {
            throw new InvalidParameterException("The specified slotID is not a image slot.");
        }
    }

    /**
     * Releases the slots before shutdownNow, which interrupts loads still running on the executor.
     */
    public synchronized void shutdown() {
        releaseAll();
        executor.shutdownNow();
    }

    /**
     * Unknown ids are ignored, and the slot is released before its entry is deleted.
     */
    public synchronized void removeSlot(int id) {
        Slot slot = (Slot) slots.get(id);
        if (slot != null) {
            slot.release();
            slots.delete(id);
        }
    }

    /**
     * Releases each slot in index order through valueAt and then empties the array, so ids handed
     * out earlier no longer resolve. The id counter is not reset.
     */
    public final synchronized void releaseAll() {
        int size = slots.size();
        for (int i = 0; i < size; i++) {
            Slot slot = (Slot) slots.valueAt(i);
            if (slot != null) {
                slot.release();
            }
        }
        slots.clear();
    }

    /**
     * Dispatches by slot type. MediaFileSlot and ParticleSlot use only request.startTimeUs, and unknown
     * ids or other types return false.
     */
    public boolean requestFrame(int id, SeekRequest request) throws IOException {
        Slot slot = (Slot) slots.get(id);
        if (slot instanceof VideoSlot) // may be null
        {
            return ((VideoSlot) slot).requestFrame(request);
        } else if (slot instanceof MediaFileSlot) {
            return ((MediaFileSlot) slot).seekTo(request.startTimeUs);
        } else if (slot instanceof ParticleSlot) {
            return ((ParticleSlot) slot).requestFrame2(request.startTimeUs);
        }
        return false;
    }

    /**
     * Only a VideoSlot reacts, seeking by its audio sample; other types and unknown ids are
     * ignored without notice.
     */
    public void seekSlot(int id, long timeUs) {
        Slot slot = (Slot) slots.get(id);
        if (slot instanceof VideoSlot) {
            ((VideoSlot) slot).seekTo(timeUs);
        }
    }

    /**
     * Like seekSlot, this silently ignores everything except a VideoSlot.
     */
    public void setSlotRange(int id, long markIn, long markOut) {
        Slot slot = (Slot) slots.get(id);
        if (slot instanceof VideoSlot) {
            ((VideoSlot) slot).setRange(markIn, markOut);
        }
    }
}
