/*
 * Converts one cut's decoded PCM sample into the output format and lines it up with playback time.
 * setFormat must run before setSample, because endUs is computed from the input format.
 * initResampler must run before setOutputFormat, since that call is what configures the new
 * resampler. render resamples the sample into the in-buffer, and updateBufferIndex then moves or
 * pads that buffer to match a playback time. Every speed change reconfigures the one shared
 * resampler, which lets render process ease-in, normal and ease-out parts at different speeds.
 * dirty is set by a non-contiguous setCut and cleared by setSample.
 */
package com.torletro.cesar.renderengine.audio;

import app.editing.audio.AudioEffect;
import app.media.Cut;
import app.media.Effect;
import app.media.playback.MuxerSample;
import app.text.layout.TimeWarp;

import java.util.Arrays;
import java.util.List;

class AudioCutRenderer
{
    /**
     * Current decoded sample; it is null until setSample runs, and containsTime returns false
     * while it is null.
     */
    private MuxerSample.AudioSample sample;
    private Cut sourceCut;
    /**
     * Boxed speed last applied to the resampler; it is compared with equals, so only a real change
     * reconfigures the resampler.
     */
    private Double speed;
    /**
     * Holds the resampled output of render; updateBufferIndex may replace it with a padded copy.
     */
    private AudioBuffer inBuffer;
    /**
     * Created empty in the constructor and only exposed through getOutBuffer; release leaves it in
     * place.
     */
    private AudioBuffer outBuffer;
    /**
     * Input format set by setFormat; inSampleSize 3 marks 24-bit samples, which are narrowed to 2
     * bytes before resampling.
     */
    private int inSampleRate;
    private int inChannels;
    private int inSampleSize;
    /**
     * Output format copied from AudioOutputFormat; updateBufferIndex converts time to byte offsets
     * with these values, because the in-buffer holds resampled data.
     */
    private int outSampleRate;
    private int outChannels;
    private int outSampleSize;
    /**
     * Presentation span of the current sample in microseconds; both values are -1 when there is no
     * sample.
     */
    private long startUs;
    private long endUs;
    /**
     * Number stored by setIndex and returned by getIndex; nothing else in this class reads it.
     */
    private int index;
    private AudioResampler resampler;
    private boolean dirty;

    /**
     * Until setFormat and setOutputFormat run, both sides default to 48000 Hz stereo with 2 bytes
     * per sample.
     */
    AudioCutRenderer(Cut cut)
    {
        sample = null;
        sourceCut = null;
        speed = 1.0D;
        inBuffer = null;
        outBuffer = null;
        resampler = null;
        inSampleRate = 48000;
        inChannels = 2;
        inSampleSize = 2;
        outSampleRate = 48000;
        outChannels = 2;
        outSampleSize = 2;
        startUs = -1L;
        endUs = -1L;
        index = -1;
        sourceCut = cut;
        setInBuffer(new AudioBuffer());
        setOutBuffer(new AudioBuffer());
        setSample((MuxerSample.AudioSample)null);
        // setSample(null) resets the span to -1 and clears dirty, so dirty is set again afterwards
        // to start as needing an update.
        dirty = true;
    }

    private static void log(String message, Object... objects)
    {
        // Debug logging is disabled.
    }

    /**
     * Does nothing until initResampler has created a resampler. Otherwise it sets every parameter
     * and calls init, so each speed or output-format change reinitializes the resampler.
     */
    private void updateResampler()
    {
        if (resampler != null)
        {
            log("AudioCutData %s: init resampler as in(%d, %d, %d), speed %f, out(%d, %d, %d)", new Object[] {
                sourceCut.getMedia().getPath(), Integer.valueOf(inSampleRate), Integer.valueOf(inChannels), Integer.valueOf(inSampleSize), speed, Integer.valueOf(outSampleRate), Integer.valueOf(outChannels), Integer.valueOf(outSampleSize)
            });
            // Input frequency scaled by speed, rounded down to a multiple of 4
            int sampleRate = ((int)((double)inSampleRate * speed.doubleValue())) & ~3;
            // Scaling the declared input rate by speed changes playback time. For example, 44100
            // Hz at speed 1.5 gives 66150, rounded down to 66148, while 48000 Hz at 0.5 gives
            // 24000.
            resampler.setInFrequency(sampleRate);
            resampler.setInChannels(inChannels);
            // Input width is fixed at 2 bytes, matching the 16-bit data passed in after 3-byte
            // samples are narrowed.
            resampler.setInBytesPerSample(2);
            resampler.setOutFrequency(outSampleRate);
            resampler.setOutChannels(outChannels);
            resampler.setOutBytesPerSample(outSampleSize);
            resampler.init();
        }
    }

