/*
 * Command-line entry point that parses the -r, -d and -o options and passes the directory, the
 * recursion flag and the optional output file to JMonJarXMLAnnotationProcessor.processDirectory.
 * Parsing stops at the first bad option. A parse error or a missing -d prints the usage text and
 * exits with status 1. An exception during processing is logged, printed with its stack trace and
 * exits with status 2. The success messages are printed only after processDirectory returns.
 */
package com.raldemex.jmon.annotation;

import com.raldemex.jmon.internal.asm.JMonJarXMLAnnotationProcessor;
import com.raldemex.util.Logger;

import java.io.File;
import java.util.Arrays;

/**
 * Scans Java class files in a directory for Raldemex jMON annotations and can
 * write the resulting JMON descriptor to a file.
 * Usage:
 * <code>
 *   java com.raldemex.jmon.annotation.DirectoryProcessor [-r] -d <directory> [-o <filename>]
 * </code>
 *
 */
public class DirectoryProcessor {
	/**
	 * The private constructor prevents instances, so the class is used only through its static
	 * main.
	 */
	private DirectoryProcessor() {}
	private static final Logger logger = Logger.getLogger(DirectoryProcessor.class);
	private static final String usage = 
		"Usage: java " + DirectoryProcessor.class.getName() + " [-r] -d <directory> [-o <filename>] \n" +
		"   -r   recursively visit each directory under <directory>\n" + 
		"   -d   visit all classfiles (.class) in <directory>\n" + 
		"   -o   write output JMON descriptor to <filename>\n";

	/**
	 * @param args - Command line options
	 */
	public static void main(String[] args) {
		System.out.println("Raldemex JMON Directory Processor version 10.15.4.1.560848");
		System.out.println();
		System.out.println("Copyright (c) 2013-2023 Example Vendor GmbH and/or Example Vendor \nCorp., and/or its subsidiaries and/or its affiliates and/or \ntheir licensors. \nUse, reproduction, transfer, publication or disclosure is prohibited except as \nspecifically provided for in your License Agreement with Example Vendor.");
		System.out.println();
		System.out.flush();
		
		boolean error = false;
		boolean recursive = false;
		File startingDirectory = null;
		File outputFile = null;
		logger.info("DirectoryProcessor called with arguments: "+Arrays.toString(args));
		// For example, "-r -d classes" gives recursive true, startingDirectory "classes" and
		// outputFile null.
		for (int i = 0; i < args.length; i++) {
			if ("-r".equals(args[i])) {
				recursive = true;
			} else if ("-d".equals(args[i])) {
				// The option's value is the next argument, and advancing i here makes the loop
				// skip it. A repeated -d, or -d as the last argument, is an error.
				i++;
				if (null != startingDirectory || i >= args.length) { 
					error = true;
					System.err.println("Error in -d usage.");
					break;
				}
				startingDirectory = new File(args[i]);
			} else if ("-o".equals(args[i])) {
				i++;
				// Same rule as -d: a repeated -o, or -o with no following value, ends parsing as
				// an error.
				if (null != outputFile || i >= args.length) {
					error = true;
					System.err.println("Error in -o usage.");
					break;
				}
				outputFile = new File(args[i]);
			} else {
				// Any other argument, including a stray value not preceded by -d or -o, is
				// rejected.
				error = true;
				System.err.println("Error unknown option. args["+i+"] : " + args[i]);
				break;
			}
		}
		
		// Only -d is required. A null outputFile is passed to processDirectory unchanged.
		if (error || null == startingDirectory) {
			System.err.println(usage);
			System.exit(1);
		}
		
		try {
			JMonJarXMLAnnotationProcessor processor = new JMonJarXMLAnnotationProcessor();
			processor.processDirectory(startingDirectory, recursive, outputFile);
			System.out.println("Successfully processed directory: \""
					+  startingDirectory.getAbsolutePath() + "\".");
			// The output file is reported only when -o was given.
			if (outputFile != null) {
				System.out.println("Created output file: \"" +  outputFile.getAbsolutePath() + "\".");
			}
		} catch (Exception e) {
			// Exit status 2 separates processing failures from the usage errors that exit with 1.
			logger.error("Error processing files: ", e);
			System.err.println("Error processing files: ");
			e.printStackTrace();
			System.exit(2);
		} 
	}
}
