/*
 * Converts each decoded PCM sample of one timeline cut into the output format, resampling it with
 * AudioResampler and changing its tempo with SoundTouch. A caller sets the input format, calls
 * initResampler, then setOutputFormat, which configures the resampler; updateResampler does
 * nothing to a missing resampler, so this order matters. Each decoded sample arrives through
 * setSampleData, which also derives its time span. doAudioResampleWithEase or resampleWithoutEase
 * then writes the converted bytes into the buffer field, and updateBufferIndex moves or pads that
 * buffer to match a playback time. needsReset marks a sample that does not continue the previous
 * cut's media.
 */
package app.audio;

import android.media.MediaCodec;

import app.fade.FadeSettings;
import app.media.timeline.Cut;
import app.media.timeline.Effect;
import app.media4.TimeWarp;
import app.playback.MediaSample;

import com.torletro.cesar.renderengine.audio.AudioResampler;
import com.torletro.cesar.renderengine.audio.SoundTouch;

import java.util.Arrays;
import java.util.List;

public class AudioCutProcessor {

    public final int bitsPerSample = 16;
    public Cut cut = null;
    public AudioBuffer buffer = null;
    public AudioBuffer resampleBuffer = null;
    public AudioResampler resampler = null;
    public MediaSample.ByteSample sampleData = null;
    public int inputSampleRate = 48000;
    public int inputChannelCount = 2;
    /**
     * Bytes per sample, 2 for 16-bit; 24-bit input (3) is narrowed to 2 bytes before it reaches
     * the resampler.
     */
    public int inputSampleSize = bitsPerSample / 8;
    public int outputSampleRate = 48000;
    public int outputChannelCount = 2;
    public int outputSampleSize = bitsPerSample / 8;

    /**
     * The time span of the held sample, cutStartUs inclusive to cutEndUs; both are -1 while no
     * sample is held.
     */
    public long cutStartUs = -1;
    public long cutEndUs = -1;
    /**
     * Boxed so that setSpeed can compare with equals; a change re-runs updateResampler.
     */
    public Double speed = 1.0;
    public int sampleIndex = -1;
    /**
     * Passed to the SoundTouch constructor; prefId % 16 keeps it between -15 and 15.
     */
    public int stretchIndex = 0;
    public boolean needsReset;
    public SoundTouch soundTouch = null;


    /**
     * needsReset starts true so that the first sample is treated as a fresh start.
     */
    public AudioCutProcessor(Cut cut, int prefId) {
        this.cut = cut;
        this.setBuffer(new AudioBuffer());
        this.setResampleBuffer(new AudioBuffer());
        this.setSampleData(null);
        this.needsReset = true;
        this.stretchIndex = prefId % 16;
    }


    public void setCut(Cut cut) {
        // A different cut forces a reset only when its media does not begin where the previous
        // cut's media ended; e.g. previous end 5 000 000 and new start 5 000 000 continue without
        // a reset.
        if (!cut.equals(this.cut)) {
            final long curMediaEnd = this.cut.getMediaEnd();
            final long newMediaStart = cut.getMediaStart();

            if (curMediaEnd != newMediaStart) {
                this.needsReset = true;
            }
        }
        this.cut = cut;
    }

    public void setBuffer(AudioBuffer buffer) {
        this.buffer = buffer;
    }

    public void setSampleData(MediaSample.ByteSample sampleData) {
        this.sampleData = sampleData;
        if (sampleData != null) {
            cutStartUs = sampleData.bufferInfo.presentationTimeUs;
            // Duration is bytes divided by rate, channels and bytes per sample; e.g. 19 200 bytes
            // at 48 000 Hz stereo 16-bit gives 19 200 000 000 / 48 000 / 2 / 2 = 100 000 µs after
            // the start.
            cutEndUs = (sampleData.bufferInfo.size * 1000000L) / inputSampleRate / inputChannelCount / inputSampleSize + cutStartUs;
            logDebug("AudioCutData %s: audioSample (%d, %d)", cut, cutStartUs, cutEndUs);
        } else {
            cutStartUs = -1;
            cutEndUs = -1;
        }
        // Every call clears the flag, including a call with null.
        this.needsReset = false;
    }