    /**
     * Resamples the whole sample at the cut's speed in one run and replaces the in-buffer contents
     * with the result, cursor at 0; initResampler must have run first.
     */
    private void resampleWithoutEase()
    {
        AudioBuffer buffer = getInBuffer();
        MuxerSample.AudioSample audioSample = getSample();
        // Applying the cut's speed here reconfigures the resampler only if an eased render left it
        // at another speed.
        setSpeed(Double.valueOf(sourceCut.getTiming().getSpeed()));
        byte data[] = audioSample.data;
        int offset = audioSample.bufferInfo.offset;
        int size = audioSample.bufferInfo.size;
        if (offset != 0)
        {
            int end = offset + size;
            try
            {
                // Moves the payload to offset 0. When the array reaches offset+size, or its length
                // isn't exactly size, the range offset..offset+size is copied. Otherwise the first
                // size bytes are taken.
                if (data.length >= end || data.length != size)
                {
                    data = Arrays.copyOfRange(data, offset, end);
                    offset = 0;
                } else
                {
                    data = Arrays.copyOfRange(data, 0, size);
                    offset = 0;
                }
            }
            catch (ArrayIndexOutOfBoundsException e)
            {
                // Rethrows with the array length, the requested range and the sample label, so the
                // failing sample can be identified.
                throw new ArrayIndexOutOfBoundsException((new StringBuilder()).append("copyOfRange: length=").append(data.length).append("; from=").append(offset).append("; to=").append(end).append("; hint=").append(audioSample.label).toString());
            }
        }
        if (inSampleSize == 3)
        {
            // Convert 24-bit samples to 16-bit by keeping the two high bytes
            int sampleCount = size / inSampleSize;
            // For example, 300 bytes of 24-bit mono data are 100 samples, which become a 200-byte
            // 16-bit array.
            int newSize = sampleCount * 2;
            log("For Sample size %d, update buffer from size %d to %d", new Object[] {
                Integer.valueOf(inSampleSize), Integer.valueOf(size), Integer.valueOf(newSize)
            });
            byte converted[] = new byte[newSize];
            int n = 0;
            do
            {
                if (n >= sampleCount)
                {
                    break;
                }
                converted[n * 2] = data[1 + (offset + n * 3)];
                converted[1 + n * 2] = data[2 + (offset + n * 3)];
                n++;
            } while (true);
            data = converted;
            size = newSize;
        }
        int expectedSize = resampler.estimateOutputSize(size);
        byte output[] = new byte[expectedSize];
        int outputSize = resampler.run(data, size, output);
        // The count is clamped to the estimate, so the write below never asks for more bytes than
        // the output array holds.
        if (outputSize > expectedSize)
        {
            log("Size is larger than expected: %d > %d. Reduce to expected value", new Object[] {
                Integer.valueOf(outputSize), Integer.valueOf(expectedSize)
            });
            outputSize = expectedSize;
        }
        // The buffer is allocated at exactly outputSize, so write fills it from 0 without
        // reallocating; setPosition(0) then rewinds it for reading.
        buffer.allocate(outputSize);
        buffer.write(output, 0, outputSize);
        buffer.setPosition(0);
        log("doAudioResampleWithoutEase, size %d", new Object[] {
            Integer.valueOf(outputSize)
        });
    }

    private void releaseResampler()
    {
        if (resampler != null)
        {
            resampler.release();
            resampler = null;
        }
    }

    /**
     * Drops the cut, in-buffer and sample; release frees the resampler separately.
     */
    private void clearState()
    {
        sourceCut = null;
        setInBuffer((AudioBuffer)null);
        setSample((MuxerSample.AudioSample)null);
    }

    /**
     * Replaces any existing resampler with an unconfigured one, which stays unconfigured until
     * setOutputFormat or a speed change calls updateResampler.
     */
    void initResampler()
    {
        releaseResampler();
        resampler = new AudioResampler();
    }

    void setIndex(int i)
    {
        index = i;
    }

    /**
     * Only stores the values; the resampler picks them up at its next updateResampler call, and
     * setSample uses them for endUs.
     */
    void setFormat(int sampleRate, int channelsCount, int bytePerSample)
    {
        inSampleRate = sampleRate;
        inChannels = channelsCount;
        inSampleSize = bytePerSample;
    }

