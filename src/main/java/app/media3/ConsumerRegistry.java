/*
 * Maps each resolved parent Cut to an identity set of the Segments that depend on it. Every call
 * first resolves the given Cut to its parent, so child Cuts share one entry. A parent must be
 * tracked before consumers can be added, and removing its last consumer drops the entry. Every
 * method locks on the registry.
 */
package app.media3;

import app.media.timeline.Cut;
import app.media.timeline.Segment;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

/**
 * 親 Cut ごとに、それに依存する Segment の集合を保持する対応表
 */
public final class ConsumerRegistry {

	/**
	 * Keys and set members compare by identity, so two equal but distinct Cuts or Segments count
	 * as separate entries.
	 */
	public final Map<Cut, Set<Segment>> consumersByBuffer = new IdentityHashMap<>();

	public synchronized void clear() {
		this.consumersByBuffer.clear();
	}

	public synchronized boolean isTracked(Cut sourceCut) {
		return this.consumersByBuffer.containsKey(sourceCut.resolveParent());
	}

	public synchronized void untrack(Cut sourceCut) {
		this.consumersByBuffer.remove(sourceCut.resolveParent());
	}

	public synchronized void track(Cut sourceCut) {
		final var buffer = sourceCut.resolveParent();
		// An existing set is kept, so calling track twice does not discard consumers that were
		// already added.
		if (!this.consumersByBuffer.containsKey(buffer))
			this.consumersByBuffer.put(buffer, Collections.newSetFromMap(new IdentityHashMap<>()));
	}

	public synchronized void removeConsumer(Cut cut, Segment consumingCut) {
		final var sourceCut = cut.resolveParent();
		final var consumers = this.consumersByBuffer.get(sourceCut);
		if (consumers != null && consumers.remove(consumingCut) && consumers.isEmpty()) {
			// 空になった依存集合は取り除く
			this.consumersByBuffer.remove(sourceCut);
		}
	}

	/**
	 * 親 Cut の依存集合に Segment を追加する
	 *
	 * @return 親 Cut が登録済みで依存を追加した場合 true
	 */
	public boolean addConsumer(Cut cut, Segment consumer) {
		synchronized (this) {
			final var consumers = this.consumersByBuffer.get(cut.resolveParent());
			// An untracked parent is not created here; the caller gets false and the consumer is
			// not recorded.
			if (consumers == null) return false;
			consumers.add(consumer);
			return true;
		}
	}
}
