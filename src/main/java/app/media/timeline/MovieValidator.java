/*
 * Checks that every cut named by a layer's transitions lies in one of that layer's two tracks.
 * validate runs the check over each group of a stream, stops at the first failure and logs the
 * offending cut's media path.
 */
package app.media.timeline;

import android.util.Log;

public class MovieValidator {

    public final boolean containsCut(
            final Cut target,
            final Track track) {

        for ( final Object object : track.getCutList()) {
            final Cut item = (Cut) object;
            // Reference identity is used, so an equal but separate Cut object does not count.
            if (target == item) { // identity 비교
                return true;
            }
        }

        return false;
    }

    public final boolean isItemValid(final Group group) {
        final Layer subMovie =  group.getLayer();

        // A group without a layer counts as valid.
        return subMovie == null || isGroupValid(subMovie);
    }

    public final boolean isGroupValid(final Layer group) {
        if ( group == null ) {
            return true;
        }

        final Track track [] = { group.getTrack1(), group.getTrack2() };
        for ( int i = 0; i < track.length; i++ ) {
            if (track[i] != null) {
                track[i].getCutList();
            }
        }

        if (group.getTransitions() != null) {
            for (final Object object : group.getTransitions()) {
                final TransitionInfo info = (TransitionInfo) object;
                for (final Object object2 : info.getEffects()) {
                    final Cut cut = (Cut) object2;
                    // A cut fails only when no non-null track contains it; a missing track counts
                    // as not containing it.
                    if ((group.getTrack1() == null || containsCut(cut, group.getTrack1()) == false)
                            && (group.getTrack2() == null || containsCut(cut, group.getTrack2()) == false)) {
                        Log.e("MovieValidator", "[" + cut.getMedia().getPath() + "] ERROR: cut is not in track1 or track2");
                        return false;
                    }
                }
            }
        }

        return true;
    }

    public boolean validate(final MediaStream stream) {
        if ( stream == null ) {
            Log.w("MovieValidator", "validate: stream == null");
            // A null stream is logged as a warning but treated as valid.
            return true;
        }

        for ( final Object object : stream.getItems()) {
            final Group group = (Group) object;
            if (isItemValid(group) == false) {
                return false;
            }
        }

        return true;
    }

}