    void setSample(MuxerSample.AudioSample audioSample)
    {
        sample = audioSample;
        if (sample != null)
        {
            startUs = sample.bufferInfo.presentationTimeUs;
            // The long cast keeps size × 1000000 from overflowing int. For example, 19200 bytes at
            // 48000 Hz, 2 channels and 2 bytes give 100000 µs, so endUs = startUs + 100000.
            endUs = (long) sample.bufferInfo.size * 1000000L / inSampleRate / inChannels / inSampleSize + startUs;
            log("AudioCutData %s: audioSample (%d, %d)", new Object[] {
                sourceCut, Long.valueOf(startUs), Long.valueOf(endUs)
            });
        } else
        {
            startUs = -1L;
            endUs = -1L;
        }
        // Storing any sample, including null, clears the dirty flag.
        dirty = false;
    }

    public void setCut(Cut cut)
    {
        // A different cut that starts exactly at the old cut's media end counts as a continuation
        // and leaves dirty unchanged.
        if (!cut.equals(sourceCut) && sourceCut.getMediaEnd() != cut.getMediaStart())
        {
            dirty = true;
        }
        sourceCut = cut;
    }

    void setInBuffer(AudioBuffer audioBuffer)
    {
        inBuffer = audioBuffer;
    }

    void setOutBuffer(AudioBuffer audioBuffer)
    {
        outBuffer = audioBuffer;
    }

    void setOutputFormat(AudioOutputFormat outputFormat)
    {
        outSampleRate = outputFormat.sampleRate;
        outChannels = outputFormat.channelCount;
        outSampleSize = outputFormat.sampleSize;
        updateResampler();
    }

    public void setSpeed(Double newSpeed)
    {
        if (!speed.equals(newSpeed))
        {
            speed = newSpeed;
            updateResampler();
        }
    }

    /**
     * Accepts times up to one sample duration on either side. For example, start 1000000 and end
     * 1100000 accept 900000 up to, but not including, 1200000.
     */
    boolean containsTime(long timeUs)
    {
        if (sample == null)
            return false;
        long duration = endUs - startUs;
        return timeUs >= startUs - duration && timeUs < endUs + duration;
    }

