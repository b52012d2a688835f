/*
 * Binds a VenusLive to the current thread for the life of a try-with-resources block through one
 * static ThreadScopedValue; current returns the innermost bound instance, or the one from
 * VenusLiveHolder when none is bound.
 */
package app.media3;

import com.torletro.youcammakeup.core.VenusLive;
import com.torletro.youcammakeup.core.VenusLiveHolder;

import java.util.Objects;

/**
 * Venus を現在のスレッドに束縛するスコープ。束縛がなければ既定の Venus を使う
 */
public final class VenusScope implements AutoCloseable {
	public static final ThreadScopedValue scopeHolder = new ThreadScopedValue(VenusLiveHolder::getVenusLive);
	public final ThreadScopedValue.Scope scope;

	public VenusScope(VenusLive venus) {
		Objects.requireNonNull(venus, "venus");
		this.scope = scopeHolder.bind(venus);
	}

	public static boolean isActive() {return scopeHolder.isBound();}

	public static VenusScope open(VenusLive venus) {return new VenusScope(venus);}

	public static VenusLive current() {return (VenusLive) scopeHolder.currentValue();}

	@Override
	public void close() {this.scope.close();}
}
