/*
 * Holds a non-null list of timeline items by reference, which callers treat as groups. The
 * no-argument constructor gives an empty stream.
 */
package app.media.timeline;

import java.util.Collections;
import java.util.List;

public class MediaStream {

    public final List items;

    public MediaStream() {
        this(Collections.emptyList());
    }

    public MediaStream(final List items) {
        if (items == null) {
            throw new NullPointerException("Argument could not be null.");
        }
        this.items = items;
    }

    public List getItems() {
        return items;
    }

    @Override
    public String toString() {
        return "[MediaStream " + hashCode() + " " + items + "]";
    }

}
