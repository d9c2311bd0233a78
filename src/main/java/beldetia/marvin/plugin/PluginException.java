package beldetia.marvin.plugin;

/**
 * Error of a calculator plugin.
 */
public class PluginException extends Exception {

	public PluginException(String message) {
		super(message);
	}

	public PluginException(Throwable cause) {
		// The message is taken from the cause and is null when the cause has none.
		super(cause.getMessage(), cause);
	}
}
