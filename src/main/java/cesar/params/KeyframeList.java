/*
 * Stores keyframes as progress-to-value pairs in a sorted map and finds the two keyframes that
 * bracket a given progress, along with the fraction between them. Progress and value arrays are
 * rebuilt lazily from the map in ascending order. add and clear drop those arrays and reset the
 * cursor. sample keeps lastIndex and nextIndex between calls, so a rising progress only walks
 * forward, and it restarts from the beginning when progress drops below the last keyframe found.
 */
package cesar.params;

import java.util.SortedMap;
import java.util.TreeMap;

public class KeyframeList {
	public static void warn(String msg, Object... args) {
	}

	public SortedMap keyframes = new TreeMap();
	public Object[] progressCache = null;
	public Object[] valueCache = null;
	public int lastIndex = -1;
	public int nextIndex = 0;
	
	/**
	 * Progress outside 0..1 is rejected. A repeated progress is warned about but still replaces
	 * the earlier value.
	 */
	public void add(float progress, Object value) {
		if (keyframes.containsKey(progress)) {
			warn("addKeyFrame (%.4f), The list has already a Keyframe with the same progress", progress);
		}
		if (progress < 0.0f || progress > 1.0f) {
			warn("addKeyFrame (%.4f), invalid progress", progress);
			return;
		}
		
		keyframes.put(progress, value);
		invalidateCache();
	}
	
	public void clear() {
		keyframes.clear();
		invalidateCache();
	}
	
	public Object valueAt(int index) {
		if (valueCache == null) {
			valueCache = keyframes.values().toArray();
		}
		// Index -1 (before the first keyframe) or size (after the last) yields null, which sample
		// relies on for its open ends.
		if (index < 0 || index >= keyframes.size()) return null;
		return valueCache[index];
	}
	
	public float progressAt(int index) {
		if (progressCache == null) {
			progressCache = keyframes.keySet().toArray();
		}
		return (Float) progressCache[index];
	}

	/**
	 * Example with keyframes at 0.2 and 0.6 and progress 0.4: the loop moves lastIndex to 0 and
	 * nextIndex to 1, giving start 0.2, end 0.6 and fraction 0.5. Before the first keyframe the
	 * start is 0 with a null value; after the last, the end is 1 with a null value.
	 */
	public KeyframeSample sample(float progress) {
		if (progressCache == null) {
			progressCache = keyframes.keySet().toArray();
		}
		if (valueCache == null) {
			valueCache = keyframes.values().toArray();
		}

		// Check restart condition
		if (lastIndex >= 0 && progress < (Float) progressCache[lastIndex]) {
			lastIndex = -1;
			nextIndex = 0;
		}
		
		// Move forward from lastIndex to nextIndex, which are bracketing progress index
		while (nextIndex < progressCache.length && progress >= (Float) progressCache[nextIndex]) {
			lastIndex = nextIndex++;
		}
		
		KeyframeSample sample = new KeyframeSample();
		sample.startProgress = lastIndex >= 0 ? (Float) progressCache[lastIndex] : 0.0f;
		sample.endProgress = nextIndex < progressCache.length ? (Float) progressCache[nextIndex] : 1.0f;
		sample.fraction = (progress - sample.startProgress) / (sample.endProgress - sample.startProgress);
		
		sample.startValue = valueAt(lastIndex);
		sample.endValue = valueAt(nextIndex);
		return sample;
	}


	public final void invalidateCache() {
		progressCache = null;
		valueCache = null;
		lastIndex = -1;
		nextIndex = 0;
	}

	public int size() {
		return keyframes.size();
	}
	
	public class KeyframeSample {
		public float startProgress;
		public float endProgress;
		public float fraction;
		public Object startValue, endValue;
	}
}