    public void setResampleBuffer(AudioBuffer resampleBuffer) {
        this.resampleBuffer = resampleBuffer;
    }

    public void setSampleIndex(int index) {
        this.sampleIndex = index;
    }

    public void setSpeed(Double speed) {
        if (!this.speed.equals(speed)) {
            this.speed = speed;
            this.updateResampler();
        }
    }

    /**
     * Lines the buffer up with timeUs relative to cutStartUs. Nothing happens unless a sample is
     * held and the difference lies within one sample length either side of the start.
     */
    public void updateBufferIndex(long timeUs) {
        final long diff = timeUs - cutStartUs;
        if (-1 != cutStartUs && -1 != cutEndUs) {
            final long range = cutEndUs - cutStartUs;
            if (diff <= range && diff >= -range) {
                logDebug("updateAudioBufferIndex(%d) for %s: sample range (%d ~ %d)", timeUs, cut, cutStartUs, cutEndUs);
                if (diff >= 0) {
                    // Ahead of the start the cursor skips forward; e.g. diff 10 000 µs at 48 000
                    // Hz gives 480 frames, times 2 channels and 2 bytes is 1 920. Frames are
                    // truncated before that multiplication, so the index stays on a frame
                    // boundary.
                    int index = (int) ((diff * (long) outputSampleRate) / 1000000L) * outputChannelCount * outputSampleSize;
                    buffer.setPosition(index);
                    logDebug("updateAudioBufferIndex(%d) for %s: update audioBuffer index to %d, by time %d (diff %d)", timeUs, cut, index, timeUs, diff);

                    // An index at or past the end is clamped to capacity, so remaining() reads
                    // zero rather than negative.
                    if (buffer.remaining() <= 0) {
                        logDebug("Index of buffer is out of bounds. index is truncated!!");
                        buffer.setPosition(buffer.getCapacity());
                    }
                } else if (diff < 0) {
                    // Before the start: a new buffer is built with appendPos bytes of zeros (new
                    // ByteBuffers are zero-filled) followed by the unread remainder, so playback
                    // hears silence until the sample begins.
                    int appendPos = (int) ((diff * -1 * (long) outputSampleRate) / 1000000L) * outputChannelCount * outputSampleSize;
                    int remainSize = buffer.remaining();
                    AudioBuffer newBuffer = new AudioBuffer(appendPos + remainSize);

                    newBuffer.setPosition(appendPos);
                    // appendPos plus remainSize fits exactly, so append does not reallocate; the
                    // copy starts at the old buffer's cursor.
                    newBuffer.appendFrom(buffer, remainSize);
                    // Rewinds so that reading starts with the silence.
                    newBuffer.setPosition(0);
                    this.buffer = newBuffer;
                    logDebug("updateAudioBufferIndex(%d) for %s: update audioBuffer size from %d to %d, by time %d (diff %d)", timeUs, cut, remainSize, buffer.remaining(), timeUs, diff);
                }
            } else {
                logDebug("updateAudioBufferIndex(%d) for %s: too large diff %d, ignored", timeUs, cut, diff);
            }
        } else {
            logDebug("updateAudioBufferIndex(%d) for %s: No valid sample, ignored", timeUs, cut);
        }
    }

    public final void updateResampler() {
        if (null != resampler) {
            logDebug("AudioCutData %s: init resampler as in(%d, %d, %d), speed %f, out(%d, %d, %d)"
                    , cut.getMedia().getPath(), inputSampleRate, inputChannelCount, inputSampleSize
                    , speed, outputSampleRate, outputChannelCount, outputSampleSize);
            // input rate is rounded down to a multiple of 4
            final int freqMask = ~0x3;
            resampler.setInFreq(inputSampleRate & freqMask);
            resampler.setInCh(inputChannelCount);
            // Fixed at 2 because any 24-bit input is narrowed before run.
            resampler.setInByPS(2);
            resampler.setOutFreq(outputSampleRate);
            resampler.setOutCh(outputChannelCount);
            resampler.setOutByPS(outputSampleSize);
            resampler.init();
        }
        // SoundTouch is built once, using the output rate and channels at that moment; later
        // format changes reach it only through reset().
        if (null == soundTouch) {
            createSoundTouch();
        }
    }

