/*
 * Serves as a logging back-end that discards everything. It reports every level as disabled and
 * ignores log and shutdown calls, so nothing routed here is written anywhere.
 */
package org.tinylog.provider;

import org.tinylog.Level;

/**
 * Logging provider that does nothing.
 *
 * <p>
 * Every method is a {@code NOP} (<b>N</b>o <b>op</b>eration).
 * </p>
 */
final class NopLoggingProvider implements LoggingProvider {

	/**
	 * One shared no-op context provider, returned by every call instead of a new instance.
	 */
	private static final ContextProvider contextProvider = new NopContextProvider();

	@Override
	public ContextProvider getContextProvider() {
		return contextProvider;
	}

	@Override
	public Level getMinimumLevel(final String tag) {
		// A minimum of OFF lets no severity level pass for any tag.
		return Level.OFF;
	}

	@Override
	public boolean isEnabled(final int depth, final String tag, final Level level) {
		return false;
	}

	@Override
	public void log(final int depth, final String tag, final Level level, final Throwable exception, final Object obj, final Object... arguments) {
	}

	@Override
	public void log(final String loggerClassName, final String tag, final Level level, final Throwable exception, Object obj, final Object... arguments) {
	}

	@Override
	public void shutdown() {
	}

}
