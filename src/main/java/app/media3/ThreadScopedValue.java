/*
 * Gives each thread its own stack of bound values. bind pushes a node onto the thread-local stack
 * and returns a Scope that pops it. currentValue reads the top node or, when nothing is bound,
 * asks the fallback. A Scope must close on the thread that bound it, only once, innermost first.
 */
package app.media3;

import java.util.Objects;

/**
 * スレッドごとに入れ子にできる値の束縛を保持し、束縛がなければ代替値を返す
 */
public final class ThreadScopedValue {
	@FunctionalInterface
	public interface FallbackSupplier {
		Object get();
	}

	/**
	 * 束縛の入れ子を表すスタックの節
	 */
	public static final class ScopeNode {
		public final Object value;
		public final ScopeNode parent;

		public ScopeNode(Object value, ScopeNode parent) {
			this.value = value;
			this.parent = parent;
		}
	}

	/**
	 * The raw ThreadLocal holds each thread's top ScopeNode. It is removed when the outermost
	 * scope closes, so isBound turns false again.
	 */
	public final ThreadLocal scopes = new ThreadLocal();
	public final FallbackSupplier fallback;

	public ThreadScopedValue(FallbackSupplier fallback) {
		Objects.requireNonNull(fallback, "fallback");
		this.fallback = fallback;
	}

	public boolean isBound() {
		return this.scopes.get() != null;
	}

	/**
	 * @param value 現在のスレッドに束縛する値
	 */
	public Scope bind(Object value) {
		Objects.requireNonNull(value, "value");
		final var node = new ScopeNode(value, (ScopeNode) scopes.get());
		this.scopes.set(node);
		return new Scope(Thread.currentThread(), node);
	}

	public Object currentValue() {
		final var node = (ScopeNode) scopes.get();
		if (node != null) return node.value;

		final var value = this.fallback.get();
		// The fallback must give a non-null value; null makes this throw NullPointerException.
		return Objects.requireNonNull(value, "fallback value");
	}

	/**
	 * 束縛を解除するスコープ
	 */
	public final class Scope implements AutoCloseable {
		public final Thread owner;
		public final ScopeNode node;
		public boolean closed;

		public Scope(Thread owner, ScopeNode node) {
			this.owner = owner;
			this.node = node;
		}

		@Override
		public void close() {
			if (Thread.currentThread() != this.owner)
				throw new IllegalStateException("A thread-bound scope must close on its owner thread");
			if (this.closed) throw new IllegalStateException("A thread-bound scope cannot close more than once");
			// Example: after binding A and then B, closing A first fails here because the top node
			// is still B.
			if (scopes.get() != this.node)
				throw new IllegalStateException("Thread-bound scopes must close in LIFO order");

			// 親の束縛に戻す
			if (this.node.parent == null) scopes.remove();
			else scopes.set(this.node.parent);
			// Set only after every check passes, so a close rejected for order leaves the scope
			// open and able to close later.
			this.closed = true;
		}
	}
}
