/*
 * Command-line entry point that takes exactly one jar path and passes it to
 * JMonJarXMLAnnotationProcessor.processJar. Any other argument count prints the usage text and
 * exits with status 1. An exception from processing is logged, printed with its stack trace and
 * exits with status 2. On success the jar's absolute path is both logged and printed.
 */
package com.raldemex.jmon.annotation;

import com.raldemex.jmon.internal.asm.JMonJarXMLAnnotationProcessor;
import com.raldemex.util.Logger;

import java.io.File;

/**
 * Scans the Java class files of a jar file for Raldemex jMON annotations and
 * updates the jar accordingly.
 * Usage:
 * <code>
 *   java com.raldemex.jmon.annotation.JarProcessor <jar_file> 
 * </code>
 */
public class JarProcessor {
	/**
	 * The private constructor prevents instances, since all the work is in the static main.
	 */
	private JarProcessor() {}
	private static final Logger logger = Logger.getLogger(JarProcessor.class);
	/**
	 * @param args - Command line options
	 */
	public static void main(String[] args) {
		System.out.println("Raldemex JMON Jar Processor version 10.15.4.1.560848");
		System.out.println();
		System.out.println("Copyright (c) 2013-2023 Example Vendor GmbH and/or Example Vendor \nCorp., and/or its subsidiaries and/or its affiliates and/or \ntheir licensors. \nUse, reproduction, transfer, publication or disclosure is prohibited except as \nspecifically provided for in your License Agreement with Example Vendor.");
		System.out.println();
		System.out.flush();
		// Exiting here, before the try, guarantees that args[0] exists below.
		if (args.length != 1) {
			System.err.printf("Usage: java %s <jar file>\n", JarProcessor.class.getName());
			System.exit(1);
		}
		try {
			File jarToBeModified = new File(args[0]);
			JMonJarXMLAnnotationProcessor processor = new JMonJarXMLAnnotationProcessor();
			processor.processJar(jarToBeModified);
			logger.info("Successfully processed JMON Jar file: \"" + jarToBeModified.getAbsolutePath() + "\".");
			System.out.println("Successfully processed JMON Jar file: \"" + jarToBeModified.getAbsolutePath() + "\".");
		} catch (Exception e) {
			// Exit status 2 separates processing failures from the argument-count error that exits
			// with 1.
			logger.error("Failed to process JMON Jar file: ", e);
			System.err.println("Failed to process JMON Jar file: ");
			e.printStackTrace();
			System.exit(2);
		}
	}
}