    /**
     * Splits the sample into ease-in, normal and ease-out frame ranges only when the cut's speed
     * isn't 1.0 and it has an ease-in or ease-out duration. Otherwise the whole sample goes
     * through resampleWithoutEase.
     */
    void render()
    {
        TimeWarp timeWarp = sourceCut.getTiming();
        if (!Double.valueOf(timeWarp.getSpeed()).equals(Double.valueOf(1.0D)) && (0L != timeWarp.getEaseInDuration() || 0L != timeWarp.getEaseOutDuration()))
        {
            AudioBuffer buffer = getInBuffer();
            MuxerSample.AudioSample audioSample = getSample();
            byte data[] = audioSample.data;
            int offset = audioSample.bufferInfo.offset;
            int size = audioSample.bufferInfo.size;
            int sampleSize = inSampleSize;
            if (offset != 0)
            {
                int end = offset + size;
                try
                {
                    // Only an array exactly size bytes long but shorter than offset+size is copied
                    // to offset 0. Otherwise offset is kept, and the slices below add it.
                    if (data.length < end && data.length == size)
                    {
                        data = Arrays.copyOfRange(data, 0, size);
                        offset = 0;
                    }
                }
                catch (ArrayIndexOutOfBoundsException e)
                {
                    throw new ArrayIndexOutOfBoundsException((new StringBuilder()).append("copyOfRange: length=").append(data.length).append("; from=").append(offset).append("; to=").append(end).append("; hint=").append(audioSample.label).toString());
                }
            }
            if (sampleSize == 3)
            {
                // Convert 24-bit samples to 16-bit by keeping the two high bytes
                int sampleCount = size / inSampleSize;
                int newSize = sampleCount * 2;
                log("For Sample size %d, update buffer from size %d to %d", new Object[] {
                    Integer.valueOf(sampleSize), Integer.valueOf(size), Integer.valueOf(newSize)
                });
                byte converted[] = new byte[newSize];
                int n = 0;
                do
                {
                    if (n >= sampleCount)
                    {
                        break;
                    }
                    converted[n * 2] = data[1 + (offset + n * 3)];
                    converted[1 + n * 2] = data[2 + (offset + n * 3)];
                    n++;
                } while (true);
                data = converted;
                // After narrowing, the data is a fresh array starting at 0 with 2-byte samples, so
                // the frame arithmetic below uses the new sampleSize.
                offset = 0;
                size = newSize;
                sampleSize = 2;
            }
            // A frame holds one sample per channel. For example, 19200 bytes with 2 channels and 2
            // bytes give 4800 frames.
            int frameCount = size / inChannels / sampleSize;
            // Media time where ease-in ends; frames of this sample before it are resampled at the
            // ease-in average speed.
            long easeInEnd = timeWarp.getEaseInMediaTime() + sourceCut.getMediaStart();
            long easeInFrames;
            if (startUs < easeInEnd)
            {
                // For example, an ease-in ending 50000 µs after startUs at 48000 Hz gives 2400
                // frames, capped at the sample's frame count.
                easeInFrames = ((easeInEnd - startUs) * (long)inSampleRate) / 1000000L;
                if (easeInFrames > (long)frameCount)
                {
                    easeInFrames = frameCount;
                }
            } else
            {
                easeInFrames = 0L;
            }
            // Media time where ease-out begins, after the ease-in and normal-speed media spans.
            long easeOutStart = timeWarp.getEaseInMediaTime() + timeWarp.getNormalSpeedMediaTime() + sourceCut.getMediaStart();
            long easeOutFrames;
            if (endUs > easeOutStart)
            {
                easeOutFrames = ((endUs - easeOutStart) * (long)inSampleRate) / 1000000L;
                if (easeOutFrames > (long)frameCount)
                {
                    easeOutFrames = frameCount;
                }
            } else
            {
                easeOutFrames = 0L;
            }
            // The remaining frames run at the cut's speed. For example, 4800 frames with 2400
            // eased in and none eased out leave 2400. If the eased parts cover everything, this is
            // zero or less and the normal part is skipped.
            long normalFrames = ((long)frameCount - easeInFrames) - easeOutFrames;
            byte easeInOutput[] = null;
            int easeInSize = 0;
            byte normalOutput[] = null;
            int normalSize = 0;
            byte easeOutOutput[] = null;
            int easeOutSize = 0;
            // Bytes already fed to the resampler; each later part starts at offset + consumed, so
            // the three parts are contiguous.
            int consumed = 0;
            if (easeInFrames > 0L)
            {
                // Each setSpeed reinitializes the shared resampler when the speed differs, so
                // every part is resampled at its own rate.
                setSpeed(Double.valueOf(timeWarp.getEaseInAverageSpeed()));
                int inputSize = (int)((long)sampleSize * (easeInFrames * (long)inChannels));
                byte input[];
                // With offset 0 the array is passed as is, with inputSize as the count; otherwise
                // the ease-in bytes are copied out starting at offset.
                if (offset == 0)
                {
                    input = data;
                } else
                {
                    input = Arrays.copyOfRange(data, offset, offset + inputSize);
                }
                // Each part's output array is sized by the resampler's estimate for that part's
                // input size.
                easeInOutput = new byte[resampler.estimateOutputSize(inputSize)];
                easeInSize = resampler.run(input, inputSize, easeInOutput);
                consumed = inputSize;
            }
            if (normalFrames > 0L)
            {
                setSpeed(Double.valueOf(timeWarp.getSpeed()));
                int inputSize = (int)(normalFrames * (long)inChannels * (long)sampleSize);
                int start = offset + consumed;
                byte input[] = Arrays.copyOfRange(data, start, start + inputSize);
                normalOutput = new byte[resampler.estimateOutputSize(inputSize)];
                normalSize = resampler.run(input, inputSize, normalOutput);
                consumed += inputSize;
            }
            if (easeOutFrames > 0L)
            {
                setSpeed(Double.valueOf(timeWarp.getEaseOutAverageSpeed()));
                int inputSize = (int)(easeOutFrames * (long)inChannels * (long)sampleSize);
                int start = offset + consumed;
                byte input[] = Arrays.copyOfRange(data, start, start + inputSize);
                easeOutOutput = new byte[resampler.estimateOutputSize(inputSize)];
                easeOutSize = resampler.run(input, inputSize, easeOutOutput);
            }
            int totalSize = easeInSize + normalSize + easeOutSize;
            // The parts are joined in time order into one allocation of their summed sizes, and
            // the cursor is then rewound to 0.
            buffer.allocate(totalSize);
            if (easeInSize > 0)
            {
                buffer.write(easeInOutput, 0, easeInSize);
            }
            if (normalSize > 0)
            {
                buffer.write(normalOutput, 0, normalSize);
            }
            if (easeOutSize > 0)
            {
                buffer.write(easeOutOutput, 0, easeOutSize);
            }
            buffer.setPosition(0);
            log("doAudioResampleWithoutEase, size %d (%d, %d, %d)", new Object[] {
                Integer.valueOf(totalSize), Integer.valueOf(easeInSize), Integer.valueOf(normalSize), Integer.valueOf(easeOutSize)
            });
        } else
        {
            resampleWithoutEase();
        }
    }

