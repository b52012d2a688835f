// Stand-in for the device's media side (the host's part): the H.264 decoder and encoder a device
// publishes in its codec list (pass-through under Robolectric; the encoder's Surface input is
// shadows.ShadowDeviceMediaCodec), and short media files that both ExoPlayer's own extractors (a real
// MP4) and Robolectric's extractor and retriever shadows (registered tracks, metadata and frames) can read.
package device;

import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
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

    /** A video the device's extractor and retriever know: a 64x48 30 fps AVC track, and an AAC one with audio. */
    public static String video(String name, long durationUs, boolean withAudio) throws java.io.IOException {
        java.io.File file = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        int frames = (int) Math.max(1, durationUs / 33_333);
        java.nio.file.Files.write(file.toPath(), mp4(frames, 33));
        String path = file.getPath();
        org.robolectric.shadows.util.DataSource source = org.robolectric.shadows.util.DataSource.toDataSource(path);
        android.media.MediaFormat v = android.media.MediaFormat.createVideoFormat(android.media.MediaFormat.MIMETYPE_VIDEO_AVC, 64, 48);
        v.setInteger(android.media.MediaFormat.KEY_FRAME_RATE, 30);
        v.setLong(android.media.MediaFormat.KEY_DURATION, durationUs);
        org.robolectric.shadows.ShadowMediaExtractor.addTrack(source, v, new byte[512 * frames]);
        if (withAudio) {
            android.media.MediaFormat a = android.media.MediaFormat.createAudioFormat(android.media.MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2);
            a.setLong(android.media.MediaFormat.KEY_DURATION, durationUs);
            org.robolectric.shadows.ShadowMediaExtractor.addTrack(source, a, new byte[512 * frames]);
        }
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(source, android.media.MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationUs / 1000));
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(source, android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(source, android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(source, android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(source, android.media.MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, withAudio ? "yes" : null);
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(source, android.media.MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "video/mp4");
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(source, android.media.MediaMetadataRetriever.METADATA_KEY_DATE, "20261217T120000.000Z");
        for (long t = 0; t <= durationUs; t += 100_000) {
            org.robolectric.shadows.ShadowMediaMetadataRetriever.addFrame(source, t, image(64, 48));
        }
        return path;
    }

    public static String image(String name, int width, int height) throws java.io.IOException {
        java.io.File file = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            image(width, height).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    /** A white ground with two face-sized blocks, red and blue, so detectors and thumbnails have something to find. */
    private static android.graphics.Bitmap image(int width, int height) {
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
        return android.graphics.Bitmap.createBitmap(pixels, width, height, android.graphics.Bitmap.Config.ARGB_8888);
    }

    /** A 64x64 H.264 MP4 of frames at delta ms each, one tiny IDR slice per sample. */
    public static byte[] mp4(int frames, int delta) {
        byte[] sps = {0x67, 0x42, (byte) 0xC0, 0x0A, (byte) 0xDA, 0x10, (byte) 0x99};
        byte[] pps = {0x68, (byte) 0xCE, 0x38, (byte) 0x80};
        byte[] sample = {0, 0, 0, 1, 0x65};
        int ms = frames * delta;
        byte[] avc1 = ByteBuffer.allocate(78).put(new byte[6]).putShort((short) 1).put(new byte[16]).putShort((short) 64)
                .putShort((short) 64).putInt(0x480000).putInt(0x480000).putInt(0).putShort((short) 1).put(new byte[32])
                .putShort((short) 0x18).putShort((short) -1).array();
        byte[] avcC = ByteBuffer.allocate(15 + sps.length + pps.length).put(new byte[] {1, 0x42, (byte) 0xC0, 0x0A, (byte) 0xFF, (byte) 0xE1})
                .putShort((short) sps.length).put(sps).put((byte) 1).putShort((short) pps.length).put(pps).array();
        byte[] ftyp = box("ftyp", "isom".getBytes(StandardCharsets.US_ASCII), ints(0), "isom".getBytes(StandardCharsets.US_ASCII));
        int[] matrix = {0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000};
        byte[] moov = null;
        for (int pass = 0; pass < 2; pass++) {
            int offset = ftyp.length + (moov == null ? 0 : moov.length) + 8;
            moov = box("moov",
                    box("mvhd", ints(0, 0, 0, 1000, ms, 0x10000, 0x01000000, 0, 0), ints(matrix), ints(0, 0, 0, 0, 0, 0, 2)),
                    box("trak",
                            box("tkhd", ints(3, 0, 0, 1, 0, ms, 0, 0, 0, 0), ints(matrix), ints(64 << 16, 64 << 16)),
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
