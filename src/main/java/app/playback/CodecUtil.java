/*
 * Builds the list of encoders for one MIME type from the regular codec list. Each match goes into
 * a hardware list or a software list, and the two are joined so that every hardware match comes
 * before any software match.
 */
package app.playback;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import java.util.ArrayList;
import java.util.List;

/** Looks up the device's codecs. */
final class CodecUtil {

    private CodecUtil() {
    }

    /** The encoders for mimeType, hardware ones first, in the device's order otherwise. */
    static List<MediaCodecInfo> findEncoders(String mimeType) {
        List<MediaCodecInfo> hardware = new ArrayList<>();
        List<MediaCodecInfo> software = new ArrayList<>();
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (!info.isEncoder()) continue;
            for (String type : info.getSupportedTypes()) {
                if (type.equalsIgnoreCase(mimeType)) {
                    (info.isSoftwareOnly() ? software : hardware).add(info);
                    // A codec that lists the same type twice is still added only once.
                    break;
                }
            }
        }
        hardware.addAll(software);
        return hardware;
    }
}
