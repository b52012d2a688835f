/*
 * Owns the emitter and factory lists and drives them through their lifecycle. loadTemplate
 * detaches the current emitters, runs the template loader and sorts factories by z-order. prepare
 * starts a bitmap decoding thread and the emitters and then loads resources; updateParticles
 * advances each emitter to the time since the first update; drawParticles draws factories in list
 * order; stop reverses prepare in the opposite order. The decoding thread takes ParticleResource
 * objects from a queue kept in index order under waitingLock, and that queue exists only between
 * loadResources and releaseResources.
 */
package particle;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Random;

public class ParticleSystem {

    /**
     * Raw lists: every read casts elements of emitters to Emitter and elements of factories to
     * ParticleEmitter.
     */
    public ArrayList emitters;
    public ArrayList factories;
    /**
     * -1 means no update has happened yet; updateParticles takes the first timestamp as the start,
     * and stop sets it back.
     */
    public long startTime = -1;
    public long currentTime = 0;
    /**
     * Used to notice a timestamp earlier than the previous one, which resets the particles.
     */
    public long lastUpdateTime = -1;
    public float timeScale = 30.f;
    public Random random = new Random(System.currentTimeMillis());
    public TemplateLoader templateLoader = null;
    /**
     * decodingStopped asks the decoding loop to exit; decoding is true while that loop runs and
     * holds decodingLock.
     */
    public boolean decodingStopped = false;
    public Thread decodingThread = null;
    public Object decodingLock = new Object();
    public boolean decoding = false;
    /**
     * One options object is reused for every decode; stopDecodingThread sets mCancel, which the
     * loop checks between decode steps.
     */
    public BitmapFactory.Options decodeOptions = new BitmapFactory.Options();

    /**
     * Null outside the span from loadResources to releaseResources; guarded by waitingLock.
     */
    public LinkedList waitingResources = null;
    public Object waitingLock = new Object();

    public static final String logTag = "n";
    /**
     * Passed to Object.wait, so these are milliseconds: 500000 is 500 seconds and 2000000 is about
     * 33 minutes.
     */
    public static int resourceWaitTimeout = 500000;
    public static int maxResourceCount = 64;
    public static int stopWaitTimeout = 2000000;

    public ParticleSystem() {
        emitters = new ArrayList();
        emitters.clear();
        factories = new ArrayList();
        factories.clear();

        templateLoader = new TemplateLoader(this);
    }

    public final String createLogTag() {
        return logTag + " [" + hashCode() + "]";
    }

    public final void logDebug(String pattern, Object... args) {
    }

    public final void logVerbose(String pattern, Object... args) {
    }

    /**
     * Unlike logDebug and logVerbose, which do nothing, this formats the message with
     * String.format and writes it at error level under createLogTag().
     */
    public final void logError(String pattern, Object... args) {
        String result = String.format(pattern, args);
        Log.e(createLogTag(), result);
    }

