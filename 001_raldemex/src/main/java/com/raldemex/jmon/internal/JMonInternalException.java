package com.raldemex.jmon.internal;

/**
 * A JMon application could not be loaded or verified.
 */
public class JMonInternalException extends Exception {
	private static final long serialVersionUID = 1L;

	public JMonInternalException(String message) {
		super(message);
	}

	public JMonInternalException(String message, Throwable cause) {
		super(message, cause);
	}

	public JMonInternalException(Throwable cause) {
		super(cause);
	}
}
