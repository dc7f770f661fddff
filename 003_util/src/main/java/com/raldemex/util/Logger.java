package com.raldemex.util;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.config.Configurator;

/**
 * The Raldemex logger, built on log4j2. Each logger logs under its category (normally a class
 * name), so its events reach the log4j2 appenders configured for that category.
 */
public class Logger {

	/**
	 * When this system property is set, each new logger takes it as its threshold, as
	 * {@link #setThreshold(String)} does.
	 */
	static final String LOG_LEVEL_PROPERTY = "RALDEMEX_LOG_LEVEL";

	private final org.apache.logging.log4j.Logger log;

	private Logger(String category) {
		log = LogManager.getLogger(category);
		String level = System.getProperty(LOG_LEVEL_PROPERTY);
		if (level != null) setThreshold(level);
	}

	/** Returns the logger whose category is the name of <code>c</code>. */
	public static Logger getLogger(Class<?> c) {
		return new Logger(c.getName());
	}

	/** Returns the logger whose category is the name of the calling class. */
	public static Logger getLogger() {
		return new Logger(new Throwable().getStackTrace()[1].getClassName());
	}

	/** Sets this logger's level, by name: TRACE, DEBUG, INFO, WARN, ERROR, FATAL, OFF or ALL. */
	public void setThreshold(String levelName) {
		Configurator.setLevel(log.getName(), Level.toLevel(levelName, Level.INFO));
	}

	public boolean debugEnabled() {
		return log.isDebugEnabled();
	}

	public boolean warnEnabled() {
		return log.isWarnEnabled();
	}

	public void trace(String msg) {
		log.trace(msg);
	}

	public void debug(String msg) {
		log.debug(msg);
	}

	public void debug(String msg, Throwable t) {
		log.debug(msg, t);
	}

	public void info(String msg) {
		log.info(msg);
	}

	public void warn(String msg) {
		log.warn(msg);
	}

	public void warn(String msg, Throwable t) {
		log.warn(msg, t);
	}

	public void error(String msg) {
		log.error(msg);
	}

	public void error(String msg, Throwable t) {
		log.error(msg, t);
	}

	/**
	 * Logs one ERROR line, <code>msg</code> followed by the exception's message. The stack trace
	 * is logged too only when debug is enabled.
	 */
	public void errorWithDebugStackTrace(String msg, Throwable t) {
		msg = msg + ExceptionUtil.getMessageFromException(t);
		if (debugEnabled()) {
			log.error(msg, t);
		} else {
			log.error(msg);
		}
	}
}
