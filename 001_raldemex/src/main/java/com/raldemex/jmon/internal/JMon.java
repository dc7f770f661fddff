package com.raldemex.jmon.internal;

/**
 * Entry point for loading JMon applications.
 */
public class JMon {

	/** Returns a new, empty application, ready for {@link JMonApplication#loadApp(byte[])}. */
	public JMonApplication createApp() {
		return new JMonApplication();
	}
}
