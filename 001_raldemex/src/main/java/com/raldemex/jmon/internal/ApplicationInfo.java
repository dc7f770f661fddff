package com.raldemex.jmon.internal;

/**
 * What a loaded JMon application's descriptor declares: its name, and its event and monitor
 * class names in the descriptor's order.
 */
public class ApplicationInfo {
	private final String name;
	private final String[] eventNames;
	private final String[] monitorNames;

	ApplicationInfo(String name, String[] eventNames, String[] monitorNames) {
		this.name = name;
		this.eventNames = eventNames;
		this.monitorNames = monitorNames;
	}

	public String getName() {
		return name;
	}

	public String[] getEventNames() {
		return eventNames.clone();
	}

	public String[] getMonitorNames() {
		return monitorNames.clone();
	}
}
