/*
 * Forwards ProcessLogger messages to a java.util.logging Logger. setHandler, flush, close and
 * onProgress do nothing, and every output path is skipped when the logger is null.
 */
package unnamed;

import java.util.logging.Level;

/**
 * Adapter klasy {@link Logger} do wymagań {@link ProcessLogger}
 */
public class LoggerAdapter implements ProcessLogger {

	private final Logger logger;

	/**
	 * Prepended only to info messages. setPrefix wraps the name in brackets; for example, name
	 * import gives "[import] message".
	 */
	private String prefix = "[]";

	LoggerAdapter(Logger logger) {
		this.logger = logger;
	}

	@Override
	public void setHandler(ProcessLogHandler handler) {

	}

	@Override
	public void flush() {

	}

	@Override
	public void close() {

	}

	@Override
	public void onProgress(ProgressType type, int progress, String title) {
	}

	@Override
	public void setPrefix(String name) {
		prefix = "[" + name + "]";

		if (logger != null) {
			logger.log(Level.INFO, name);
		}
	}

	@Override
	public void info(String message) {
		if (logger != null) {
			logger.log(Level.INFO, prefix + " " + message);
		}
	}

	@Override
	public void log(LogLevel level, String message) {

		// Unlike info, no prefix is added here. Levels other than INFO, ERROR and WARNING are
		// dropped.
		if (logger != null)
			switch (level) {
				case INFO:
					logger.log(Level.INFO, message);
					break;
				case ERROR:
					logger.log(Level.SEVERE, message);
					break;
				case WARNING:
					logger.log(Level.WARNING, message);
					break;
				default:
					break;
			}
	}

	@Override
	public boolean isEnabled() {
		return false;
	}

}
