/*
 * Supplies decoded audio chunks to the playback thread and receives its end-of-stream notice.
 */
package com.torletro.cesar.renderengine.audio;

interface AudioDataSource {

    AudioBuffer nextChunk();
    void onEndOfStream();
}
