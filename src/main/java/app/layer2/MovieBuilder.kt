/*
 * Builds a movie from a timeline project. It first loads one track spec per project track, then
 * compiles each track's clips in start order and inserts them.
 */
package app.layer2

import app.clip.ClipInfo
import app.layer.MovieEditor as MovieEdit
import com.renvivel.ycvbeauty.movie.gson.TimelineUnit

internal class MovieBuilder(
    private val movieFactory: () -> MovieEdit = { MovieEdit.createEmpty() },
) {
    fun buildMovie(
        project: TimelineProject,
        clipCompiler: (TimelineProjectTrack, ClipInfo) -> TimelineUnit?,
    ): MovieEdit {
        val movie = movieFactory()
        movie.loadTracks(project.tracks.map { track ->
            TrackRenderSpec.fromTrack(track)
        }.map { it.toSpec() })

        // trackIndex follows the order the specs were loaded in. Clips that the compiler maps to
        // null are skipped.
        project.tracks.forEachIndexed { trackIndex, track ->
            track.clips.sortedBy { it.start }
                .mapNotNull { clip -> clipCompiler(track, clip) }
                .forEach { movie.insertClip(trackIndex, -1, it) }
        }

        return movie
    }
}