    public void setOutputFormat(OutputFormat outputFormat) {
        this.outputSampleRate = outputFormat.sampleRate;
        this.outputChannelCount = outputFormat.channelCount;
        this.outputSampleSize = outputFormat.sampleSize;
        this.updateResampler();
    }

    /**
     * Does not reconfigure the resampler; the new values take effect at the next setOutputFormat
     * or speed change.
     */
    public void setInputFormat(int sampleRate, int channelCount, int sampleSize) {
        this.inputSampleRate = sampleRate;
        this.inputChannelCount = channelCount;
        this.inputSampleSize = sampleSize;

    }


    /**
     * Replaces any existing resampler with an unconfigured one, which updateResampler must set up
     * before use.
     */
    public void initResampler() {
        releaseResampler();
        this.resampler = new AudioResampler();
    }

    /**
     * Splits the sample into ease-in, normal and ease-out parts by media time, runs each part
     * through the resampler and the tempo step at its own speed, and joins the results in buffer.
     * With speed 1.0 or no easing the single-speed path is used instead.
     */
    public void doAudioResampleWithEase() {
        TimeWarp timingCache = cut.getTimingCache();
        Double speed = timingCache.getSpeed();
        long easeInDuration = timingCache.getEaseInDuration();
        long easeOutDuration = timingCache.getEaseOutDuration();
         if (speed.equals(1.0) || (easeInDuration == 0 && easeOutDuration == 0)) {
            // no need to process by stages
            resampleWithoutEase();
            return;
        }

        // Both boundaries are shifted by the cut's media start so that they compare with
        // cutStartUs and cutEndUs.
        final long easeInEndTime = timingCache.getEaseInMediaTime() + cut.getMediaStart();
        final long easeOutStartTime = timingCache.getEaseInMediaTime() + timingCache.getNormalMediaTime() + cut.getMediaStart();

        AudioBuffer resampleBuffer = this.getBuffer();
        MediaSample.ByteSample byteSample = this.getSampleData();
        byte[] inputBuffer = byteSample.bytes;
        int size = byteSample.bufferInfo.size;
        int byteOffset = byteSample.bufferInfo.offset;
        int byteUnitSize = inputSampleSize;

        // When the offset would run past the array's end but the array holds exactly size bytes,
        // the data is taken from index zero. Otherwise the offset is kept and applied when the
        // parts are sliced below.
        if (byteOffset != 0) {
            int tailIndex = byteOffset + size;
            try {
                if ((inputBuffer.length < tailIndex) && inputBuffer.length == size) {
                    inputBuffer = Arrays.copyOfRange(inputBuffer, 0, size);
                    byteOffset = 0;
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                final String message = "copyOfRange: length=" + inputBuffer.length + "; from=" + byteOffset + "; to=" + tailIndex + "; hint=" + byteSample.label;
                throw new ArrayIndexOutOfBoundsException(message);
            }
        }

        if (byteUnitSize == 3) {
            // keep the two most significant bytes of each 24-bit sample
            final int sampleSize = 2;
            // For example, size 9 gives 3 samples and newSize 6; the offset is folded into the
            // copy, so it becomes zero.
            final int shortNum = size / byteUnitSize;
            final int newSize = shortNum * sampleSize;
            logDebug("For Sample size %d, update buffer from size %d to %d", byteUnitSize, size, newSize);
            byteUnitSize = 2;
            final byte[] newBuffer = new byte[newSize];
            for (int i = 0; i < shortNum; i++) {
                final int dst = i * sampleSize;
                final int src = i * 3 + byteOffset;
                newBuffer[dst] = inputBuffer[src + 1];
                newBuffer[dst + 1] = inputBuffer[src + 2];
            }
            inputBuffer = newBuffer;
            byteOffset = 0;
            size = newSize;
        }

        // A count of frames per channel; e.g. 4 800 bytes of stereo 16-bit is 1 200 frames.
        final long sampleSize = size / inputChannelCount / byteUnitSize;
        // The ease-in frames span from the sample start to the ease-in end; e.g. 10 000 µs at 48
        // 000 Hz is 480 frames, capped at the sample's frame count. The ease-out frames are
        // counted the same way from the ease-out start to the sample end, and the normal part
        // takes what is left.
        final long easeInSampleCount = cutStartUs < easeInEndTime ? (easeInEndTime - cutStartUs) * inputSampleRate / 1000000 : 0;
        final long easeInWriteSize = easeInSampleCount > sampleSize ? sampleSize : easeInSampleCount;
        final long easeOutSampleCount = cutEndUs > easeOutStartTime ? (cutEndUs - easeOutStartTime) * inputSampleRate / 1000000 : 0;
        final long easeOutWriteSize = easeOutSampleCount > sampleSize ? sampleSize : easeOutSampleCount;
        final long normalWriteSize = sampleSize - easeInWriteSize - easeOutWriteSize;

        int readIndex = 0;
        byte[] outputEnsBuffer = null;
        byte[] outputNorBuffer = null;
        byte[] outputExsBuffer = null;
        int outputEnxSize = 0;
        int outputNorSize = 0;
        int outputExxSize = 0;

        // easeIn
        if (easeInWriteSize > 0) {
            // setSpeed re-initialises the resampler only when the speed actually changes.
            setSpeed(timingCache.getAverageEaseInSpeed());
            final int bytesToRead = (int) (easeInWriteSize * inputChannelCount * byteUnitSize);
            byte[] easeInputBuffer = inputBuffer;
            // With no offset the whole array is passed, and bytesToRead bounds the length given to
            // run.
            if (byteOffset != 0) {
                easeInputBuffer = Arrays.copyOfRange(inputBuffer, byteOffset, byteOffset + bytesToRead);
            }

            outputEnsBuffer = new byte[resampler.estimateOutputSize(bytesToRead)];
            outputEnxSize = resampler.run(easeInputBuffer, bytesToRead, outputEnsBuffer);
            // applyTempo returns an array trimmed to its real length, so that length becomes the
            // part's size.
            outputEnsBuffer = applyTempo(outputEnsBuffer, outputEnxSize);
            outputEnxSize = outputEnsBuffer.length;
            // Counts input bytes consumed, so the next part's slice starts right after this one.
            readIndex += bytesToRead;
        }

        // normal
        if (normalWriteSize > 0) {
            setSpeed(timingCache.getSpeed());
            final int bytesToRead = (int) (normalWriteSize * inputChannelCount * byteUnitSize);

            // The slice applies byteOffset, which is still nonzero when the offset was kept above.
            byte[] easeInputBuffer = Arrays.copyOfRange(inputBuffer, byteOffset + readIndex, byteOffset + readIndex + bytesToRead);
            outputNorBuffer = new byte[resampler.estimateOutputSize(bytesToRead)];
            outputNorSize = resampler.run(easeInputBuffer, bytesToRead, outputNorBuffer);
            outputNorBuffer = applyTempo(outputNorBuffer, outputNorSize);
            outputNorSize = outputNorBuffer.length;
            readIndex += bytesToRead;
        }

        // easeOut
        if (easeOutWriteSize > 0) {
            setSpeed(timingCache.getAverageEaseOutSpeed());
            final int bytesToRead = (int) (easeOutWriteSize * inputChannelCount * byteUnitSize);

            byte[] easeInputBuffer = Arrays.copyOfRange(inputBuffer, byteOffset + readIndex, byteOffset + readIndex + bytesToRead);
            outputExsBuffer = new byte[resampler.estimateOutputSize(bytesToRead)];
            outputExxSize = resampler.run(easeInputBuffer, bytesToRead, outputExsBuffer);
            outputExsBuffer = applyTempo(outputExsBuffer, outputExxSize);
            outputExxSize = outputExsBuffer.length;
        }

        // merge buffer into resampleBuffer
        int outputSize = (outputEnxSize + outputNorSize + outputExxSize);
        // Sized to the exact total, so the three appends fill it without reallocating before the
        // rewind.
        resampleBuffer.allocate(outputSize);
        if (outputEnxSize > 0) {
            resampleBuffer.append(outputEnsBuffer, 0, outputEnxSize);
        }
        if (outputNorSize > 0) {
            resampleBuffer.append(outputNorBuffer, 0, outputNorSize);
        }
        if (outputExxSize > 0) {
            resampleBuffer.append(outputExsBuffer, 0, outputExxSize);
        }
        resampleBuffer.setPosition(0);
        logDebug("doAudioResampleWithoutEase, size %d (%d, %d, %d)", outputSize, outputEnxSize, outputNorSize, outputExxSize);
    }

    /**
     * The single-speed path removes any offset, narrows 24-bit input, resamples once, and then
     * changes the tempo when the speed is not 1.
     */
    public final void resampleWithoutEase() {
        AudioBuffer resampleBuffer = this.getBuffer();
        MediaSample.ByteSample byteSample = this.getSampleData();

        setSpeed(this.getCut().getTimingCache().getSpeed());
        byte[] inputBuffer = byteSample.bytes;
        int size = byteSample.bufferInfo.size;
        int byteOffset = byteSample.bufferInfo.offset;

        // Unlike the ease path, every nonzero offset is removed here by copying the bytes out, so
        // later reads start at index zero.
        if (byteOffset != 0) {
            int tailIndex = byteOffset + size;
            try {
                if ((inputBuffer.length < tailIndex) && inputBuffer.length == size) {
                    inputBuffer = Arrays.copyOfRange(inputBuffer, 0, size);
                    byteOffset = 0;
                } else {
                    inputBuffer = Arrays.copyOfRange(inputBuffer, byteOffset, tailIndex);
                    byteOffset = 0;
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                final String message = "copyOfRange: length=" + inputBuffer.length + "; from=" + byteOffset + "; to=" + tailIndex + "; hint=" + byteSample.label;
                throw new ArrayIndexOutOfBoundsException(message);
            }
        }
        int inputBufferSize = size;
        if (this.inputSampleSize == 3) {
            // keep the two most significant bytes of each 24-bit sample
            final int sampleSize = 2;

            final int shortNum = size / this.inputSampleSize;
            final int newSize = shortNum * sampleSize;

            logDebug("For Sample size %d, update buffer from size %d to %d", this.inputSampleSize, size, newSize);
            final byte[] newBuffer = new byte[newSize];
            for (int i = 0; i < shortNum; i++) {
                final int dst = i * sampleSize;
                final int src = i * 3 + byteOffset;
                newBuffer[dst] = inputBuffer[src + 1];
                newBuffer[dst + 1] = inputBuffer[src + 2];
            }
            inputBuffer = newBuffer;
            inputBufferSize = newSize;
        }

        // The output array comes from the resampler's estimate, and writtenSize is clamped to that
        // array's length.
        byte[] outputBuffer = new byte[resampler.estimateOutputSize(inputBufferSize)];
        int writtenSize = resampler.run(inputBuffer, inputBufferSize, outputBuffer);
        if (writtenSize > outputBuffer.length) {
            logDebug("Size is larger than expected: %d > %d. Reduce to expected value", writtenSize, outputBuffer.length);
            writtenSize = outputBuffer.length;
        }

        SoundTouch soundTouch = this.getSoundTouch();
        float speed = getSpeed();
        if (speed != 1.0f && soundTouch != null) {
            soundTouch.setTempo2(speed);
            soundTouch.putSamples(Arrays.copyOf(outputBuffer, writtenSize));

            // Room for twice the input bytes; buffer is then sized to the bytes actually received.
            byte[] tmpBuffer = new byte[writtenSize * 2];

            int receivedSize = soundTouch.receiveBytes(tmpBuffer);
            resampleBuffer.allocate(receivedSize);
            resampleBuffer.append(tmpBuffer, 0, receivedSize);
            resampleBuffer.setPosition(0);

        } else {
            resampleBuffer.allocate(writtenSize);
            resampleBuffer.append(outputBuffer, 0, writtenSize);
            resampleBuffer.setPosition(0);
        }
        logDebug("doAudioResampleWithoutEase, size %d", writtenSize);
    }

    /**
     * The same tempo step as in resampleWithoutEase, but it returns a trimmed copy. At speed 1, or
     * with no SoundTouch, it only copies the first size bytes.
     */
    private byte[] applyTempo(byte[] output, int size) {
        SoundTouch soundTouch = this.getSoundTouch();
        float speed = getSpeed();
        if (speed == 1.0f || soundTouch == null) {
            return Arrays.copyOf(output, size);
        }
        soundTouch.setTempo2(speed);
        soundTouch.putSamples(Arrays.copyOf(output, size));
        byte[] tmpBuffer = new byte[size * 2];
        int receivedSize = soundTouch.receiveBytes(tmpBuffer);
        return Arrays.copyOf(tmpBuffer, receivedSize);
    }

    public AudioBuffer getBuffer() {
        return buffer;
    }


    /**
     * The audio settings of the cut's first effect, or null when the cut has none.
     */
    public FadeSettings getMediaFormat() {
        final List<Effect> list = cut.getEffects();
        if (null != list && list.size() > 0) {
            final Effect effect = (Effect) (list.get(0));
            final FadeSettings audioEffect = effect.getAudioEffect();
            return audioEffect;
        }
        return null;
    }

    public MediaSample.ByteSample getSampleData() {
        return sampleData;
    }

    public Cut getCut() {
        return cut;
    }

    public AudioBuffer getResampleBuffer() {
        return resampleBuffer;
    }

    public int getSampleIndex() {
        return sampleIndex;
    }

    public AudioResampler getResampler() {
        return resampler;
    }

    public long getEndTimeUs() {
        return cutEndUs;
    }

    public long getStartTimeUs() {
        return cutStartUs;
    }

    public SoundTouch getSoundTouch() {
        return soundTouch;
    }

    public float getSpeed() {
        return speed.floatValue();
    }

    /**
     * Accepts times from one sample length before the start up to one length past the end; e.g.
     * span 100 000 to 200 000 µs matches 0 ≤ t < 300 000.
     */
    public boolean isInCut(long presentUs) {
        if (sampleData == null) {
            return false;
        }

        final long diff = cutEndUs - cutStartUs;
        return presentUs >= cutStartUs - diff && presentUs < cutEndUs + diff;
    }

    /**
     * clear() empties it before the first samples are put in.
     */
    public final void createSoundTouch() {
        soundTouch = new SoundTouch(stretchIndex);
        soundTouch.setSampleRate(outputSampleRate);
        soundTouch.setChannels(outputChannelCount);
        soundTouch.clear();

    }

    public boolean needsReset() {
        return needsReset;
    }

    public static void logDebug(String flag, Object... args) {
        // debug logging is disabled
    }

    /**
     * clearCut nulls buffer and sampleData, so no resampling call may follow release.
     */
    public void release() {
        clearCut();
        releaseResampler();
        releaseSoundTouch();
    }

    public final void releaseResampler() {
        if (resampler != null) {
            resampler.release();
            resampler = null;
        }
    }

    public final void releaseSoundTouch() {
        if (soundTouch != null) {
            soundTouch.clear();
            soundTouch = null;

        }
    }

    public final void clearCut() {
        cut = null;
        setBuffer(null);
        setSampleData(null);
    }

    /**
     * A new SoundTouch drops any queued samples and takes the current output rate and channel
     * count.
     */
    public void reset() {
        releaseSoundTouch();
        createSoundTouch();
    }
}
