// Stand-in, under Robolectric, for the device's audio MediaRecorder (Robolectric's writes nothing): it records from
// start to stop, less the pauses, and writes the output file at stop. This host has no microphone, so what it records
// is silence, filled up to the bit rate as a constant-rate encoder fills it: MPEG-4 output holds AAC-LC frames of 1024
// samples whose spectra are all zero; Ogg output holds 20 ms Opus packets, each a CELT frame with its silence flag set
// (bytes FF FE) and padding. Other output formats and encoders have no encoder here: prepare refuses.
package shadows;

import android.media.MediaRecorder;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaRecorder.class)
public class ShadowDeviceMediaRecorder {
    private static final int[] RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
    private int format = MediaRecorder.OutputFormat.DEFAULT;
    private int encoder = MediaRecorder.AudioEncoder.DEFAULT;
    private int bitRate = 128000;
    private int sampleRate = 44100;
    private int channels = 1;
    private String path;
    private long recordedNanos;
    private long resumedAt = -1;

    @Implementation
    protected void setOutputFormat(int format) {
        this.format = format;
    }

    @Implementation
    protected void setAudioEncoder(int encoder) {
        this.encoder = encoder;
    }

    /** The audio parameters MediaRecorder's setters pass on ("audio-param-sampling-rate=44100" ...). */
    @Implementation
    protected void setParameter(String parameter) {
        String[] p = parameter.split("=");
        if (p[0].equals("audio-param-encoding-bitrate")) bitRate = Integer.parseInt(p[1]);
        if (p[0].equals("audio-param-sampling-rate")) sampleRate = Integer.parseInt(p[1]);
        if (p[0].equals("audio-param-number-of-channels")) channels = Integer.parseInt(p[1]);
    }

    @Implementation
    protected void setOutputFile(String path) {
        this.path = path;
    }

    @Implementation
    protected void prepare() throws IOException {
        if (path == null) throw new IOException("No valid output file");
        boolean aac = encoder == MediaRecorder.AudioEncoder.AAC || encoder == MediaRecorder.AudioEncoder.HE_AAC
                || encoder == MediaRecorder.AudioEncoder.AAC_ELD;
        boolean opus = format == MediaRecorder.OutputFormat.OGG && encoder == MediaRecorder.AudioEncoder.OPUS;
        if (!(format == MediaRecorder.OutputFormat.MPEG_4 && aac || opus) || channels < 1 || channels > 2) {
            throw new IOException("no encoder on this device for output format " + format + ", audio encoder " + encoder
                    + ", " + channels + " channels");
        }
        new FileOutputStream(path).close();
    }

    @Implementation
    protected void start() {
        resume();
    }

    @Implementation
    protected void pause() {
        if (resumedAt >= 0) recordedNanos += System.nanoTime() - resumedAt;
        resumedAt = -1;
    }

    @Implementation
    protected void resume() {
        resumedAt = System.nanoTime();
    }

