package app.playback;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.util.Log;
import android.view.Surface;

import app.log.UriConverter;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * The production's output: a video encoder fed through its input surface (the renderer draws
 * into it) and an AAC encoder fed with mixed PCM, both muxed into an MP4 at the output URI. The
 * muxer starts once every track has its output format; samples are written in time order as the
 * drain calls allow.
 */
public class Transcoder {

    private static final String TAG = "Transcoder";

    public final Uri outputUri;
    public final boolean hardwareEncode;
    public final boolean cameraMode;
    private final MediaEncoder.SurfaceEncoder video;
    private final MediaEncoder.AudioEncoder audio;
    private final MediaMuxer muxer;
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    private final ArrayList<ByteBuffer> pendingData = new ArrayList<>();
    private final ArrayList<MediaCodec.BufferInfo> pendingInfo = new ArrayList<>();
    private final ArrayList<Boolean> pendingVideo = new ArrayList<>();
    private int videoTrack = -1;
    private int audioTrack = -1;
    private boolean muxing;
    private boolean videoDone;
    private boolean audioDone;
    private boolean released;

    public Transcoder(Uri outputUri, MediaFormat videoFormat, boolean hardwareEncode, MediaFormat audioFormat,
                      boolean cameraMode) {
        this.outputUri = outputUri;
        this.hardwareEncode = hardwareEncode;
        this.cameraMode = cameraMode;
        this.video = MediaEncoder.createVideoEncoder(videoFormat);
        this.audio = audioFormat != null ? MediaEncoder.createAudioEncoder(audioFormat) : null;
        this.audioDone = audio == null;
        MediaMuxer m;
        try {
            m = new MediaMuxer(UriConverter.toPath(outputUri), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException e) {
            video.release();
            if (audio != null) audio.release();
            throw new IllegalStateException("Cannot open " + outputUri, e);
        }
        muxer = m;
    }

    /** The surface the renderer draws the frames to encode into. */
    public Surface getInputSurface() {
        return video.getInputSurface2();
    }

    public void start() {
        video.start();
        if (audio != null) audio.start();
    }

    /** Frames drawn into the input surface are encoded on their own; only a buffer-fed encoder reads them back. */
    public void encodeFrame(int frameBufferId, int textureId, long timeUs) {
        video.encodeFrame(frameBufferId, textureId, timeUs);
    }

    /** Queues one chunk of mixed PCM (bytes offset..offset+info.size of data) at info's time. */
    public void writeAudioSample(byte[] data, int offset, MediaCodec.BufferInfo sample) {
        if (audio == null || data == null) return;
        int written = 0;
        while (written < sample.size || sample.size == 0) {
            ByteBuffer in = audio.getInputBuffer();
            if (in == null) {
                drainTrack(audio, false);
                continue;
            }
            in.clear();
            int n = Math.min(in.remaining(), sample.size - written);
            in.put(data, offset + written, n);
            audio.queueInput(n, sample.presentationTimeUs, sample.flags);
            written += n;
            if (sample.size == 0) break;
        }
    }

    /**
     * Moves encoded output to the muxer. With eos the encoders are told the input ended; returns
     * false once both tracks have written their end of stream.
     */
    public boolean drain(long videoTimeUs, long audioTimeUs, boolean eos) {
        if (!videoDone) drainTrack(video, eos);
        if (!audioDone) drainTrack(audio, eos);
        return !(videoDone && audioDone);
    }

    private void drainTrack(MediaEncoder encoder, boolean eos) {
        boolean isVideo = encoder == video;
        while (true) {
            int index = encoder.drainEncoder2(info, eos);
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                if (isVideo) videoTrack = muxer.addTrack(encoder.getOutputFormat());
                else audioTrack = muxer.addTrack(encoder.getOutputFormat());
                if (!muxing && videoTrack >= 0 && (audio == null || audioTrack >= 0)) {
                    muxer.start();
                    muxing = true;
                    for (int i = 0; i < pendingData.size(); i++) {
                        muxer.writeSampleData(pendingVideo.get(i) ? videoTrack : audioTrack, pendingData.get(i),
                                pendingInfo.get(i));
                    }
                    pendingData.clear();
                    pendingInfo.clear();
                    pendingVideo.clear();
                }
                continue;
            }
            if (index < 0) return;
            ByteBuffer out = encoder.getOutputBuffer(index);
            boolean config = (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
            if (out != null && info.size > 0 && !config) {
                out.position(info.offset);
                out.limit(info.offset + info.size);
                if (muxing) {
                    muxer.writeSampleData(isVideo ? videoTrack : audioTrack, out, info);
                } else {
                    ByteBuffer copy = ByteBuffer.allocateDirect(info.size);
                    copy.put(out);
                    copy.flip();
                    MediaCodec.BufferInfo saved = new MediaCodec.BufferInfo();
                    saved.set(0, info.size, info.presentationTimeUs, info.flags);
                    pendingData.add(copy);
                    pendingInfo.add(saved);
                    pendingVideo.add(isVideo);
                }
            }
            encoder.releaseOutput(index);
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                if (isVideo) videoDone = true;
                else audioDone = true;
                return;
            }
            if (!eos && !muxing) return;
        }
    }

    /** Stops without finishing the file. */
    public void abort() {
        Log.w(TAG, "abort " + outputUri);
        release();
    }

    public synchronized void release() {
        if (released) return;
        released = true;
        if (video != null) video.release();
        if (audio != null) audio.release();
        if (muxer != null) {
            try {
                if (muxing) muxer.stop();
            } catch (IllegalStateException e) {
                Log.w(TAG, "muxer stop", e);
            }
            muxer.release();
        }
    }
}
