/*
 * Subtitle with a single event at time 0: its cue list is returned for any time at or after 0, and
 * an empty list before it.
 */
package app.subtitle;

import java.util.Collections;
import java.util.List;

import subtitle.TimedText;

import util.AssetPathResolver;

public final class StaticSubtitle implements TimedText {
	public final List cues;

	public StaticSubtitle(List cues) {
		this.cues = cues;
	}

	public int getEventTimeCount() {
		return 1;
	}

	public long getEventTime(int index) {
		AssetPathResolver.checkArgument(index == 0);
		return 0L;
	}

	public int getNextEventTimeIndex(long timeUs) {
		// Before 0 the next event is index 0; from 0 on there is none, shown by -1.
		return timeUs < 0L ? 0 : -1;
	}

	public List getCues(long timeUs) {
		return timeUs >= 0L ? this.cues : Collections.emptyList();
	}
}
