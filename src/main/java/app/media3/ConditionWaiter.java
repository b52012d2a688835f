/*
 * Blocks the caller until a condition, read under an outside monitor, turns false. With no
 * dispatch it waits on the monitor for a notify. With a dispatch it runs that work outside the
 * lock, then checks again and waits up to 10 ms before the next round.
 */
package app.media3;

/**
 * 外部のロック付きで同期的に条件の成立を待つ
 */
public abstract class ConditionWaiter {

	@FunctionalInterface
	public interface Condition2 {
		boolean getAsBoolean();
	}

	/**
	 * @param lock     synchronizedオブジェクトのロック
	 * @param pendingF 待ち続ける条件を確認する
	 * @param dispatch ロックを外している間に実行する処理。null ならロック上で通知を待つ
	 */
	public static void awaitCondition(Object lock, Condition2 pendingF,
							   Runnable dispatch) {
		var wasInterrupted = false;
		try {
			while (true) {
				synchronized (lock) {
					if (!pendingF.getAsBoolean()) return;
					if (dispatch == null) {
						try {
							lock.wait();
						} catch (InterruptedException ignored) {
							wasInterrupted = true;
						}
						continue;
					}
				}

				// Runs without the lock held, so the work may take the monitor itself and change
				// the condition.
				dispatch.run();

				synchronized (lock) {
					if (!pendingF.getAsBoolean()) return;
					// 処理後は短い間隔で条件を確認し直す
					try {
						lock.wait(10);
					} catch (InterruptedException ignored) {
						wasInterrupted = true;
					}
				}
			}
		} finally {
			// 待機中に受けた割り込みを呼び出し元へ戻す
			if (wasInterrupted) Thread.currentThread().interrupt();
		}
	}
}
