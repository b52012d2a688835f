/*
 * Maps each track uuid of a TimelineMovie to its position. indexTracks rebuilds the map, and
 * indexOf returns -1 for a null, empty or unknown id.
 */
package app.layer;

import com.renvivel.ycvbeauty.movie.gson.TimelineMovie;
import com.renvivel.ycvbeauty.movie.gson.TimelineTrack;

import java.util.LinkedHashMap;

public final class TrackIndex {

    /**
     * Raw map from uuid string to Integer position; tracks with a null or empty uuid are never
     * entered.
     */
    public final LinkedHashMap indexes = new LinkedHashMap();

    public int indexOf(String id) {
        int index = -1;
        if (id != null) {
            if (!id.isEmpty()) {
                Object next = this.indexes.get(id);
                if (next != null) {
                    index = ((Integer) next).intValue();
                }
            }
        }
        return index;
    }

    public void indexTracks(TimelineMovie root) {
        this.indexes.clear();
        for (int i = 0; i < root.getTrackCount(); i++) {
            TimelineTrack track = root.getTrack(i);
            if (track != null) {
                if (track.getUuid() != null) {
                    if (!track.getUuid().isEmpty()) {
                        LinkedHashMap linkedHashMap = this.indexes;
                        String uuid = track.getUuid();
                        // put has already stored the later position when this throws, so the map
                        // is left partly rebuilt.
                        if (linkedHashMap.put(uuid, Integer.valueOf(i)) != null) {
                            throw new IllegalArgumentException("Duplicate timeline track id: " + track.getUuid());
                        }
                    }
                }
            }
        }
    }
}
