/*
 * Extends the live engine base class with model-path loading, status-to-exception translation and
 * a lock-free pool of 14 slot indices. On a worker thread, loadModels reads a version vector,
 * resolves seven model paths into volatile fields and passes them to setInternalModelPaths.
 * describe later reports those fields, adding file details in debuggable builds. The preprocess
 * overrides turn a false result into IllegalArgumentException, so a normal return is always true.
 * The lock comes from the PhotoVenus passed to the constructor, so both objects share it.
 */
package com.torletro.youcammakeup.core;

import app.context.AppContextHolder;
import app.log.Logger;
import common.StringChecks;
import common.Errors;
import encoding.HexEncoding;
import hashing.FileHasher;
import threading.ThreadChecks;
import util.Objects2;

import com.torletro.youcammakeup.jniproxy.CUIVenusLive;
import com.torletro.youcammakeup.jniproxy.UIFaceModelCacheVector;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

public class VenusLive extends CUIVenusLive {
    /**
     * Bit i set means slot i is in use. acquireSlot only hands out bits 0 to 13.
     */
    public final AtomicInteger slotBits = new AtomicInteger(0);
    public final ReentrantLock lock;
    public volatile boolean aiTracking;
    /**
     * These are volatile so that paths written by loadModels on a worker thread are visible to
     * describe on other threads.
     */
    public volatile String detectModelPath;
    public volatile String alignModelPath;
    public volatile String skinMapPath;
    public volatile String hairMaskPath;
    public volatile String backgroundPath;
    public volatile String eyeSecondStepPath;
    public volatile String mouthSecondStepPath;
    public volatile String contourSecondStepPath;
    public volatile String makeupRegionPath;
    public volatile String eyeglassDetectPath;

    public int refCount;

    public VenusLive(final PhotoVenus photo) {
        super(photo);
        // Reuses the photo instance's lock instead of creating a new one, so getLock on either
        // object returns the same fair lock.
        lock = photo.lock;
    }

    /**
     * Polls isModelLoaded every 10 ms with no timeout. An interrupt is logged and polling
     * continues. If isModelLoaded throws, the error is logged together with describe() output and
     * the method returns normally.
     */
    public final void waitModelLoaded() {
        try {
            while (!isModelLoaded()) {
                try {
                    Thread.sleep(10L);
                } catch (final InterruptedException e) {
                    Logger.warn("BaseVenusLive", "waitModelLoaded", e);
                }
            }
        } catch (final Throwable e) {
            Logger.error("BaseVenusLive", "isModelLoaded failed.", new RuntimeException(describe(), e));
        }
    }

    public void releaseSlot(final int slotIndex) {
        // Retries the compare-and-set until no other thread has changed the bits in between. XOR
        // flips only bit slotIndex; for example, bits 0b0101 with slotIndex 2 become 0b0001.
        for (int slotBits = this.slotBits.get(); !this.slotBits.compareAndSet(slotBits, slotBits ^ (1 << slotIndex)); slotBits = this.slotBits.get()) {
        }
    }

    public int acquireSlot() {
        int slotBits;
        int slotIndex;
        // Spins until one of the 14 slots is free, then claims the lowest one.
        do {
            slotBits = this.slotBits.get();
            // Counting trailing zeros of the inverted bits gives the lowest clear bit. For
            // example, 0b0111 inverts to a value ending in 1000, which gives slot 3. When all 14
            // low bits are set the result is at least 14, and the loop retries.
            slotIndex = Integer.numberOfTrailingZeros(~slotBits);
        }
        while (slotIndex >= 14 || !this.slotBits.compareAndSet(slotBits, slotBits | 1 << slotIndex));
        // The while condition only exits after the compare-and-set has succeeded. If another
        // thread changed the bits since the read, the slot is picked again from fresh bits.
        return slotIndex;
    }

    public final ReentrantLock getLock() {
        return lock;
    }

