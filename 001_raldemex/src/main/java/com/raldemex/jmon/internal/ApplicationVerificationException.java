package com.raldemex.jmon.internal;

/**
 * A JMon application breaks one of the rules that it is verified against.
 */
public class ApplicationVerificationException extends JMonInternalException {
	private static final long serialVersionUID = 1L;

	public ApplicationVerificationException(String message) {
		super(message);
	}

	public ApplicationVerificationException(String message, Throwable cause) {
		super(message, cause);
	}

	public ApplicationVerificationException(Throwable cause) {
		super(cause);
	}
}
