/*
 * Wraps a MediaPlaybackSession built by MediaFactory.createMuxer for the audio or video samples of
 * a file between two marks, optionally writing to an output path. The shorter constructors chain
 * to the longest, filling in a speed ratio of 1.0 and then a null output path. SlotManager reaches
 * the session only through this class. The cancel flag kept here is handed to the session when a
 * sink is attached.
 */
package app.slot;

import android.media.MediaFormat;

import app.media4.SeekRequest;
import app.playback.EncoderSink;
import app.playback.MediaFactory;
import app.playback.MediaPlaybackSession;
import app.playback.VideoSizeInfo;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

public class VideoSlot implements Slot {
  public MediaPlaybackSession player;
  public AtomicBoolean cancelFlag;

  public VideoSlot(String path, long markIn, long markOut, MediaFactory.SampleType type,
                   AtomicBoolean cancel, boolean mute, VideoSizeInfo sizeInfo) throws IOException {
    this(path, markIn, markOut, type, cancel, mute, 1.0, sizeInfo);
  }

  @Override
  public boolean isReady() {
    // Readiness is the result of the session's nextSample for this call, not a stored state.
    return player.nextSample();
  }

  @Override
  public Callable asCallable() {
    return new Callable()
    {
      @Override public Boolean call()
      {
        return isReady();
      }
    };
  }

  public void attachStream(EncoderSink stream, Runnable endListener) throws IOException {
    // The sink gets the same AtomicBoolean the caller passed at construction, so the caller and
    // the session share one cancel flag.
    player.addSink(stream, cancelFlag, endListener);
  }

  public MediaFormat getFormat() {
    return player.getFormat();
  }

  public EncoderSink getStream() {
    return player.getSink();
  }

  public boolean requestFrame(SeekRequest request) throws IOException {
    return player.requestFrame(request);
  }

  public void seekTo(long timeUs) {
    player.seekToAudioSample(timeUs);
  }

  public void setRange(long i, long o) {
    player.updateMarkInOut2(i, o);
  }

  @Override public void release() {
    player.release();
  }

    public VideoSlot(String path, long markIn, long markOut, MediaFactory.SampleType type,
                     AtomicBoolean cancel, boolean mute, double speedRatio, VideoSizeInfo sizeInfo) throws IOException {
        this(path, null, markIn, markOut, type, cancel, mute, speedRatio, sizeInfo);
    }

    public VideoSlot(String inPath, String outPath, long markIn, long markOut, MediaFactory.SampleType type,
            AtomicBoolean cancel, boolean mute, double speedRatio, VideoSizeInfo sizeInfo) throws IOException {
        this.player = MediaFactory.createMuxer(inPath, outPath, markIn, markOut,
                type, mute, speedRatio, sizeInfo);
        this.cancelFlag = cancel;
    }
}
