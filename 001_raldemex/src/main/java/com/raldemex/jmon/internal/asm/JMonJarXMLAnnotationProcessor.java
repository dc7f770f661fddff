package com.raldemex.jmon.internal.asm;

import com.raldemex.jmon.annotation.Application;
import com.raldemex.jmon.annotation.EventType;
import com.raldemex.jmon.annotation.MonitorType;
import com.raldemex.jmon.internal.JMonApplication;
import com.raldemex.jmon.internal.JMonInternalException;
import com.raldemex.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * Reads class files with ASM, without loading them, for the jMON annotations, and writes the
 * JMON descriptor of the application that they make up: its name from the one
 * {@link Application}, its events from {@link EventType} and its monitors from
 * {@link MonitorType}.
 */
public class JMonJarXMLAnnotationProcessor {
	private static final Logger logger = Logger.getLogger(JMonJarXMLAnnotationProcessor.class);

	private static final String APPLICATION = Type.getDescriptor(Application.class);
	private static final String EVENT_TYPE = Type.getDescriptor(EventType.class);
	private static final String MONITOR_TYPE = Type.getDescriptor(MonitorType.class);

	/** Class name to application name, for each class annotated @Application. */
	private final Map<String, String> applications = new TreeMap<>();
	private final Set<String> events = new TreeSet<>();
	private final Set<String> monitors = new TreeSet<>();

	/**
	 * Reads the class files of <code>dir</code> (and, when <code>recursive</code>, of every folder
	 * under it), and writes the descriptor to <code>output</code> unless it is null.
	 */
	public void processDirectory(File dir, boolean recursive, File output) throws IOException, JMonInternalException {
		if (!dir.isDirectory()) throw new IOException("Not a directory: "+dir.getAbsolutePath());
		scanDirectory(dir, recursive);
		byte[] descriptor = createDescriptor();
		if (output != null) Files.write(output.toPath(), descriptor);
	}

	private void scanDirectory(File dir, boolean recursive) throws IOException {
		File[] files = dir.listFiles();
		if (files == null) throw new IOException("Cannot list directory: "+dir.getAbsolutePath());
		Arrays.sort(files);
		for (File f : files) {
			if (f.isDirectory()) {
				if (recursive) scanDirectory(f, true);
			} else if (f.getName().endsWith(".class")) {
				processClass(Files.readAllBytes(f.toPath()));
			}
		}
	}

	/**
	 * Reads the class entries of <code>jar</code>, and writes the jar back with the descriptor as
	 * {@value JMonApplication#DESCRIPTOR}, in place of any older one; every other entry is kept.
	 */
	public void processJar(File jar) throws IOException, JMonInternalException {
		File tmp = File.createTempFile(jar.getName(), ".tmp", jar.getAbsoluteFile().getParentFile());
		try {
			try (ZipFile zip = new ZipFile(jar); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(tmp))) {
				for (Enumeration<? extends ZipEntry> en = zip.entries(); en.hasMoreElements(); ) {
					ZipEntry e = en.nextElement();
					if (e.getName().equals(JMonApplication.DESCRIPTOR)) continue;
					byte[] content;
					try (InputStream in = zip.getInputStream(e)) {
						content = JMonApplication.readAll(in);
					}
					if (e.getName().endsWith(".class")) processClass(content);
					ZipEntry copy = new ZipEntry(e.getName());
					copy.setTime(e.getTime());
					out.putNextEntry(copy);
					out.write(content);
				}
				out.putNextEntry(new ZipEntry(JMonApplication.DESCRIPTOR));
				out.write(createDescriptor());
			}
			Files.move(tmp.toPath(), jar.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} finally {
			Files.deleteIfExists(tmp.toPath());
		}
	}

	private void processClass(byte[] classFile) {
		new ClassReader(classFile).accept(new ClassVisitor(Opcodes.ASM9) {
			String className;
			@Override public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
				className = name.replace('/', '.');
			}
			@Override public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
				if (EVENT_TYPE.equals(descriptor)) {
					logger.info("Found jMON event type: "+className);
					events.add(className);
				} else if (MONITOR_TYPE.equals(descriptor)) {
					logger.info("Found jMON monitor type: "+className);
					monitors.add(className);
				} else if (APPLICATION.equals(descriptor)) {
					return new AnnotationVisitor(Opcodes.ASM9) {
						@Override public void visit(String name, Object value) {
							if ("name".equals(name)) {
								logger.info("Found jMON application: "+value+" ("+className+")");
								applications.put(className, (String) value);
							}
						}
					};
				}
				return null;
			}
		}, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
	}

	/** The descriptor of the types found; exactly one application name must have been found. */
	private byte[] createDescriptor() throws JMonInternalException {
		Set<String> names = new TreeSet<>(applications.values());
		if (names.isEmpty()) {
			throw new JMonInternalException("No class is annotated @"+Application.class.getSimpleName()+"(name = \"...\") to name the application");
		}
		if (names.size() > 1) {
			throw new JMonInternalException("More than one application name is given by @"+Application.class.getSimpleName()+": "+applications);
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			XMLStreamWriter w = XMLOutputFactory.newInstance().createXMLStreamWriter(bytes, "UTF-8");
			w.writeStartDocument("UTF-8", "1.0");
			w.writeCharacters("\n");
			w.writeStartElement("jmon-application");
			w.writeAttribute("name", names.iterator().next());
			writeTypes(w, "event", events);
			writeTypes(w, "monitor", monitors);
			w.writeCharacters("\n");
			w.writeEndElement();
			w.writeCharacters("\n");
			w.writeEndDocument();
			w.close();
		} catch (XMLStreamException e) {
			throw new JMonInternalException("Cannot write the JMON descriptor", e);
		}
		return bytes.toByteArray();
	}

	private static void writeTypes(XMLStreamWriter w, String element, Set<String> classNames) throws XMLStreamException {
		for (String c : classNames) {
			w.writeCharacters("\n  ");
			w.writeEmptyElement(element);
			w.writeAttribute("class", c);
		}
	}
}
