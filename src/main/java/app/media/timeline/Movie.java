/*
 * Pairs a video and an audio stream and edits them copy-on-write. withGroup returns a new Movie
 * whose video items have one group replaced, removed or inserted, and it leaves this instance and
 * its audio stream untouched.
 */
package app.media.timeline;

import java.util.ArrayList;
import java.util.List;

public class Movie {

    /**
     * Both streams are null here, so withGroup on it starts from an empty list and keeps the null
     * audio.
     */
    public static final Movie EMPTY = new Movie(null ,null);

    public final MediaStream video;
    public final MediaStream audio;


    public Movie (final MediaStream video, final MediaStream audio) {
        this.video  = video;
        this.audio  = audio;
    }

    public Movie withGroup(
            final String groupId,
            final Group group,
            final int targetIndex) {

        if (groupId == null || groupId.isEmpty()) {
            throw new IllegalArgumentException("groupId must not be empty.");
        }

        // A replacement must carry the same id, so that later lookups by groupId still find it.
        if (group != null && !groupId.equals(group.getId())) {
            throw new IllegalArgumentException("Replacement group id must match groupId.");
        }

        // Copying the items leaves the original stream's list unchanged.
        final List groupItems = video == null
                ? new ArrayList<Group>()
                : new ArrayList<>(video.getItems());

        int targetListIndex = -1;
        // The first non-null item whose id equals groupId is the match.
        for ( int i = 0; i < groupItems.size(); i++ ) {
            final Group item = (Group) groupItems.get(i);
            if (item != null && groupId.equals(item.getId())) {
                targetListIndex = i;
                break;
            }
        }

        // An existing match is replaced, or removed when group is null. Without a match, a
        // non-null group is inserted, and a null group leaves the list as it is.
        if ( targetListIndex >= 0 ) {
            if (group == null) {
                groupItems.remove(targetListIndex);
            } else {
                groupItems.set(targetListIndex, group);
            }
        } else if (group != null) {
            // targetIndex is clamped to 0..size. With 3 items, -2 inserts at 0 and 9 appends at
            // index 3.
            final int boundedIndex = Math.max(0, Math.min(targetIndex, groupItems.size()));
            groupItems.add(boundedIndex, group);
        }

        return new Movie(
                new MediaStream(groupItems),
                audio);
    }

    public MediaStream getAudio() {
        return audio;
    }

    public MediaStream getVideo() {
        return  video;
    }

    @Override
    public String toString() {
        return "[Movie " + hashCode() + "]";
    }
}