    /**
     * Aligns the in-buffer with a playback time. Within one sample duration after startUs it moves
     * the cursor forward, and within one duration before it prepends zero bytes. Farther away, or
     * with no sample, it does nothing.
     */
    void updateBufferIndex(long timeUs)
    {
        long diff = timeUs - startUs;
        if (-1L != startUs && -1L != endUs)
        {
            long range = endUs - startUs;
            if (diff <= range && diff >= -range)
            {
                log("updateAudioBufferIndex(%d) for %s: sample range (%d ~ %d)", new Object[] {
                    Long.valueOf(timeUs), sourceCut, Long.valueOf(startUs), Long.valueOf(endUs)
                });
                if (diff >= 0L)
                {
                    // Converts the time to a byte offset in output frames. For example, 10000 µs
                    // at 48000 Hz stereo 16-bit is 480 frames, or 1920 bytes.
                    int position = (int)(((long)outSampleRate * diff) / 1000000L) * outChannels * outSampleSize;
                    inBuffer.setPosition(position);
                    log("updateAudioBufferIndex(%d) for %s: update audioBuffer index to %d, by time %d (diff %d)", new Object[] {
                        Long.valueOf(timeUs), sourceCut, Integer.valueOf(position), Long.valueOf(timeUs), Long.valueOf(diff)
                    });
                    // A cursor at or past the end is pinned to capacity, so remaining reads 0.
                    if (inBuffer.remaining() <= 0)
                    {
                        log("Index of buffer is out of bounds. index is truncated!!", new Object[0]);
                        inBuffer.setPosition(inBuffer.getCapacity());
                    }
                } else
                if (diff < 0L)
                {
                    // Prepend silence covering the gap before the sample start
                    int padding = (int)(((long)outSampleRate * -diff) / 1000000L) * outChannels * outSampleSize;
                    int remaining = inBuffer.remaining();
                    AudioBuffer padded = new AudioBuffer();
                    // The first padding bytes stay zero from allocation, and the old buffer's
                    // unread bytes follow them. For example, diff -5000 µs at 48000 Hz stereo
                    // 16-bit gives 240 frames, or 960 bytes of silence.
                    padded.allocate(padding + remaining);
                    padded.setPosition(padding);
                    padded.append(inBuffer, remaining);
                    padded.setPosition(0);
                    // The padded copy replaces the in-buffer, and the old buffer is dropped.
                    setInBuffer(padded);
                    log("updateAudioBufferIndex(%d) for %s: update audioBuffer size from %d to %d, by time %d (diff %d)", new Object[] {
                        Long.valueOf(timeUs), sourceCut, Integer.valueOf(remaining), Integer.valueOf(padded.remaining()), Long.valueOf(timeUs), Long.valueOf(diff)
                    });
                }
                return;
            }
            log("updateAudioBufferIndex(%d) for %s: too large diff %d, ignored", new Object[] {
                Long.valueOf(timeUs), sourceCut, Long.valueOf(diff)
            });
            return;
        }
        log("updateAudioBufferIndex(%d) for %s: No valid sample, ignored", new Object[] {
            Long.valueOf(timeUs), sourceCut
        });
    }

    AudioBuffer getInBuffer()
    {
        return inBuffer;
    }

    /**
     * Returns the audio effect of the cut's first effect, or null when the cut has no effects.
     */
    AudioEffect getFirstFrame()
    {
        List<Effect> list = sourceCut.getEffects();
        if (list != null && list.size() > 0)
        {
            return list.get(0).getAudioEffect();
        } else
        {
            return null;
        }
    }

    MuxerSample.AudioSample getSample()
    {
        return sample;
    }

    public Cut getCut()
    {
        return sourceCut;
    }

    AudioBuffer getOutBuffer()
    {
        return outBuffer;
    }

    int getIndex()
    {
        return index;
    }

    AudioResampler getResampler()
    {
        return resampler;
    }

    long getEndUs()
    {
        return endUs;
    }

    long getStartUs()
    {
        return startUs;
    }

    /**
     * True after construction or after a non-contiguous setCut, and false after any setSample.
     */
    public boolean needsUpdate()
    {
        return dirty;
    }

    /**
     * Afterwards the renderer has no cut, sample, in-buffer or resampler; only the out-buffer and
     * the format fields remain.
     */
    public void release()
    {
        clearState();
        releaseResampler();
    }
}
