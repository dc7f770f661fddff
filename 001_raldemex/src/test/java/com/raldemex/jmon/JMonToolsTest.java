package com.raldemex.jmon;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldemex.ChildJvm;
import com.raldemex.jmon.annotation.DirectoryProcessor;
import com.raldemex.jmon.annotation.JarProcessor;
import com.raldemex.jmon.beans.VerifyBean;
import com.raldemex.jmon.internal.ApplicationInfo;
import com.raldemex.jmon.internal.ApplicationVerificationException;
import com.raldemex.jmon.internal.JMon;
import com.raldemex.jmon.internal.JMonApplication;
import com.raldemex.jmon.internal.JMonInternalException;
import com.raldemex.jmon.internal.asm.JMonJarXMLAnnotationProcessor;

import java.beans.PropertyChangeEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The jMON tools, on applications whose classes are compiled here. */
class JMonToolsTest {
	@TempDir Path tmp;

	private static final String DESCRIPTOR = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<jmon-application name=\"Ticker\">\n"
			+ "  <event class=\"com.example.Tick\"/>\n"
			+ "  <event class=\"com.example.ticks.Quote\"/>\n"
			+ "  <monitor class=\"com.example.TickMonitor\"/>\n"
			+ "</jmon-application>\n";

	/** Compiles the Ticker application (and any other classes, as name and source pairs) into tmp/classes. */
	private File compile(String... more) throws IOException {
		List<String> sources = new ArrayList<>(Arrays.asList(
				"com.example.Ticker", "@com.raldemex.jmon.annotation.Application(name = \"Ticker\") public class Ticker {}",
				"com.example.Tick", "@com.raldemex.jmon.annotation.EventType public class Tick { public double price; }",
				"com.example.ticks.Quote", "@com.raldemex.jmon.annotation.EventType public class Quote {}",
				"com.example.TickMonitor", "@com.raldemex.jmon.annotation.MonitorType public class TickMonitor implements com.raldemex.jmon.Monitor { public void onLoad() {} }"));
		sources.addAll(Arrays.asList(more));
		List<String> args = new ArrayList<>(Arrays.asList("-d", tmp.resolve("classes").toString(), "-cp", System.getProperty("java.class.path")));
		for (int i = 0; i < sources.size(); i += 2) {
			String name = sources.get(i);
			Path file = tmp.resolve("src/" + name.replace('.', '/') + ".java");
			Files.createDirectories(file.getParent());
			Files.write(file, ("package " + name.substring(0, name.lastIndexOf('.')) + "; " + sources.get(i + 1)).getBytes(StandardCharsets.UTF_8));
			args.add(file.toString());
		}
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])));
		return tmp.resolve("classes").toFile();
	}

	/** A jar of the compiled classes, with any extra entries given as name and content pairs. */
	private File jar(File classes, String... entries) throws IOException {
		File jar = tmp.resolve("app.jar").toFile();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(jar)); Stream<Path> files = Files.walk(classes.toPath())) {
			for (int i = 0; i < entries.length; i += 2) {
				out.putNextEntry(new ZipEntry(entries[i]));
				out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
			}
			for (Path p : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
				out.putNextEntry(new ZipEntry(classes.toPath().relativize(p).toString().replace(File.separatorChar, '/')));
				out.write(Files.readAllBytes(p));
			}
		}
		return jar;
	}

	private static String entry(File jar, String name) throws IOException {
		try (ZipFile zip = new ZipFile(jar)) {
			ZipEntry e = zip.getEntry(name);
			if (e == null) return null;
			try (InputStream in = zip.getInputStream(e)) {
				return new String(JMonApplication.readAll(in), StandardCharsets.UTF_8);
			}
		}
	}

	@Test void directoryProcessorWritesTheDescriptor() throws Exception {
		File classes = compile();
		File output = tmp.resolve("descriptor.xml").toFile();
		DirectoryProcessor.main(new String[] {"-r", "-d", classes.getPath(), "-o", output.getPath()});
		assertEquals(DESCRIPTOR, new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8));
	}

	@Test void jarProcessorThenVerifyBeanProgram() throws Exception {
		File jar = jar(compile(), "META-INF/MANIFEST.MF", "Manifest-Version: 1.0\r\n\r\n");
		JarProcessor.main(new String[] {jar.getPath()});
		assertEquals(DESCRIPTOR, entry(jar, JMonApplication.DESCRIPTOR));

		ChildJvm verify = ChildJvm.run("", VerifyBean.class.getName(), "-v", jar.getPath());
		assertEquals(0, verify.exitCode, verify.err);
		assertEquals(Arrays.asList("JMon verification succeeded.", "", "Application name: Ticker",
				"    Event name:   com.example.Tick", "    Event name:   com.example.ticks.Quote",
				"    Monitor name: com.example.TickMonitor"), verify.lines());

		ChildJvm unreadable = ChildJvm.run("", VerifyBean.class.getName(), tmp.resolve("missing.jar").toString());
		assertNotEquals(0, unreadable.exitCode);
		assertTrue(unreadable.err.contains("ERROR - The specified file could not be read for verification."), unreadable.err);
		// A readable file that fails verification exits non-zero too.
		Path notes = Files.write(tmp.resolve("notes.txt"), "notes".getBytes(StandardCharsets.UTF_8));
		ChildJvm notAJar = ChildJvm.run("", VerifyBean.class.getName(), notes.toString());
		assertNotEquals(0, notAJar.exitCode);
		assertTrue(notAJar.out.contains("JMon verification failed: The application is not a jar"), notAJar.out);

		ChildJvm version = ChildJvm.run("", VerifyBean.class.getName(), "-V");
		assertEquals(0, version.exitCode);
		assertEquals("Raldemex VerifyBean version 10.15.4.1.560848", version.out.trim());
	}

	@Test void verifyBeanFromCode() throws Exception {
		File classes = compile();
		File jar = jar(classes);
		new JMonJarXMLAnnotationProcessor().processJar(jar);
		VerifyBean bean = new VerifyBean(jar.toURI().toURL());
		List<PropertyChangeEvent> changes = new ArrayList<>();
		bean.addPropertyChangeListener(changes::add);
		bean.setVerbose(true);
		bean.setApplicationURL(classes.toURI().toURL());
		bean.setApplicationURL(jar.toURI().toURL());
		assertEquals(Arrays.asList("verbose", "applicationURL", "applicationURL"),
				changes.stream().map(PropertyChangeEvent::getPropertyName).collect(Collectors.toList()));
		assertEquals(jar.toURI().toURL(), changes.get(2).getNewValue());

		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try {
			bean.verify();
			bean.setApplicationURL(classes.toURI().toURL());
			assertThrows(JMonInternalException.class, bean::verify);
		} finally {
			System.setOut(out);
		}
		String printed = bytes.toString();
		assertTrue(printed.startsWith("JMon verification succeeded.") && printed.contains("Application name: Ticker"), printed);
		assertTrue(printed.contains("JMon verification failed: The application is not a jar"), printed);
	}

	@Test void processorRules() throws Exception {
		File classes = compile("com.example.Other", "@com.raldemex.jmon.annotation.Application(name = \"Other\") public class Other {}");
		JMonJarXMLAnnotationProcessor processor = new JMonJarXMLAnnotationProcessor();
		JMonInternalException two = assertThrows(JMonInternalException.class, () -> processor.processDirectory(classes, true, null));
		assertTrue(two.getMessage().contains("More than one application name"), two.getMessage());
		Files.delete(tmp.resolve("classes/com/example/Other.class"));
		// Without -r the classes below the folder are not read.
		JMonInternalException none = assertThrows(JMonInternalException.class,
				() -> new JMonJarXMLAnnotationProcessor().processDirectory(classes, false, null));
		assertTrue(none.getMessage().startsWith("No class is annotated @Application"), none.getMessage());
		File output = tmp.resolve("d.xml").toFile();
		new JMonJarXMLAnnotationProcessor().processDirectory(new File(classes, "com/example"), false, output);
		assertTrue(new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8).contains("<event class=\"com.example.Tick\"/>\n  <monitor"));
		assertThrows(IOException.class, () -> new JMonJarXMLAnnotationProcessor().processDirectory(output, false, null));

		// An older descriptor is replaced; every other entry is kept.
		File jar = jar(classes, JMonApplication.DESCRIPTOR, "old", "notes.txt", "kept");
		new JMonJarXMLAnnotationProcessor().processJar(jar);
		assertEquals(DESCRIPTOR, entry(jar, JMonApplication.DESCRIPTOR));
		assertEquals("kept", entry(jar, "notes.txt"));
		try (ZipFile zip = new ZipFile(jar)) {
			assertEquals(6, Collections.list(zip.entries()).size());
		}
	}

	private static JMonApplication load(byte[] bytes) throws JMonInternalException {
		JMonApplication app = new JMon().createApp();
		app.loadApp(bytes);
		return app;
	}

	private static String failure(byte[] bytes) {
		return assertThrows(JMonInternalException.class, () -> load(bytes)).getMessage();
	}

	private byte[] jarWith(File classes, String descriptor) throws IOException {
		return Files.readAllBytes(jar(classes, JMonApplication.DESCRIPTOR, descriptor).toPath());
	}

	@Test void verificationRules() throws Exception {
		File classes = compile("com.example.NotAMonitor", "public class NotAMonitor {}");
		ApplicationInfo info = load(jarWith(classes, DESCRIPTOR)).getApplicationInfo();
		assertEquals("Ticker", info.getName());
		assertArrayEquals(new String[] {"com.example.Tick", "com.example.ticks.Quote"}, info.getEventNames());
		assertArrayEquals(new String[] {"com.example.TickMonitor"}, info.getMonitorNames());

		assertEquals("The application jar is empty", failure(new byte[0]));
		assertEquals("The application is not a jar", failure("not a jar".getBytes(StandardCharsets.UTF_8)));
		assertEquals("The application jar has no JMON descriptor META-INF/jmon-jar.xml", failure(Files.readAllBytes(jar(classes).toPath())));
		assertTrue(failure(jarWith(classes, "<jmon-application name=\"x\">")).startsWith("The JMON descriptor is malformed"));
		assertTrue(failure(jarWith(classes, "<app name=\"x\"/>")).startsWith("The JMON descriptor is malformed"));

		String missing = "<jmon-application name=\"x\"><event class=\"com.example.Gone\"/></jmon-application>";
		assertThrows(ApplicationVerificationException.class, () -> load(jarWith(classes, missing)));
		assertEquals("Class com.example.Gone is not in the application jar", failure(jarWith(classes, missing)));
		String notMonitor = "<jmon-application name=\"x\"><monitor class=\"com.example.NotAMonitor\"/></jmon-application>";
		assertEquals("Monitor class com.example.NotAMonitor does not implement com.raldemex.jmon.Monitor", failure(jarWith(classes, notMonitor)));
	}
}
