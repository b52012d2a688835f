/*
 * Wraps a FrameSource from MediaFactory, chosen by the file's extension, and feeds its frames to
 * the listener, which setListener registers on the source as a sink.
 */
package app.slot;

import app.playback.FrameSource;
import app.playback.MediaFactory;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

public class MediaFileSlot implements Slot {
  public final FrameSource player;
  public ImageListener listener;

  public MediaFileSlot(String path, int maxSize) {
    if(maxSize <= 0) maxSize = 1920;
    String extension = null;
    // The extension runs from the last dot to the end, so "clip.GIF" gives ".GIF", which matches
    // case-insensitively. A path without a dot falls through to a one-item sequence with a
    // duration of 100000L.
    int separator = path.lastIndexOf('.');
    if (-1 != separator) {
        extension = path.substring(separator);
    }
    if(null != extension && extension.equalsIgnoreCase(".gif")) {
        player = MediaFactory.createFileSource(path, maxSize);
    } else if(null != extension && extension.equalsIgnoreCase(".png")) {
        player = MediaFactory.createUriSource(path);
    } else {
        List<String> stringList = Collections.singletonList(path);
        player = MediaFactory.createSequenceSource(stringList, maxSize, 100000L);
    }
  }

  @Override
  public boolean isReady() {
    // Only asks for the frame at time 0 and always reports false. Frames arrive through the sink,
    // not through this return value.
    player.requestFrame(0L);
    return false;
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

  public void setListener(ImageListener listener) {
    this.listener = listener;
    player.addSink(listener);
  }

  public boolean seekTo(long time) {
    return player.requestFrame(time);
  }

  public void stopPlayer() {
    player.stop();
  }

  @Override public void release() {
    stopPlayer();
    player.release();
    listener = null;
  }
    public MediaFileSlot(List<String> urls, int maxSize, long duration) {
        if (maxSize <= 0) {
            maxSize = 1920;
        }
        this.player = MediaFactory.createSequenceSource(urls, maxSize, duration);
    }
}