    @Implementation
    protected void stop() {
        pause();
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(format == MediaRecorder.OutputFormat.OGG ? ogg((int) Math.round(recordedNanos / 20e6))
                    : mp4((int) Math.round(recordedNanos / 1e9 * sampleRate / 1024)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Implementation
    protected void release() {
    }

    /** One AAC raw data block of silence: each channel with no scale factor bands, fill elements, END. */
    private byte[] frame() {
        Bits b = new Bits().put(channels - 1, 3).put(0, 4); // SCE or CPE, instance 0
        if (channels == 2) b.put(0, 1); // no common window
        for (int c = 0; c < channels; c++) {
            // global gain; ics_info: long window, max_sfb 0, no prediction; no pulse, TNS, gain control data
            b.put(100, 8).put(0, 1).put(0, 2).put(0, 1).put(0, 6).put(0, 1).put(0, 3);
        }
        long bits = (long) bitRate * 1024 / sampleRate - 3;
        for (long n; (n = (bits - b.count - 15) / 8) >= 1; ) {
            int count = (int) Math.min(269, n);
            b.put(6, 3); // FIL
            if (count < 15) b.put(count, 4);
            else b.put(15, 4).put(count - 14, 8);
            b.put(0, 8); // EXT_FILL, fill nibble
            for (int i = 1; i < count; i++) b.put(0xA5, 8);
        }
        return b.put(7, 3).bytes(); // END
    }

    /** An M4A file: ftyp, moov with one AAC track, mdat with the frames. */
    private byte[] mp4(int frames) {
        byte[] frame = frame();
        int index = Arrays.stream(RATES).boxed().toList().indexOf(sampleRate);
        Bits config = new Bits().put(2, 5); // AAC-LC
        if (index >= 0) config.put(index, 4);
        else config.put(15, 4).put(sampleRate, 24);
        byte[] asc = config.put(channels, 4).put(0, 3).bytes();
        long ms = frames * 1024L * 1000 / sampleRate;
        int[] matrix = {0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000};
        int[] sizes = new int[frames];
        Arrays.fill(sizes, frame.length);
        byte[] ftyp = new Box("ftyp").str("M4A ").i(0).str("M4A mp42isom").get();
        byte[] moov = null;
        for (int pass = 0; pass < 2; pass++) {
            int offset = moov == null ? 0 : ftyp.length + moov.length + 8;
            Box esds = new Box("esds").i(0).b(3, 23 + asc.length).s(1).b(0)
                    .b(4, 15 + asc.length, 0x40, 0x15, 0, 0x18, 0).i(bitRate, bitRate).b(5, asc.length).b(asc).b(6, 1, 2);
            Box stsd = new Box("stsd").i(0, 1).b(new Box("mp4a").i(0).s(0, 1).i(0, 0).s(channels, 16, 0, 0)
                    .i(sampleRate << 16).b(esds.get()).get());
            Box stbl = new Box("stbl").b(stsd.get())
                    .b(new Box("stts").i(0, 1, frames, 1024).get())
                    .b(new Box("stsc").i(0, 1, 1, frames, 1).get())
                    .b(new Box("stsz").i(0, 0, frames).i(sizes).get())
                    .b(new Box("stco").i(0, 1, offset).get());
            Box minf = new Box("minf").b(new Box("smhd").i(0, 0).get())
                    .b(new Box("dinf").b(new Box("dref").i(0, 1).b(new Box("url ").i(1).get()).get()).get()).b(stbl.get());
            Box mdia = new Box("mdia").b(new Box("mdhd").i(0, 0, 0, sampleRate, frames * 1024).s(0x55c4, 0).get())
                    .b(new Box("hdlr").i(0, 0).str("soun").i(0, 0, 0).str("SoundHandler\0").get()).b(minf.get());
            Box tkhd = new Box("tkhd").i(7, 0, 0, 1, 0, (int) ms, 0, 0).s(0, 0, 0x100, 0).i(matrix).i(0, 0);
            Box mvhd = new Box("mvhd").i(0, 0, 0, 1000, (int) ms, 0x10000).s(0x100, 0).i(0, 0).i(matrix).i(0, 0, 0, 0, 0, 0, 2);
            moov = new Box("moov").b(mvhd.get()).b(new Box("trak").b(tkhd.get()).b(mdia.get()).get()).get();
        }
        Box mdat = new Box("mdat");
        for (int i = 0; i < frames; i++) mdat.b(frame);
        return new Box("").b(ftyp).b(moov).b(mdat.get()).bytes.toByteArray();
    }

    /** An Ogg Opus file: the OpusHead and OpusTags pages, then the packets, up to a second of them a page. */
    private byte[] ogg(int packets) {
        // code 3 packet: TOC (CELT fullband 20 ms), one frame with padding, the padding's length, the frame, the padding
        int size = Math.max(5, bitRate / 8 / 50), padding = size - 5;
        while (padding + padding / 254 > size - 5) padding--;
        Box packet = new Box("").b(31 << 3 | (channels - 1) << 2 | 3, 0x41);
        for (int i = 0; i < padding / 254; i++) packet.b(255);
        packet.b(padding % 254).b(0xff, 0xfe).b(new byte[padding]);
        byte[] opus = packet.bytes.toByteArray();
        Box out = new Box("");
        out.b(page(2, 0, 0, new Box("").str("OpusHead").b(1, channels, 0, 0).b(sampleRate, sampleRate >>> 8, sampleRate >>> 16,
                sampleRate >>> 24).b(0, 0, 0).bytes.toByteArray()));
        out.b(page(0, 0, 1, new Box("").str("OpusTags").b(6, 0, 0, 0).str("device").b(0, 0, 0, 0).bytes.toByteArray()));
        int perPage = Math.min(50, 255 / (opus.length / 255 + 1)); // at most 255 lacing values a page
        for (int first = 0, seq = 2; first < packets || seq == 2; first += perPage, seq++) {
            int count = Math.min(perPage, packets - first);
            byte[][] page = new byte[count][];
            Arrays.fill(page, opus);
            out.b(page(first + count >= packets ? 4 : 0, (first + count) * 960L, seq, page));
        }
        return out.bytes.toByteArray();
    }

    /** One Ogg page of whole packets: header with its lacing values, then the packets, CRC over all of it. */
    private static byte[] page(int flags, long granule, int sequence, byte[]... packets) {
        Box lacing = new Box(""), body = new Box("");
        for (byte[] p : packets) {
            for (int left = p.length; ; left -= 255) {
                lacing.b(Math.min(left, 255));
                if (left < 255) break;
            }
            body.b(p);
        }
        byte[] segments = lacing.bytes.toByteArray();
        Box page = new Box("").str("OggS").b(0, flags);
        for (int i = 0; i < 8; i++) page.b((int) (granule >>> 8 * i));
        page.b(0x52, 0x45, 0x43, 0x31).b(sequence, sequence >>> 8, sequence >>> 16, sequence >>> 24).i(0)
                .b(segments.length).b(segments).b(body.bytes.toByteArray());
        byte[] bytes = page.bytes.toByteArray();
        int crc = 0;
        for (byte b : bytes) {
            crc ^= (b & 0xff) << 24;
            for (int k = 0; k < 8; k++) crc = crc < 0 ? crc << 1 ^ 0x04c11db7 : crc << 1;
        }
        for (int i = 0; i < 4; i++) bytes[22 + i] = (byte) (crc >>> 8 * i);
        return bytes;
    }

    /** An MSB-first bit string. */
    private static final class Bits {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private int pending;
        long count;

        Bits put(int value, int bits) {
            for (int i = bits - 1; i >= 0; i--) {
                pending = pending << 1 | (value >>> i & 1);
                if (++count % 8 == 0) {
                    out.write(pending);
                    pending = 0;
                }
            }
            return this;
        }

        byte[] bytes() {
            while (count % 8 != 0) put(0, 1);
            return out.toByteArray();
        }
    }

    /** An ISO base media box: its size, its type, then what is put in it. */
    private static final class Box {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        private final String type;

        Box(String type) {
            this.type = type;
        }

        Box i(int... values) {
            for (int v : values) b(v >>> 24, v >>> 16, v >>> 8, v);
            return this;
        }

        Box s(int... values) {
            for (int v : values) b(v >>> 8, v);
            return this;
        }

        Box b(int... values) {
            for (int v : values) bytes.write(v);
            return this;
        }

        Box b(byte[] data) {
            bytes.write(data, 0, data.length);
            return this;
        }

        Box str(String text) {
            return b(text.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
        }

        byte[] get() {
            return new Box("").i(8 + bytes.size()).str(type).b(bytes.toByteArray()).bytes.toByteArray();
        }
    }
}
