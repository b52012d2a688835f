// Stand-in for the NativeStabilizer library (loaded by com.torletro.stabilizer.StabilizerProcessor):
// a Robolectric shadow of its JNI methods. The motion analysis is not rebuilt; the stand-in reads
// it from the data file as plain text: a first line "<source path> <width> <height> <frame rate>",
// then one line per frame "<start us> <end us> <mv x> <mv y> <angle>". The cut is the largest
// offset, so every corrected frame stays inside the picture. The class's own static initializer
// runs (its default cut level and angle live there): Robolectric makes System.loadLibrary a no-op
// in instrumented classes.
package shadows;

import com.torletro.stabilizer.StabilizerProcessor;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

@Implements(StabilizerProcessor.class)
public class ShadowStabilizerProcessor {
    private static final Map<Long, Session> sessions = new HashMap<>();
    private static long nextHandle = 1;

    private static class Data {
        String source;
        int width, height, frameRate;
        final List<double[]> frames = new ArrayList<>();

        static Data read(String path) {
            try {
                List<String> lines = Files.readAllLines(Paths.get(path));
                String[] head = lines.get(0).trim().split("\\s+");
                Data data = new Data();
                data.source = head[0];
                data.width = Integer.parseInt(head[1]);
                data.height = Integer.parseInt(head[2]);
                data.frameRate = Integer.parseInt(head[3]);
                for (String line : lines.subList(1, lines.size())) {
                    if (line.isBlank()) continue;
                    String[] f = line.trim().split("\\s+");
                    data.frames.add(new double[] {Long.parseLong(f[0]), Long.parseLong(f[1]),
                            Double.parseDouble(f[2]), Double.parseDouble(f[3]), Double.parseDouble(f[4])});
                }
                return data.frames.isEmpty() ? null : data;
            } catch (IOException | RuntimeException e) {
                return null;
            }
        }
    }

    private static class Session {
        Data data;
        float maxAngle;
        int next;
    }

    private static synchronized Session session(long handle) {
        return sessions.get(handle);
    }

    @Implementation
    protected static boolean nativeCheckSuitableDataFile(String dataFileName, String sourceFileName, long startTime, long endTime) {
        Data data = Data.read(dataFileName);
        return data != null && data.source.equals(sourceFileName)
                && data.frames.get(0)[0] <= startTime && data.frames.get(data.frames.size() - 1)[1] >= endTime;
    }

    @Implementation
    protected long nativeCreate() {
        synchronized (ShadowStabilizerProcessor.class) {
            sessions.put(nextHandle, new Session());
            return nextHandle++;
        }
    }

    @Implementation
    protected boolean nativeGetDataFileInfo(String name, StabilizerProcessor.DataFileInfo info) {
        Data data = Data.read(name);
        ReflectionHelpers.setField(info, "bComplete", data != null);
        if (data == null) return false;
        ReflectionHelpers.setField(info, "nFrameCount", data.frames.size());
        info.nFrameRate = data.frameRate;
        info.szSourceFileName = data.source;
        info.lStartTime = (long) data.frames.get(0)[0];
        info.lEndTime = (long) data.frames.get(data.frames.size() - 1)[1];
        return true;
    }

    @Implementation
    protected void nativeInitializeProcess(long handle, int cutLevel, float maxAngle, String dataFileName, long startTime) {
        Session session = session(handle);
        session.data = Data.read(dataFileName);
        session.maxAngle = maxAngle;
        nativeSetStartTime(handle, startTime);
    }

    @Implementation
    protected void nativeSetStartTime(long handle, long time) {
        Session session = session(handle);
        session.next = 0;
        while (session.data != null && session.next < session.data.frames.size()
                && session.data.frames.get(session.next)[1] <= time) {
            session.next++;
        }
    }

    @Implementation
    protected void nativeGetFrameAdjustmentInfo(long handle, StabilizerProcessor.AdjustmentInfo ret) {
        Data data = session(handle).data;
        if (data == null) return;
        double cutX = 0, cutY = 0, angle = 0;
        for (double[] f : data.frames) {
            cutX = Math.max(cutX, Math.abs(f[2]));
            cutY = Math.max(cutY, Math.abs(f[3]));
            angle = Math.max(angle, Math.abs(f[4]));
        }
        ret.nOriginalWidth = data.width;
        ret.nOriginalHeight = data.height;
        ret.nCutX = (int) Math.ceil(cutX);
        ret.nCutY = (int) Math.ceil(cutY);
        // A negative maximum lets the data decide.
        ret.fMaxAngle = session(handle).maxAngle < 0 ? (float) angle : session(handle).maxAngle;
    }

    @Implementation
    protected boolean nativeGetAdjustedFrame(long handle, StabilizerProcessor.StabilizationResult ret) {
        Session session = session(handle);
        if (session.data == null || session.next >= session.data.frames.size()) return false;
        double[] f = session.data.frames.get(session.next);
        ret.nFrameIndex = session.next++;
        ret.lFrameStart = (long) f[0];
        ret.lFrameEnd = (long) f[1];
        ret.fOffset_mvx = (float) f[2];
        ret.fOffset_mvy = (float) f[3];
        ret.dOffsetAngle = f[4];
        return true;
    }

    @Implementation
    protected void nativeUninitialize(long handle) {
        Session session = session(handle);
        if (session != null) session.data = null;
    }

    @Implementation
    protected void nativeRelease(long handle) {
        synchronized (ShadowStabilizerProcessor.class) {
            sessions.remove(handle);
        }
    }
}
