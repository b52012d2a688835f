/*
 * Extends the photo engine base class so that model setup runs on the main thread.
 * readModelVersions fetches a version vector, and getModelPaths turns its first six entries into
 * resolved model paths. loadInternalModels stores those paths and the tracking flag, then hands
 * them to setInternalModelPaths. A nonzero status from either base call becomes a RuntimeException
 * that carries the code in hex. The fair lock created here is shared with any VenusLive built from
 * this instance.
 */
package com.torletro.youcammakeup.core;

import app.log.Logger;
import common.Errors;
import threading.ThreadChecks;

import com.torletro.youcammakeup.jniproxy.CUIVenusPhoto;
import com.torletro.youcammakeup.jniproxy.UIFaceModelCacheVector;

import java.util.concurrent.locks.ReentrantLock;

public class PhotoVenus extends CUIVenusPhoto {
    /**
     * Fair, so waiting threads get the lock in arrival order. VenusLive copies this reference in
     * its constructor, so both objects hand out the same lock.
     */
    public final ReentrantLock lock = new ReentrantLock(true);

    public volatile boolean tracking;
    public volatile ModelPaths modelPaths;

    public ModelPaths getModelPaths() {
        ThreadChecks.assertMainThread();

        // Entries map by position: 0 detect, 1 align, 2 skin map, 3 hair mask, 4 eye, 5 mouth.
        // Unlike the live vector, this one has no background entry.
        final UIFaceModelCacheVector version = readModelVersions();
        return new ModelPaths(
                new VenusModel.DavinciModel(version.get(0)).resolvePath(),
                new VenusModel.VenusRegressorModel(version.get(1)).resolvePath(),
                new VenusModel.SkinMapModel(version.get(2)).resolvePath(),
                new VenusModel.SegInitModel(version.get(3)).resolvePath(),
                new VenusModel.EyeModel(version.get(4)).resolvePath(),
                new VenusModel.MouthModel(version.get(5)).resolvePath()
        );
    }

    public void loadInternalModels(final boolean isAiTracking) {
        ThreadChecks.assertMainThread();

        // Both fields are set before the engine call, so if it throws they still hold the
        // attempted paths and flag.
        modelPaths = getModelPaths();
        tracking = isAiTracking;

        try {
            Logger.debug("BaseVenusPhoto", "[Crash track] loadInternalModels started");
            setInternalModelPaths(modelPaths.detectPath, modelPaths.alignPath, modelPaths.skinMapPath, modelPaths.hairMaskPath, modelPaths.eyeSecondStepPath, modelPaths.mouthSecondStepPath, isAiTracking);
            Logger.debug("BaseVenusPhoto", "[Crash track] loadInternalModels finished");
        } catch (final Throwable e) {
            Logger.error("BaseVenusPhoto", "SetInternalModelPaths failed", e);
            // Logs the failure, then rethrows whatever Errors.wrap returns, so callers still see
            // the error. This also covers the status-check exception thrown by the override below.
            throw Errors.wrap(e);
        }
    }

    public final UIFaceModelCacheVector readModelVersions() {
        final UIFaceModelCacheVector version = new UIFaceModelCacheVector();
        final int result = getInternalModelVersion(version);
        // Any nonzero status counts as failure. For example, a result of 255 is reported as
        // result=ff.
        if (result != 0) {
            throw new RuntimeException("GetInternalModelVersion failed. result=" + Integer.toHexString(result));
        }
        return version;
    }

    @Override
    public final int setInternalModelPaths(final String detect, final String align, final String skinMap, final String hairMask, final String eyeSecondStep, final String mouthSecondStep, final boolean tracking) {
        // Overridden so that every caller gets an exception on a nonzero status, which means a
        // normal return is always 0.
        final int result = super.setInternalModelPaths(detect, align, skinMap, hairMask, eyeSecondStep, mouthSecondStep, tracking);
        if (result != 0) {
            throw new RuntimeException("SetInternalModelPaths failed. result=" + Integer.toHexString(result) +
                    ", detect=" + detect +
                    ", align=" + align +
                    ", skinMap=" + skinMap +
                    ", hairMask=" + hairMask +
                    ", contourSecondStep=" + "" +
                    ", eyeSecondStep=" + eyeSecondStep +
                    ", mouthSecondStep=" + mouthSecondStep);
        }
        return result;
    }

    /**
     * Snapshot of the six resolved paths, in the same order as setInternalModelPaths takes them.
     */
    public static final class ModelPaths {
        public final String detectPath;
        public final String alignPath;
        public final String skinMapPath;
        public final String hairMaskPath;
        public final String eyeSecondStepPath;
        public final String mouthSecondStepPath;

        public ModelPaths(final String detectPath, final String alignPath, final String skinMapPath, final String hairMaskPath, final String eyeSecondStepPath, final String mouthSecondStepPath) {
            this.detectPath = detectPath;
            this.alignPath = alignPath;
            this.skinMapPath = skinMapPath;
            this.hairMaskPath = hairMaskPath;
            this.eyeSecondStepPath = eyeSecondStepPath;
            this.mouthSecondStepPath = mouthSecondStepPath;
        }
    }
}