    /**
     * Worker thread only, because resolving may copy model files. Version entries map by
     * position: 0 detect, 1 align, 2 skin map, 3 hair mask, 4 background, 5 eye, 6 mouth.
     */
    public void loadModels(final boolean isAiTracking) {
        ThreadChecks.assertWorkerThread();

        final UIFaceModelCacheVector version = new UIFaceModelCacheVector();
        // Any nonzero status is a failure and is reported in hex, as in the other wrappers.
        final int result = getInternalModelVersion(version);
        if (result != 0) {
            throw new RuntimeException("GetInternalModelVersion failed. result=" + Integer.toHexString(result));
        }

        // Each path is resolved and stored in its field before the engine call, so describe can
        // still report the paths if setInternalModelPaths fails.
        detectModelPath = new VenusModel.DavinciModel(version.get(0)).resolvePath();
        alignModelPath = new VenusModel.VenusRegressorModel(version.get(1)).resolvePath();
        skinMapPath = new VenusModel.SkinMapModel(version.get(2)).resolvePath();
        hairMaskPath = new VenusModel.SegInitModel(version.get(3)).resolvePath();
        backgroundPath = new VenusModel.SinetModel(version.get(4)).resolvePath();
        eyeSecondStepPath = new VenusModel.EyeModel(version.get(5)).resolvePath();
        mouthSecondStepPath = new VenusModel.MouthModel(version.get(6)).resolvePath();
        aiTracking = isAiTracking;

        try {
            setInternalModelPaths(detectModelPath, alignModelPath, skinMapPath, hairMaskPath, backgroundPath, eyeSecondStepPath, mouthSecondStepPath, isAiTracking);
        } catch (final Throwable e) {
            Logger.error("BaseVenusLive", "SetInternalModelPaths failed", e);
            // Logs and rethrows through Errors.wrap. The RuntimeException from the status-checking
            // override below also ends up here.
            throw Errors.wrap(e);
        }
    }

    @Override
    public final int setInternalModelPaths(final String detect, final String align, final String skinMap, final String hairMask, final String background, final String eyeSecondStep, final String mouthSecondStep, boolean aiTracking) {
        // Overridden so that every caller, not only loadModels, gets an exception on a nonzero
        // status, which means a normal return is always 0.
        final int result = super.setInternalModelPaths(detect, align, skinMap, hairMask, background, eyeSecondStep, mouthSecondStep, aiTracking);
        if (result != 0) {
            throw new RuntimeException("SetInternalModelPaths failed. result=" + Integer.toHexString(result) +
                    ", detect=" + detect + ", align=" + align + ", skinMap=" + skinMap + ", hairMask=" + hairMask +
                    ", background=" + background +
                    ", eyeSecondStep=" + eyeSecondStep + ", mouthSecondStep=" + mouthSecondStep);
        }
        return result;
    }

    /**
     * For example, selectSlot(2) passes 2 through, while selectSlot(7) or selectSlot(-1) selects
     * slot 1.
     */
    @Override
    public final boolean selectSlot(final int slotIndex) {
        // Values outside 0..3 fall back to 1.
        return super.selectSlot(slotIndex >= 0 && slotIndex < 4 ? slotIndex : 1);
    }

    @Override
    public final boolean preprocessEyelashModel(final byte[] depthMap, final Object[] depthSize, final int width, final int height, final int expTag, final int expSize) {
        // A false result becomes IllegalArgumentException. The eyeliner, eye contact and eyeshadow
        // overrides below follow the same pattern.
        if (!super.preprocessEyelashModel(depthMap, depthSize, width, height, expTag, expSize)) {
            throw new IllegalArgumentException("PreprocessEyelashModel failed.");
        }
        return true;
    }

    @Override
    public final boolean preprocessEyelinerModel(final int[] maskData, final Object[] maskSize, final int[] eyelinerParam, final int[] expRect, final int width, final int height, final int expTag) {
        if (!super.preprocessEyelinerModel(maskData, maskSize, eyelinerParam, expRect, width, height, expTag)) {
            throw new IllegalArgumentException("PreprocessEyelinerModel failed.");
        }
        return true;
    }

    @Override
    public final boolean preprocessEyeContactModel(final int[] maskData, final byte[] rSkinMap, final Object[] shapeSize, final int[] eyeContactParam, final int width, final int height, final int tag, final int ctx, final int seq, final int option) {
        // Arguments are checked before the base call: three arrays must be non-null, and shapeSize
        // must have exactly width elements with none of them null. checkNamedArray returns the
        // array itself, so it can be passed inline.
        if (!super.preprocessEyeContactModel(
                Objects2.requireNonNull(maskData, "intermediate_model == null"),
                Objects2.requireNonNull(rSkinMap, "static_model == null"),
                ArrayValidator.checkNamedArray(shapeSize, "colorable_layers", width),
                Objects2.requireNonNull(eyeContactParam, "colors == null"),
                width, height, tag, ctx, seq, option)) {
            throw new IllegalArgumentException("PreprocessEyeContactModel failed.");
        }
        return true;
    }

