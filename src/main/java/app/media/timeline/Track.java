/*
 * Holds one track's cuts as a list set by reference; getCutList returns null until setCutList is
 * called.
 */
package app.media.timeline;

import java.util.List;

public class Track {

    public List cutList;

    public List<Cut> getCutList() {
        return cutList;
    }

    public void setCutList(final List cutList) {
        this.cutList = cutList;
    }

    @Override
    public String toString() {
        return "Track [mCutList=" + cutList + "]";
    }

}
