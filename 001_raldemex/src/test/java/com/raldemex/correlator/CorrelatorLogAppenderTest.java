package com.raldemex.correlator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.raldemex.ChildJvm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.junit.jupiter.api.Test;

/** Runs the correlator stand-in's host example, and reads what arrives at the stand-in. */
class CorrelatorLogAppenderTest {
	private static final String LIBRARY = "-Djava.library.path=target";
	private static final String CONFIG = "-Dlog4j2.configurationFile=../stubs/correlator/log4j2.xml";

	private static final String EVENTS = String.join("\n",
			"INFO com.raldemex.jmon.Tick info from inside",
			"WARN org.example.App warn from outside",
			"DEBUG com.raldemex.jmon.Tick debug line",
			"TRACE com.raldemex.jmon.Tick trace line",
			"CRIT com.raldemex.jmon.Tick critical line",
			"##### com.raldemex.jmon.Tick forced line") + "\n";

	private static List<String> host(String level, String... jvmOptions) throws Exception {
		List<String> args = new ArrayList<>(Arrays.asList(LIBRARY, CONFIG));
		args.addAll(Arrays.asList(jvmOptions));
		args.addAll(Arrays.asList("CorrelatorHost", level));
		ChildJvm host = ChildJvm.run(EVENTS, args.toArray(new String[0]));
		assertEquals(0, host.exitCode, host.err);
		return host.lines();
	}

	@Test void eventsReachTheCorrelatorAtItsLevel() throws Exception {
		assertEquals(Arrays.asList(
				"INFO  [java] Logging started",
				"INFO  [main] Set log level to INFO",
				"INFO  [main] info from inside",
				"WARN  [main] <org.example.App> warn from outside",
				"CRIT  [main] critical line",
				"FORCE [main] forced line"), host("6"));
	}

	@Test void setLogLevelChangesTheThreshold() throws Exception {
		assertEquals(Arrays.asList(
				"INFO  [java] Logging started",
				"INFO  [main] Set log level to TRACE",
				"INFO  [main] info from inside",
				"WARN  [main] <org.example.App> warn from outside",
				"DEBUG [main] <jmon.Tick> debug line",
				"TRACE [main] <jmon.Tick> trace line",
				"CRIT  [main] critical line",
				"FORCE [main] forced line"), host("8"));
		// Below INFO the change is not reported, and only the more specific levels arrive.
		assertEquals(Arrays.asList(
				"INFO  [java] Logging started",
				"CRIT  [main] critical line",
				"FORCE [main] forced line"), host("2"));
		assertEquals(Arrays.asList("INFO  [java] Logging started"), host("0"));
	}

	@Test void categoryPrefixCanBeSuppressed() throws Exception {
		assertEquals(Arrays.asList(
				"INFO  [java] Logging started",
				"INFO  [main] Set log level to DEBUG",
				"INFO  [main] info from inside",
				"WARN  [main] warn from outside",
				"DEBUG [main] debug line",
				"CRIT  [main] critical line",
				"FORCE [main] forced line"), host("7", "-Dcom.raldemex.util.Logger.suppressLoggerCategory=true"));
	}

	/** Run in a child JVM: an error with an exception, logged on a Raldemex thread. */
	public static void main(String[] args) throws Exception {
		System.loadLibrary("correlator");
		Thread t = new Thread(() -> LogManager.getLogger("com.raldemex.jmon.Tick").error("failed", new IllegalStateException("boom")),
				"Raldemex.Worker");
		t.start();
		t.join();
	}

	@Test void threadNameAndStackTrace() throws Exception {
		ChildJvm child = ChildJvm.run("", LIBRARY, CONFIG, CorrelatorLogAppenderTest.class.getName());
		List<String> lines = child.lines();
		assertEquals("ERROR [Worker] failed", lines.get(1), child.out);
		assertEquals("java.lang.IllegalStateException: boom", lines.get(2));
		assertEquals("\tat " + CorrelatorLogAppenderTest.class.getName(), lines.get(3).substring(0, lines.get(3).indexOf(".lambda$")));
	}
}
