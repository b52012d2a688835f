/*
 * Extends the native photo binding so that internal model files are located and installed from a
 * worker thread. loadModels calls readModelPaths, which asks the native side for four model
 * version strings. It maps each string to a file path through VenusModel with the matching model
 * type and caches the result. Those paths then go to setInternalModelPaths, which turns any
 * nonzero native status into a RuntimeException.
 */
package com.torletro.youcammakeup.core;

import com.torletro.youcammakeup.jniproxy.NativeVenusPhoto;
import com.torletro.youcammakeup.jniproxy.StringVector;
import app.log.Logger;
import com.pf.common.log.Throwables;
import com.pf.common.thread.ThreadUtils;

import java.util.concurrent.locks.ReentrantLock;

public class VenusPhoto extends NativeVenusPhoto{
    /**
     * Fair lock, so waiting threads acquire it in arrival order.
     */
    final ReentrantLock lock;
    /**
     * Volatile so that the most recently loaded paths are visible to other threads.
     */
    private volatile ModelPaths paths;
    private StringVector  readModelVersions(){
        StringVector values;
        // The native call fills the vector and returns a status; zero means success, and other
        // values appear in hex in the error.
        int v=getInternalModelVersion(values=new StringVector());
        if(v !=0)
            throw  new RuntimeException("GetInternalModelVersion failed. result=" + Integer.toHexString(v));
        return  values;
    }
    public VenusPhoto(){
        this.lock=new ReentrantLock(true);
    }

    @Override
    public final int setInternalModelPaths(String detectPath, String alignPath, String skinMapPath, String hairMaskPath, boolean aiTracking) {
        // The caller gets the status only on success; nonzero always throws, with all four paths
        // in the message.
        int v=super.setInternalModelPaths(detectPath, alignPath, skinMapPath, hairMaskPath, aiTracking);
        if (v != 0) {
            throw new RuntimeException("SetInternalModelPaths failed. result=" + Integer.toHexString(v) +
                    ", detect=" + detectPath + ", align=" + alignPath +
                    ", skinMap=" + skinMapPath + ", hairMask=" + hairMaskPath);
        }
        return v;
    }

    public void loadModels(boolean aiTracking){
        ThreadUtils.assertWorkerThread();
        // The paths are cached before installation, so they remain set even if the native call
        // then fails.
        paths=readModelPaths();
        try {
            setInternalModelPaths(paths.detectPath, paths.alignPath, paths.skinMapPath, paths.hairMaskPath, aiTracking);
        } catch (Throwable t) {Logger.error("BaseVenusPhoto", "SetInternalModelPaths failed", t);
            throw Throwables.propagate(t);
        }
    }

    public ModelPaths readModelPaths(){
        ThreadUtils.assertWorkerThread();
        // Four entries are expected in detect, align, skin map, hair mask order.
        StringVector ks=readModelVersions();
        String detect1=VenusModel.getModelPath(new VenusModel.DavinciModel(ks.get(0)));
        String align1=VenusModel.getModelPath(new VenusModel.VenusRegressorModel(ks.get(1)));
        String skinmap1=VenusModel.getModelPath(new VenusModel.SkinMapModel(ks.get(2)));
        String hairmask1=VenusModel.getModelPath(new VenusModel.SegInitModel(ks.get(3)));
        return new ModelPaths(detect1, align1, skinmap1, hairmask1);
    }

    static final class ModelPaths{
        final String detectPath;
        final String alignPath;
        final  String skinMapPath;
        final  String hairMaskPath;
        ModelPaths(String detect, String align, String skinMap, String hairMask){
            this.detectPath=detect;
            this.alignPath=align;
            this.skinMapPath=skinMap;
            this.hairMaskPath=hairMask;
        }
    }
}
