package app.analytics2;

/**
 * Supplies the extra data that analytics requests carry; the last one created is the one in use.
 */
public abstract class AudioEditor {
	private static volatile AudioEditor instance;

	protected AudioEditor() {
		instance = this;
	}

	/** Null until an editor has been created. */
	public static AudioEditor getInstance() {
		return instance;
	}

	public abstract String getExtraData(String key);
}
