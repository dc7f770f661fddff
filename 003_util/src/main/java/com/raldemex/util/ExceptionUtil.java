package com.raldemex.util;

/**
 * Helpers for reporting and rethrowing exceptions.
 */
public class ExceptionUtil {

	private ExceptionUtil() {}

	/**
	 * A one-line message for the user: the exception's message, or its class name when it has
	 * none.
	 */
	public static String getMessageFromException(Throwable t) {
		String msg = t.getMessage();
		return StringUtil.isEmptyString(msg) ? t.getClass().getName() : msg;
	}

	/**
	 * Returns a RuntimeException to throw: <code>t</code> itself when it is unchecked, else one
	 * wrapping it. An Error is thrown here, as it cannot be returned.
	 * Usage: <code>throw ExceptionUtil.propagateException(ex);</code>
	 */
	public static RuntimeException propagateException(Throwable t) {
		if (t instanceof RuntimeException) return (RuntimeException) t;
		if (t instanceof Error) throw (Error) t;
		return new RuntimeException(t);
	}
}
