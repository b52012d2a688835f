/*
 * Contract for sources that deliver frames for a playback position.
 */
package app.playback;

import app.slot.ImageListener;

public interface FrameSource {

    void addSink(ImageListener sink);

    boolean requestFrame(long currentPositionUs);

    void release();

    void stop();

}
