/*
 * Logging interface with two fixed implementations: ANDROID_LOGGER writes to android.util.Log and
 * always throws from wtf, while NO_OP_LOGGER discards everything and returns 0.
 */
package app.analytics2;

import android.util.Log;

import common.Errors;

public interface Logger {
	Logger ANDROID_LOGGER = new Logger() {
		public int wtf(String tag, String format, Throwable cause) {
			Log.wtf(tag, format, cause);
			Object throwable;
			// With no cause, an AssertionError naming the tag and message is thrown instead, so
			// wtf never returns normally.
			if (cause == null) {
				throwable = new AssertionError("" + tag + " msg:" + format);
			} else {
				throwable = cause;
			}

			throw Errors.propagate((Throwable)throwable);
		}

		public int println(int priority, String tag, String msg) {
			return Log.println(priority, tag, msg);
		}
	};
	Logger NO_OP_LOGGER = new Logger() {
		public int wtf(String tag, String msg, Throwable th) {
			return 0;
		}

		public int println(int priority, String tag, String msg) {
			return 0;
		}
	};

	int wtf(String tag, String msg, Throwable cause);

	int println(int priority, String tag, String msg);
}