    @Override
    public final boolean preprocessEyeshadowModel(final int[] pattern, final Object[] reflection, final int[] coordinate, final int[] color, final int width, final int height, final int tag, final int ctx, final int seq, final int[] mask, final int region, final byte[] maskBg, final byte[] activeParams) {
        if (!super.preprocessEyeshadowModel(pattern, reflection, coordinate, color, width, height, tag, ctx, seq, mask, region, maskBg, activeParams)) {
            throw new IllegalArgumentException("PreprocessEyeshadowModel failed.");
        }
        return true;
    }

    @Override
    public final int setFaceLiftInternalModelPaths(final String contourSecondStep, final String makeupRegion, final String eyeglassDetect) {
        final int result = super.setFaceLiftInternalModelPaths(contourSecondStep, makeupRegion, eyeglassDetect);
        // A nonzero status becomes a RuntimeException that names all three paths and gives the
        // code in hex.
        if (result != 0) {
            throw new RuntimeException("SetFaceLiftInternalModelPaths failed. result=" + Integer.toHexString(result) +
                    ", contourSecondStep=" + contourSecondStep +
                    ", makeupRegion=" + makeupRegion +
                    ", eyeglassDetect=" + eyeglassDetect);
        }
        return result;
    }

    /**
     * Builds a status string for error logs, such as the one in waitModelLoaded. Details for each
     * stored path are added only when AppContextHolder reports a debuggable build, because
     * inspecting reads each existing file through FileHasher.
     */
    public final String describe() {
        final String msg;
        if (AppContextHolder.isDebuggable()) {
            final FileInfo info1 = inspectFile(detectModelPath);
            final FileInfo info2 = inspectFile(alignModelPath);
            final FileInfo info3 = inspectFile(skinMapPath);
            final FileInfo info4 = inspectFile(hairMaskPath);
            final FileInfo info5 = inspectFile(backgroundPath);
            final FileInfo info7 = inspectFile(contourSecondStepPath);
            final FileInfo info8 = inspectFile(makeupRegionPath);
            final FileInfo info9 = inspectFile(eyeglassDetectPath);
            msg = "isAiTracking: " + this.aiTracking + ", refCount = " + this.refCount + " " + info1 + info2 + info3 + info4 + info5 + info7 + info8 + info9;
        } else {
            msg = "isAiTracking: " + this.aiTracking + ", refCount = " + this.refCount;
        }
        return msg;
    }

    /**
     * A null or empty path gives an entry with an empty path and hash and a length of 0. For an
     * existing file, the hash is hex-encoded through FileHasher and the length comes from
     * file.length(). If hashing throws IOException, the hash stays n/a but the length is still
     * set. A missing file keeps n/a and the initial length value.
     */
    public static FileInfo inspectFile(final String path) {
        final FileInfo info;
        if (StringChecks.isNullOrEmpty(path)) {
            info = new FileInfo("", false, "", 0);
        } else {
            final File file = new File(path);
            final boolean exists = file.exists();
            String hashStr = "n/a";
            long lhash = -987654321L;
            if (exists) {
                try {
                    hashStr = FileHasher.of(file)
                            .withEncoding(HexEncoding.create())
                            .toString();
                } catch (final IOException ignored) {
                }
                lhash = file.length();
            }
            info = new FileInfo(path, exists, hashStr, lhash);
        }
        return info;
    }

    /**
     * Mutable record that describe prints through toString. The sha256 field holds whatever hex
     * string FileHasher produced, and toString prints it under the label SHA-256.
     */
    public static class FileInfo {
        public String path;
        public boolean exists;
        public String sha256;
        public long length;

        public FileInfo(final String path, final boolean exists, final String sha256, final long length) {
            this.path = path;
            this.exists = exists;
            this.sha256 = sha256;
            this.length = length;
        }

        @Override
        public String toString() {
            return "{" +
                    "path='" + path + '\'' +
                    ", isExist=" + exists +
                    ", SHA-256='" + sha256 + '\'' +
                    ", length=" + length +
                    '}';
        }
    }
}