    /**
     * Both stop flags are raised before taking decodingLock so the loop sees them. Because the
     * loop keeps decodingLock until it has cleared decoding, acquiring it here already waits for
     * the loop to end. An interrupt while waiting is rethrown as a RuntimeException.
     */
    public final void stopDecodingThread() {
        logDebug("stopDecodingThread");

        decodeOptions.mCancel = true;
        decodingStopped = true;
        synchronized (decodingLock) {
            while (null != decodingThread && decoding) {
                logDebug("release, wait for thread");
                try {
                    decodingLock.wait(stopWaitTimeout);
                    if (decoding) {
                        logError("release, waiting for DecodingThread time out");
                        break;
                    }
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }

        logDebug("stopDecodingThread, done");
    }

    /**
     * Only the emitters list is emptied; factories stay registered.
     */
    public final void releaseEmitters() {
        logDebug("release, start with emitter count %d, factory count %d"
                , emitters.size(), factories.size());

        int count = emitters.size();
        for (int i = 0; i < count; ++i) {
            Emitter emitter = (Emitter) emitters.get(i);
            emitter.detach();
        }
        emitters.clear();

        logDebug("release, done with emitter count %d, factory count %d"
                , emitters.size(), factories.size());
    }

    /**
     * Nulls the queue and notifies waitingLock last, so a decoder blocked in getWaitingResource
     * wakes and finds no queue; a second call without loadResources in between logs an error.
     */
    public final void releaseResources() {
        logDebug("releaseResource");

        int count = emitters.size();
        for (int i = 0; i < count; ++i) {
            Emitter emitter = (Emitter) emitters.get(i);
            emitter.onRelease();
        }

        count = factories.size();
        for (int i = 0; i < count; ++i) {
            ParticleEmitter emitterFactory = (ParticleEmitter) factories.get(i);
            emitterFactory.releaseResources();
        }

        synchronized (waitingLock) {
            if (null != waitingResources) {
                waitingResources.clear();
                waitingResources = null;
            } else logError("releaseResource, null mWaitingResourceQueue");

            waitingLock.notifyAll();
        }

        logDebug("releaseResource, done");
    }

    /**
     * The queue is created before emitters attach and factories prepare, so an addWaitingResource
     * made during those calls finds it instead of logging an error.
     */
    public final void loadResources() {
        logDebug("loadResource");

        synchronized (waitingLock) {
            waitingResources = new LinkedList();
        }

        int count = emitters.size();
        for (int i = 0; i < count; ++i) {
            Emitter emitter = (Emitter) emitters.get(i);
            emitter.onAttach();
        }

        count = factories.size();
        for (int i = 0; i < count; ++i) {
            ParticleEmitter emitterFactory = (ParticleEmitter) factories.get(i);
            emitterFactory.prepareResources();
        }

        logDebug("loadResource, done");
    }

    /**
     * Clears and resets every factory; emitters are not touched.
     */
    public final void resetParticles(long currentTime) {
        logDebug("resetParticles, update time %d", currentTime);

        int factoryCount = factories.size();
        for (int i = 0; i < factoryCount; ++i) {
            ParticleEmitter factory = (ParticleEmitter) factories.get(i);
            factory.clearParticles();
            factory.resetEmitter();
        }

        logDebug("resetParticles, done");
    }

    public final void startDecodingThread() {
        // Clears the cancel state a previous stopDecodingThread left behind before the thread
        // starts, so a stop that comes before the thread runs is not undone.
        decodeOptions.mCancel = false;
        decodingStopped = false;
        decodingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                decodeParticleImages();
            }
        });
        decodingThread.start();
    }

    /**
     * Two passes per resource: a bounds-only decode reads the size, then the real decode uses a
     * power-of-two sample size. The whole loop holds decodingLock, and a cancelled or failed
     * resource is dropped, not requeued.
     */
    public final void decodeParticleImages() {
        logVerbose("decodeParticleImageThread, start");

        synchronized (decodingLock) {
            decoding = true;

            while (!decodingStopped) {
                ParticleResource resource = getWaitingResource();
                if (null != resource) {
                    String path = resource.getPath();
                    int targetSize = resource.getCellWidth();
                    logVerbose("decodeParticleImageThread, decoding " + path
                                    + ", target size " + targetSize);

                    // first we check the size of this bitmap
                    // without really decoding it.
                    decodeOptions.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(path, decodeOptions);
                    if (decodeOptions.mCancel) {
                        logVerbose("decodeParticleImageThread, " + "cancel decoding " + path);
                        // continue returns to the decodingStopped check, which stopDecodingThread
                        // raises right after mCancel.
                        continue;
                    }

                    // calculate the correct sample size
                    double requiredSize = Math.max(decodeOptions.outWidth,
                                    decodeOptions.outHeight) / (double) targetSize;
                    // Ratio of the largest side to the target: 1024x512 with target 200 gives 5.12
                    // and sample size 8, about 128x64; with target 300 it gives 3.41 and size 4. A
                    // target of 0 with a nonzero image size makes the ratio infinite and picks 8.
                    if (requiredSize > 4.f)
                        decodeOptions.inSampleSize = 8;
                    else if (requiredSize > 2.f)
                        decodeOptions.inSampleSize = 4;
                    else if (requiredSize > 1.f)
                        decodeOptions.inSampleSize = 2;
                    else
                        decodeOptions.inSampleSize = 1;

                    // decode with inSampleSize calculated
                    decodeOptions.inJustDecodeBounds = false;
                    decodeOptions.inDither = true;
                    decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    if (decodeOptions.mCancel) {
                        logVerbose("decodeParticleImageThread, " + "cancel decoding " + path);
                        continue;
                    }

                    Bitmap source = BitmapFactory.decodeFile(path, decodeOptions);
                    if (null != source) {
                        resource.setBitmap(source);
                        onBitmapDecoded(resource);
                        logVerbose("decodeParticleImageThread, complete decoding " + path
                                        + ", done with size " + source.getWidth()
                                        + "x" + source.getHeight()
                                        + ", config " + source.getConfig());
                    }
                    else
                        logVerbose("decodeParticleImageThread, failed to decode " + path);

                } else { // no waiting resource now
                    try {
                        // Short pause before polling again when no resource came back.
                        Thread.sleep(10);
                    } catch (Exception e) {
                    }
                }
            }

            // Cleared inside the lock and followed by notifyAll, so a stopDecodingThread waiting
            // on decodingLock can return.
            decoding = false;
            decodingLock.notifyAll();
        }
        logVerbose("decodeParticleImageThread, end");
    }

    /**
     * Called on the decoding thread after each successful decode; it does nothing here.
     */
    public final void onBitmapDecoded(ParticleResource resource) {
    }

    /**
     * Polls the queue. When it is empty, waits up to resourceWaitTimeout for addWaitingResource or
     * releaseResources to notify, then polls once more; the second null check covers
     * releaseResources nulling the queue during the wait. Returns null when there is no queue or
     * it is still empty.
     */
    public final ParticleResource getWaitingResource() {
        logVerbose("getWaitingResource");

        ParticleResource result = null;
        synchronized (waitingLock) {
            if (null != waitingResources) {
                result = (ParticleResource) waitingResources.poll();

                if (null == result) {
                    try {
                        waitingLock.wait(resourceWaitTimeout);
                        if (null != waitingResources)
                            result = (ParticleResource) waitingResources.poll();
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }

        return result;
    }

    public void addWaitingResource(ParticleResource resource) {
        logVerbose("addWaitingResource %s, index %d"
                        , resource.getName(), resource.getIndex());

        // now we add it to the waiting queue
        synchronized (waitingLock) {
            if (null != waitingResources) {
                // Every queued resource gets the script directory as its path before it is queued.
                String newPath = templateLoader.getScriptDir();
                resource.setPath(newPath);

                // keep the queue sorted by resource index
                boolean inserted = false;
                // Inserts before the first entry with a strictly larger index, so equal indices
                // keep arrival order: adding index 3 to [1, 3, 5] gives [1, 3, new 3, 5].
                // previous() steps back so add() places the resource ahead of that entry.
                ListIterator iterator = waitingResources.listIterator();
                while (iterator.hasNext()) {
                    ParticleResource tmp = (ParticleResource) iterator.next();
                    if (resource.getIndex() < tmp.getIndex()) {
                        iterator.previous();
                        iterator.add(resource);
                        inserted = true;
                        break;
                    }
                }

                if (!inserted)
                    waitingResources.addLast(resource);

                // Wakes a decoder waiting in getWaitingResource.
                waitingLock.notifyAll();
            } else logError("addWaitingResource, null mWaitingResourceQueue");
        }

        logVerbose("addWaitingResource, done for %s", resource.getName());
    }

    /**
     * Keeps every step-th entry, where step is count divided by maxResourceCount rounded up, so at
     * most maxResourceCount remain: 100 entries give step 2 and 50 kept, and 130 give step 3 and
     * 44 kept. When reducing, the input list is cleared; otherwise the same list object is
     * returned.
     */
    public List reduceResources(List resources) {
        logVerbose("reduceResources, original resource count %d"
                        , resources.size());

        List reduced;
        int count = resources.size();
        if (count > maxResourceCount) {
            reduced = new ArrayList();

            int step = count / maxResourceCount;
            if (count % maxResourceCount != 0)
                step += 1;

            for (int i = 0; i < count; i += step)
                reduced.add((String) resources.get(i));

            resources.clear();
            logVerbose("  reduced to count %d", reduced.size());
        } else reduced = resources;

        return reduced;
    }

    public List findMatchingResources(String path) {
        List result = new ArrayList();
        String scriptFolder = templateLoader.getScriptDir();

        logVerbose("parseResources %s, at folder %s", path, scriptFolder);

        // get all its similar resources
        String name = path.substring(path.lastIndexOf('\\') + 1).toLowerCase();
        // For fx\spark_01.png the name is spark_01.png, the prefix spark_ and the extension .png,
        // all lowercased; a path with neither a backslash nor an underscore gives an empty prefix.
        String prefix = path.substring(path.lastIndexOf('\\') + 1,
                        path.lastIndexOf('_') + 1).toLowerCase();
        String ext = path.substring(path.lastIndexOf('.')).toLowerCase();

        logVerbose("  reference %s, prefix %s, ext %s", name, prefix, ext);

        File scriptDir = new File(scriptFolder);
        File[] files = scriptDir.listFiles();
        for (File file : files) {
            if (file.isFile()) {
                String lname = file.getName().toLowerCase();
                // A file matches when it has the same prefix, extension and name length, so
                // spark_02.png and spark_ab.png match but spark_1.png does not; matches are
                // returned lowercased and sorted.
                if (lname.startsWith(prefix) && lname.endsWith(ext)
                                && lname.length() == name.length())
                    result.add(lname);
            }
        }

        Collections.sort(result);
        return result;
    }

    /**
     * Starts the bitmap decoding thread and the emitters, then loads
     * the resources.
     */
    public void prepare() {
        logDebug("prepare");

        // start the thread decoding bitmap file
        startDecodingThread();

        // let all emitters to start
        int count = emitters.size();
        for (int i = 0; i < count; ++i) {
            Emitter emitter = (Emitter) emitters.get(i);
            emitter.startParticles();
        }

        // The decoding thread started above has no queue until this call and polls every 10 ms
        // until then.
        loadResources();
        logDebug("prepare, done");
    }

    /**
     * Releasing resources before stopping the thread nulls the queue and notifies waitingLock. A
     * decoder blocked in getWaitingResource therefore wakes instead of sleeping out its timeout,
     * and the loop exits once stopDecodingThread raises the flag.
     */
    public void stop() {
        logDebug("stop");

        // stop all emitters
        int count = emitters.size();
        for (int i = 0; i < count; ++i) {
            Emitter emitter = (Emitter) emitters.get(i);
            emitter.reloadParticles();
        }

        // release resources
        releaseResources();

        // stop the decoding thread
        stopDecodingThread();

        // reset time counter
        startTime = -1;
        // With both times back at -1, the next updateParticles takes its timestamp as time zero.
        lastUpdateTime = -1;
        logDebug("stop, done");
    }

    public void setCurrentTime(long currentTime) {
        this.currentTime = currentTime;
    }

    public long getCurrentTime() {
        return currentTime;
    }

    public void setTimeScale(float scale) {
        this.timeScale = scale;
    }

    public float getTimeScale() {
        return timeScale;
    }

    public Random getRandom() {
        return random;
    }

    /**
     * Emitters get the new size, and every factory gets the same values as its offset.
     */
    public void setSize(int width, int height) {
        logDebug("setSize, %dx%d", width, height);

        // notify all emitters
        int count = emitters.size();
        for (int i = 0; i < count; ++i) {
            Emitter emitter = (Emitter) emitters.get(i);
            emitter.setSize(width, height);
        }

        count = factories.size();
        for (int i = 0; i < count; ++i) {
            ParticleEmitter emitterFactory = (ParticleEmitter) factories.get(i);
            emitterFactory.setOffset(width, height);
        }
    }

    /**
     * Detaches the current emitters first; the factories list is not cleared here. The sort runs
     * only if loadScript returns normally, and any exception from either is logged rather than
     * thrown.
     */
    public void loadTemplate(String file) {
        logDebug("loadTemplate, file %s", file);

        releaseEmitters();

        try {
            templateLoader.loadScript(file);
            logDebug("loadTemplate, reorder factory list");
            Collections.sort(factories, new Comparator() {
                @Override
                public int compare(Object lhs, Object rhs) {
                    ParticleEmitter factory1 = (ParticleEmitter) lhs;
                    ParticleEmitter factory2 = (ParticleEmitter) rhs;
                    // Ascending z-order, so drawParticles draws lower values first.
                    return factory1.getZOrder() - factory2.getZOrder();
                }
            });
        } catch (Exception exception) {
            logError("loadTemplate, exception %s", exception);
        }

        logDebug("loadTemplate, done for  %s", file);
    }

    /**
     * The frame names of an animation image: the image files in the folder of that name under the
     * script directory, in name order, or the name itself when it is not such a folder.
     */
    public List<String> loadAnimation(String name) {
        List<String> frames = new ArrayList<String>();
        File dir = new File(templateLoader.getScriptDir(), name);
        // String order is case-sensitive, so uppercase names sort first; only .png, .jpg and .webp
        // files, in any letter case, are kept. A missing folder, or one with no such images, falls
        // back to the name alone.
        String[] files = dir.isDirectory() ? dir.list() : null;
        if (files != null) {
            java.util.Arrays.sort(files);
            for (String file : files) {
                String lower = file.toLowerCase(java.util.Locale.US);
                if (lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".webp")) {
                    frames.add(name + File.separator + file);
                }
            }
        }
        if (frames.isEmpty()) {
            frames.add(name);
        }
        return frames;
    }

    /**
     * The factory gets this system as context before it joins the list; factories added after
     * loadTemplate sorted the list are appended at the end.
     */
    public void addFactory(ParticleEmitter factory) {
        factory.setContext(this);
        factories.add(factory);
    }

    public void removeFactory(ParticleEmitter factory) {
        factories.remove(factory);
    }

    /**
     * Back reference first, then the emitter joins the list.
     */
    public void addEmitter(Emitter emitter) {
        emitter.setParticleSystem(this);
        emitters.add(emitter);
    }

    /**
     * Emitters get the difference from startTime divided by 1000: starting at 5,000,000, a
     * timestamp of 5,033,000 gives 33. A timestamp earlier than the previous one resets every
     * factory and restarts time at 0.
     */
    public void updateParticles(long currentTimestamp) {
        logDebug("updateParticles, current time %d, emitter count %d"
                        , currentTimestamp, emitters.size());

        if (-1 == startTime)
            startTime = lastUpdateTime = currentTimestamp;

        // update particles
        long time = (currentTimestamp - startTime) / 1000;
        if (time < 0 || currentTimestamp < lastUpdateTime) {
            logDebug("updateParticles, reset begin time as %d", currentTimestamp);
            resetParticles(currentTimestamp);
            startTime = currentTimestamp;
            time = 0;
        }

        int count = emitters.size();
        for (int i = 0; i < count; ++i) {
            Emitter emitter = (Emitter) emitters.get(i);
            emitter.update(time);
        }

        lastUpdateTime = currentTimestamp;
        logDebug("updateParticles, done");
    }

    /**
     * Draws in list order, which loadTemplate sorted by z-order.
     */
    public void drawParticles() {
        logDebug("drawParticles");

        int count = factories.size();
        for (int i = 0; i < count; ++i) {
            ParticleEmitter factory = (ParticleEmitter) factories.get(i);
            factory.draw();
        }

        logDebug("drawParticles, done");
    }

    /**
     * Each factory releases its rendering state; initRendering below sets it up again the same
     * way.
     */
    public void uninitRendering() {
        logDebug("uninitRendering");

        int count = factories.size();
        for (int i = 0; i < count; ++i) {
            ParticleEmitter factory = (ParticleEmitter) factories.get(i);
            factory.releaseRendering();
        }

        logDebug("uninitRendering, done");
    }

    public void initRendering() {
        logDebug("initRendering");

        int count = factories.size();
        for (int i = 0; i < count; ++i) {
            ParticleEmitter factory = (ParticleEmitter) factories.get(i);
            factory.initRendering();
        }

        logDebug("initRendering, done");
    }
}
