package com.raldemex.util.concurrent;

import com.raldemex.util.Logger;

/**
 * A named thread whose work is done in {@link #call()}. An Exception thrown by call() is logged
 * and ends the thread.
 */
public abstract class RaldemexThread extends Thread {

	private static final Logger logger = Logger.getLogger(RaldemexThread.class);

	/**
	 * @param name	the thread's name.
	 * @param daemon	whether it is a daemon thread.
	 * @param start	whether to start it now; a thread that is handed to the JVM as a shutdown
	 * 			hook must stay unstarted.
	 */
	public RaldemexThread(String name, boolean daemon, boolean start) {
		super(name);
		setDaemon(daemon);
		if (start) start();
	}

	/** The thread's work. */
	protected abstract void call() throws Exception;

	@Override public final void run() {
		try {
			call();
		} catch (Exception e) {
			logger.error("Uncaught exception in thread "+getName()+": ", e);
		}
	}
}
