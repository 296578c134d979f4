package org.tinylog.provider;

import org.tinylog.Level;

/**
 * Common interface for any logging back-ends.
 */
public interface LoggingProvider {

	/**
	 * Gets context provider.
	 *
	 * @return Context provider
	 */
	ContextProvider getContextProvider();

	/**
	 * Gets the minimum log severity level for a specific tag.
	 *
	 * @param tag
	 *            Any tag for channeling logging events
	 *
	 * @return Minimum log severity level
	 */
	Level getMinimumLevel(String tag);

	/**
	 * Checks if a specific severity level is enabled for a specific tag.
	 *
	 * @param depth
	 *            Depth in stack trace to detect, which code has triggered the check (normally 0)
	 * @param tag
	 *            Any tag for channeling logging events
	 * @param level
	 *            Severity level for checking
	 *
	 * @return {@code true} if the severity level is enabled for the tag, {@code false} otherwise
	 */
	boolean isEnabled(int depth, String tag, Level level);

	/**
	 * Logs a message entry for a specific logging tag.
	 *
	 * @param depth
	 *            Depth in stack trace
	 * @param tag
	 *            Tag for channeling logging events
	 * @param level
	 *            Severity level for determining if the event must be logged
	 * @param exception
	 *            Any throwable or {@code null}
	 * @param obj
	 *            To log
	 * @param arguments
	 *            Any additional arguments for being applied to message
	 */
	void log(int depth, String tag, Level level, Throwable exception, Object obj, Object... arguments);

	/**
	 * Logs a message entry for a specific logging tag.
	 *
	 * @param loggerClassName
	 *            Fully qualified class name of any logger class, which is ignored in stack trace
	 * @param tag
	 *            Tag for channeling logging events
	 * @param level
	 *            Severity level for determining if the event must be logged
	 * @param exception
	 *            Any throwable or {@code null}
	 * @param obj
	 *            To log
	 * @param arguments
	 *            Any additional arguments for being applied to message
	 */
	void log(String loggerClassName, String tag, Level level, Throwable exception, Object obj, Object... arguments);

	/**
	 * Stops the back-end and releases its resources. Declared to throw InterruptedException, so
	 * callers must handle an interrupt while the shutdown waits.
	 */
	void shutdown() throws InterruptedException;

}
