// Stand-in for the device's media side (the host's part): the H.264 decoder and encoder a device
// publishes in its codec list (pass-through under Robolectric; the encoder's Surface input is
// shadows.ShadowDeviceMediaCodec), and short media files that both ExoPlayer's own extractors (a real
// MP4) and Robolectric's extractor and retriever shadows (registered tracks, metadata and frames) can read.
// Each video sample names the picture it stands for; the decoder's output image
// (shadows.ShadowDeviceMediaCodec) is that picture in YUV_420_888.
package device;

import android.graphics.ImageFormat;
import android.media.Image;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

public final class DeviceMedia {
    private DeviceMedia() {
    }

    /** A pass-through H.264 decoder and an H.264 encoder taking a Surface in the codec list, as a device would publish them. */
    public static void publishAvcCodecs() {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, "video/avc");
        CodecProfileLevel level = new CodecProfileLevel();
        level.profile = CodecProfileLevel.AVCProfileBaseline;
        level.level = CodecProfileLevel.AVCLevel51;
        for (boolean encoder : new boolean[] {false, true}) {
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(encoder ? "test.avc.encoder" : "test.avc.decoder")
                    .setIsEncoder(encoder).setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                            .setMediaFormat(format).setIsEncoder(encoder).setProfileLevels(new CodecProfileLevel[] {level})
                            .setColorFormats(new int[] {encoder ? 0x7F000789 : 0x7F420888}).build())
                    .build());
        }
        ShadowMediaCodec.addDecoder("test.avc.decoder", new ShadowMediaCodec.CodecConfig(1000, 1000, (in, out) -> out.put(in)));
    }

    /** The time between frames, as the extractor shadow times its 512-byte samples. */
    public static final long FRAME_US = 33_333;
    /** After a sample's 4-byte length and IDR header: the mark that the next int is a registered picture's id. */
    private static final int MAGIC = 0x444D5049;
    /** 16-bit mono PCM at this rate fills a 512-byte sample in FRAME_US. */
    private static final int RATE = 7680;
    private static final List<Picture> PICTURES = new ArrayList<>();

    /** A picture the decoder hands out for the samples that name it: its I420 planes. */
    private static final class Picture {
        final int width, height;
        final byte[] y, u, v;

        Picture(int width, int height, int[] argb) {
            this.width = width;
            this.height = height;
            y = new byte[width * height];
            u = new byte[width * height / 4];
            v = new byte[width * height / 4];
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    int c = argb[row * width + col], r = c >> 16 & 0xFF, g = c >> 8 & 0xFF, b = c & 0xFF;
                    y[row * width + col] = (byte) Math.round(16 + 0.257f * r + 0.504f * g + 0.098f * b);
                    if (row % 2 == 0 && col % 2 == 0) {
                        int i = row / 2 * (width / 2) + col / 2;
                        u[i] = (byte) Math.round(128 - 0.148f * r - 0.291f * g + 0.439f * b);
                        v[i] = (byte) Math.round(128 + 0.439f * r - 0.368f * g - 0.071f * b);
                    }
                }
            }
        }
    }

    /**
     * A video the device's extractor and retriever know: a 30 fps AVC track whose frames are the picture file
     * (PNG or JPEG, cut to even sides; without one two coloured blocks at 64x48), and with audio a 440 Hz tone
     * as long as the video.
     */
    public static String video(String name, long durationUs, boolean withAudio, String picture) throws java.io.IOException {
        int width = 64, height = 48;
        int[] argb;
        if (picture == null) {
            argb = blocks(width, height);
        } else {
            java.awt.image.BufferedImage read = javax.imageio.ImageIO.read(new java.io.File(picture));
            if (read == null) throw new java.io.IOException("not a PNG or JPEG picture: " + picture);
            width = read.getWidth() & ~1;
            height = read.getHeight() & ~1;
            argb = read.getRGB(0, 0, width, height, null, 0, width);
        }
        int id;
        synchronized (PICTURES) {
            id = PICTURES.size();
            PICTURES.add(new Picture(width, height, argb));
        }
        java.io.File file = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        int frames = (int) Math.max(1, durationUs / FRAME_US);
        java.nio.file.Files.write(file.toPath(), mp4(frames, 33, width, height));
        String path = file.getPath();
        org.robolectric.shadows.util.DataSource source = org.robolectric.shadows.util.DataSource.toDataSource(path);
        android.media.MediaFormat v = android.media.MediaFormat.createVideoFormat(android.media.MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        v.setInteger(android.media.MediaFormat.KEY_FRAME_RATE, 30);
        v.setLong(android.media.MediaFormat.KEY_DURATION, durationUs);
        ByteBuffer samples = ByteBuffer.allocate(512 * frames);
        for (int f = 0; f < frames; f++) samples.position(512 * f).putInt(9).put((byte) 0x65).putInt(MAGIC).putInt(id);
        org.robolectric.shadows.ShadowMediaExtractor.addTrack(source, v, samples.array());
        if (withAudio) {
            android.media.MediaFormat a = android.media.MediaFormat.createAudioFormat(android.media.MediaFormat.MIMETYPE_AUDIO_AAC, RATE, 1);
            a.setLong(android.media.MediaFormat.KEY_DURATION, durationUs);
            ByteBuffer pcm = ByteBuffer.allocate(512 * frames).order(ByteOrder.LITTLE_ENDIAN);
            for (int i = 0; pcm.hasRemaining(); i++) pcm.putShort((short) Math.round(16384 * Math.sin(2 * Math.PI * 440 * i / RATE)));
            org.robolectric.shadows.ShadowMediaExtractor.addTrack(source, a, pcm.array());
        }
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(source, android.media.MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationUs / 1000));
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(source, android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, String.valueOf(width));
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(source, android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, String.valueOf(height));
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(source, android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(source, android.media.MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, withAudio ? "yes" : null);
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(source, android.media.MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "video/mp4");
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(source, android.media.MediaMetadataRetriever.METADATA_KEY_DATE, "20261217T120000.000Z");
        // The retriever hands out copies, so one bitmap serves every frame time.
        android.graphics.Bitmap frame = android.graphics.Bitmap.createBitmap(argb, width, height, android.graphics.Bitmap.Config.ARGB_8888);
        for (int f = 0; f < frames; f++) {
            org.robolectric.shadows.ShadowMediaMetadataRetriever.addFrame(source, f * FRAME_US, frame);
        }
        return path;
    }

    /** The decoded frame in a decoder's output buffer: the picture its sample names, or null when it names none. */
    public static Image frame(ByteBuffer output, long timestampNs) {
        ByteBuffer sample = output.duplicate().order(ByteOrder.BIG_ENDIAN);
        if (sample.limit() < 13 || sample.getInt(5) != MAGIC) return null;
        Picture p;
        synchronized (PICTURES) {
            int id = sample.getInt(9);
            if (id < 0 || id >= PICTURES.size()) return null;
            p = PICTURES.get(id);
        }
        Image.Plane[] planes = {plane(p.y, p.width), plane(p.u, p.width / 2), plane(p.v, p.width / 2)};
        return new Image() {
            {
                mIsImageValid = true;
            }

            @Override public int getFormat() { return ImageFormat.YUV_420_888; }
            @Override public int getWidth() { return p.width; }
            @Override public int getHeight() { return p.height; }
            @Override public long getTimestamp() { return timestampNs; }
            @Override public int getTransform() { return 0; }
            @Override public int getScalingMode() { return 0; }
            @Override public Plane[] getPlanes() { return planes; }
            @Override public void close() { mIsImageValid = false; }
        };
    }

    /** A plane of its own direct buffer, as a device's decoder hands out. */
    private static Image.Plane plane(byte[] data, int rowStride) {
        ByteBuffer buffer = ByteBuffer.allocateDirect(data.length).put(data);
        buffer.flip();
        return new Image.Plane() {
            @Override public int getRowStride() { return rowStride; }
            @Override public int getPixelStride() { return 1; }
            @Override public ByteBuffer getBuffer() { return buffer; }
        };
    }

    public static String image(String name, int width, int height) throws java.io.IOException {
        java.io.File file = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            android.graphics.Bitmap.createBitmap(blocks(width, height), width, height, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    /** A white ground with two face-sized blocks, red and blue, so detectors and thumbnails have something to find. */
    private static int[] blocks(int width, int height) {
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                boolean band = y >= height / 4 && y < height * 3 / 4;
                int color = 0xFFFFFFFF;
                if (band && x >= width / 10 && x < width * 3 / 8) color = 0xFFC82828;
                if (band && x >= width * 6 / 10 && x < width * 7 / 8) color = 0xFF2828C8;
                pixels[y * width + x] = color;
            }
        }
        return pixels;
    }

    /** A width x height H.264 MP4 of frames at delta ms each, one tiny IDR slice per sample. */
    public static byte[] mp4(int frames, int delta, int width, int height) {
        byte[] sps = sps(width, height);
        byte[] pps = {0x68, (byte) 0xCE, 0x38, (byte) 0x80};
        byte[] sample = {0, 0, 0, 1, 0x65};
        int ms = frames * delta;
        byte[] avc1 = ByteBuffer.allocate(78).put(new byte[6]).putShort((short) 1).put(new byte[16]).putShort((short) width)
                .putShort((short) height).putInt(0x480000).putInt(0x480000).putInt(0).putShort((short) 1).put(new byte[32])
                .putShort((short) 0x18).putShort((short) -1).array();
        byte[] avcC = ByteBuffer.allocate(11 + sps.length + pps.length).put(new byte[] {1, sps[1], sps[2], sps[3], (byte) 0xFF, (byte) 0xE1})
                .putShort((short) sps.length).put(sps).put((byte) 1).putShort((short) pps.length).put(pps).array();
        byte[] ftyp = box("ftyp", "isom".getBytes(StandardCharsets.US_ASCII), ints(0), "isom".getBytes(StandardCharsets.US_ASCII));
        int[] matrix = {0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000};
        byte[] moov = null;
        for (int pass = 0; pass < 2; pass++) {
            int offset = ftyp.length + (moov == null ? 0 : moov.length) + 8;
            moov = box("moov",
                    box("mvhd", ints(0, 0, 0, 1000, ms, 0x10000, 0x01000000, 0, 0), ints(matrix), ints(0, 0, 0, 0, 0, 0, 2)),
                    box("trak",
                            box("tkhd", ints(3, 0, 0, 1, 0, ms, 0, 0, 0, 0), ints(matrix), ints(width << 16, height << 16)),
                            box("mdia", box("mdhd", ints(0, 0, 0, 1000, ms, 0x55C40000)),
                                    box("hdlr", ints(0, 0, 0x76696465, 0, 0, 0), new byte[1]),
                                    box("minf", box("stbl",
                                            box("stsd", ints(0, 1), box("avc1", avc1, box("avcC", avcC))),
                                            box("stts", ints(0, 1, frames, delta)),
                                            box("stsc", ints(0, 1, 1, frames, 1)),
                                            box("stsz", ints(0, sample.length, frames)),
                                            box("stco", ints(0, 1, offset)))))));
        }
        byte[][] samples = new byte[frames][];
        Arrays.fill(samples, sample);
        return concat(ftyp, moov, box("mdat", samples));
    }

    /** A baseline-profile SPS NAL for width x height (even sides): whole macroblocks, cropped to the size. */
    private static byte[] sps(int width, int height) {
        int mbw = (width + 15) / 16, mbh = (height + 15) / 16, right = (mbw * 16 - width) / 2, bottom = (mbh * 16 - height) / 2;
        StringBuilder bits = new StringBuilder();
        // seq_parameter_set_id, log2_max_frame_num_minus4, pic_order_cnt_type 2, one reference frame, no gaps
        ue(bits, 0); ue(bits, 0); ue(bits, 2); ue(bits, 1); bits.append('0');
        ue(bits, mbw - 1); ue(bits, mbh - 1);
        bits.append("11"); // frame_mbs_only, direct_8x8_inference
        bits.append(right + bottom > 0 ? '1' : '0');
        if (right + bottom > 0) { ue(bits, 0); ue(bits, right); ue(bits, 0); ue(bits, bottom); }
        bits.append("01"); // no VUI, then the stop bit
        while (bits.length() % 8 != 0) bits.append('0');
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        out.writeBytes(new byte[] {0x67, 0x42, (byte) 0xC0, 0x1E});
        int zeros = 0;
        for (int i = 0; i < bits.length(); i += 8) {
            int b = Integer.parseInt(bits.substring(i, i + 8), 2);
            if (zeros >= 2 && b <= 3) { out.write(3); zeros = 0; } // emulation prevention
            out.write(b);
            zeros = b == 0 ? zeros + 1 : 0;
        }
        return out.toByteArray();
    }

    /** Appends value as an unsigned Exp-Golomb code. */
    private static void ue(StringBuilder bits, int value) {
        String code = Integer.toBinaryString(value + 1);
        bits.append("0".repeat(code.length() - 1)).append(code);
    }

    private static byte[] box(String type, byte[]... parts) {
        byte[] body = concat(parts);
        return ByteBuffer.allocate(8 + body.length).putInt(8 + body.length).put(type.getBytes(StandardCharsets.US_ASCII)).put(body).array();
    }

    private static byte[] ints(int... values) {
        ByteBuffer b = ByteBuffer.allocate(values.length * 4);
        for (int v : values) b.putInt(v);
        return b.array();
    }

    private static byte[] concat(byte[]... parts) {
        ByteBuffer b = ByteBuffer.allocate(Arrays.stream(parts).mapToInt(p -> p.length).sum());
        for (byte[] p : parts) b.put(p);
        return b.array();
    }
}
