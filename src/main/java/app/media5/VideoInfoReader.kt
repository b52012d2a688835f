/*
 * Reads a media file's video width, height and duration by preparing a MediaPlayer on it
 * synchronously. The player is released before the method returns or rethrows, and the result
 * fields are null when preparation fails.
 */
package app.media5

import android.media.MediaPlayer
import java.io.IOException

object VideoInfoReader {
    data class VideoInfo(var width: Int?, var height: Int?, var duration: Int?)

    @Throws(IOException::class)
    fun read(path: String): VideoInfo {
        val mediaPlayer = MediaPlayer()
        try {
            mediaPlayer.setDataSource(path)
        } catch (e: Throwable) {
            mediaPlayer.release()
            // A bad data source is rethrown to the caller, while a prepare failure below returns
            // all-null info instead.
            throw e
        }

        mediaPlayer.setOnErrorListener(::onPlayerError)

        try {
            mediaPlayer.prepare()
        } catch (e: Throwable) {
            mediaPlayer.release()
            return VideoInfo(width = null, height = null, duration = null)
        }

        val height = mediaPlayer.videoHeight

        val width = mediaPlayer.videoWidth

        /**
         * MediaPlayer reports the duration in milliseconds.
         */
        val duration = mediaPlayer.duration

        mediaPlayer.stop()
        mediaPlayer.release()

        return VideoInfo(width = width, height = height, duration = duration)
    }

    /**
     * Returning true marks the error as handled, so the player does not go on to call its
     * completion listener.
     */
    private fun onPlayerError(player: MediaPlayer, what: Int, extra: Int): Boolean {
        // FIXME: Takes care of the extra error.
        return true
    }
}
