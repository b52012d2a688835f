/*
 * Gathers every cut from both tracks of each group's layer and keeps those whose label is in the
 * given id set.
 */
package app.layer2

import app.media.timeline.Cut
import app.media.timeline.Group

object ProfileGroupFilter {
    fun filterByProfileIds(groups: List<Group>, profileIds: Set<String>): List<Cut> {
        // A missing layer, track or cut list adds nothing.
        val allCuts = groups.flatMap { group ->
            listOfNotNull(
                group.getLayer()?.getTrack1(),
                group.getLayer()?.getTrack2()
            ).flatMap { track -> track.getCutList() ?: emptyList() }
        }
        return allCuts.filter { cut ->
            profileIds.contains(cut.getLabel())
        }
    }
}
