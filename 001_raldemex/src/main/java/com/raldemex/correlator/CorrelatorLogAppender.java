package com.raldemex.correlator;

import java.io.Serializable;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginElement;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;

/**
 * A log4j2 appender for all Raldemex Correlator logs.  
 */
@Plugin(name="CorrelatorLogAppender", category="Core", elementType = "appender")
public class CorrelatorLogAppender extends AbstractAppender {
	
	/**
	 * Read once when the class loads, so setting the system property afterwards has no effect on
	 * the category prefix.
	 */
	private static final boolean suppressLoggerCategory = Boolean.getBoolean("com.raldemex.util.Logger.suppressLoggerCategory");
	
	// The integer values of the correlator log levels
	private static int TRACE, DEBUG, INFO, WARN, ERROR, CRIT, FATAL, FORCE, OFF;
	/**
	 * Assigned only in start(), so these stay null until the appender has been started.
	 */
	static Level LEVEL_FORCE, LEVEL_CRIT;
	
	/**
	 * Order matters: the two range checks run before the exact matches, so any value at or above
	 * DEBUG maps to TRACE or DEBUG. An unmatched value below FORCE maps to OFF, and any other
	 * leftover value maps to FATAL.
	 */
	private static Level translateLogLevel(int level) {
		if (level >= TRACE) return Level.TRACE;
		if (level >= DEBUG) return Level.DEBUG;
		if (level == INFO) return Level.INFO;
		if (level == WARN) return Level.WARN;
		if (level == ERROR) return Level.ERROR;
		if (level == FATAL) return Level.FATAL;
		if (level == CRIT) return LEVEL_CRIT;
		if (level == FORCE) return LEVEL_FORCE;
		if (level < FORCE) return Level.OFF;
		return Level.FATAL;
	}
	/**
	 * The first threshold the level is no more specific than wins, so anything more verbose than
	 * TRACE maps to TRACE. This uses LEVEL_CRIT and LEVEL_FORCE, so it depends on start() having
	 * set them. A level more specific than LEVEL_FORCE maps to OFF.
	 */
	private static int translateLogLevel(Level level) {
		if (level.isLessSpecificThan(Level.TRACE)) return TRACE;
		if (level.isLessSpecificThan(Level.DEBUG)) return DEBUG;
		if (level.isLessSpecificThan(Level.INFO)) return INFO;
		if (level.isLessSpecificThan(Level.WARN)) return WARN;
		if (level.isLessSpecificThan(Level.ERROR)) return ERROR;
		if (level.isLessSpecificThan(Level.FATAL)) return FATAL;
		if (level.isLessSpecificThan(LEVEL_CRIT)) return CRIT;
		if (level.isLessSpecificThan(LEVEL_FORCE)) return FORCE;
		return OFF;
	}

	@PluginFactory
    public static CorrelatorLogAppender createAppender(
    		@PluginAttribute("name") String name,
    		@PluginElement("Filters") Filter filter, 
    		@PluginElement("Layout") Layout<? extends Serializable> layout,
    		@PluginAttribute("IgnoreExceptions") boolean ignoreExceptions) {
        return new CorrelatorLogAppender(name, filter, layout, ignoreExceptions);
    }
	public CorrelatorLogAppender(String name, Filter filter, Layout<? extends Serializable> layout,
			boolean ignoreExceptions) {
		super(name, filter, layout, ignoreExceptions);
	}
	
	/**
	 * Custom levels are looked up here, not at class load. Level.getLevel returns null for a name
	 * that has not been defined.
	 */
	@Override public void start() {
		LEVEL_FORCE=Level.getLevel("#####");
		LEVEL_CRIT=Level.getLevel("CRIT");
		// Sent straight to the native callback before super.start(), so the correlator sees this
		// line even before the appender counts as started.
		dolog("", INFO, "Logging started", "java");
		super.start();
	}
	
	/**
	 * Invoke the native callback to pass the log message to the correlator
	 * @param loggerName
	 * @param level
	 * @param formatted
	 * @param threadName
	 */
	static native void dolog(String loggerName, int level, String formatted, String threadName);

	@Override
	public void append(LogEvent event) {
		int level = translateLogLevel(event.getLevel());

		String thread = event.getThreadName();
		String msg = event.getMessage().getFormattedMessage();
		// The native callback is always given a non-null message text.
		msg = (msg==null) ? "(null)" : msg;
		
		if (event.getThrownProxy() != null) {
			// The stack trace goes on its own line after the message, and trim() drops trailing
			// whitespace.
			msg = msg + '\n' + event.getThrownProxy().getExtendedStackTraceAsString().trim();
		}

		/*
		 * Prefix the logger category on the front of the message for debug/trace
		 * messages and for categories outside com.raldemex. and com.progress.,
		 * unless suppressed by the com.raldemex.util.Logger.suppressLoggerCategory
		 * system property.
		 */
		if ( !suppressLoggerCategory) {
			String category = event.getLoggerName();
			// For example, "com.raldemex.foo.Bar" at DEBUG gives the prefix "<foo.Bar> ". replace()
			// removes every occurrence, not only a leading one.
			if (level >= DEBUG || (!category.startsWith("com.raldemex.") && !category.startsWith("com.progress.")))
				msg = "<"+category.replace("com.raldemex.", "")+"> " + msg;
		}
		
		// For example, "Raldemex.Worker" becomes "Worker".
		thread = thread.replace("Raldemex.", "");
		
		// The unmodified logger name is passed alongside the possibly prefixed message.
		dolog(event.getLoggerName(), level, msg, thread);	
	}
	public boolean requiresLayout() {return true;}
	public void close() {}

	public static void setLogLevel(int level) {
		Level lvl = translateLogLevel(level);
		Configurator.setLevel((String) null, lvl);

		// The confirmation is forwarded only for levels at or above INFO.
		if(level>=INFO) {
			// send it to the correlator as well
			dolog("", INFO, "Set log level to "+lvl, Thread.currentThread().getName());
		}
	}
}
