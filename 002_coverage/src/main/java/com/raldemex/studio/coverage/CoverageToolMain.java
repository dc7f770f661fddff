/*
 * Command-line entry point that turns one or more coverage data files into a report directory.
 * main parses options with jargs and builds a Coverage from the include and exclude patterns, the
 * source search directories and the encoding choice. It then calls readFiles and writeCoverage on
 * one instance and exits with a different status for each stage that fails. writeCoverage merges
 * the loaded data and writes, in order, a stylesheet, a CSV summary, an HTML index with one
 * annotated page per source file, an XML report built from the same per-file counts, and a merged
 * data dump. Errors for single files are collected in coverage.errors and shown in the outputs
 * rather than ending the run.
 */
package com.raldemex.studio.coverage;

import com.raldemex.util.ExceptionUtil;
import com.raldemex.util.I18N;
import com.raldemex.util.Logger;

import jargs.gnu.CmdLineParser;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

/**
 * Main class for command line coverage report generation tool.
 */
public class CoverageToolMain {
	
	private static final Logger logger = Logger.getLogger(CoverageToolMain.class);
	/**
	 * Printed by --version and at the top of the usage text, and written as a comment into the XML
	 * report.
	 */
	private static final String TOOL_VERSION = "Raldemex epl_coverage v10.15.4.1.560848 (build rel/10.15.4.x@0d0aa22f7b1)";
	/**
	 * Holds all coverage data; readFiles fills it, and writeCoverage merges it and reads it back.
	 */
	private final Coverage coverage;
	
	/**
	 * Writes the version, notice and option help to standard error; each caller chooses the exit
	 * status afterwards.
	 */
	static void printUsage() {
		System.err.println(TOOL_VERSION);
		// The notice is one string with embedded newlines, printed one line at a time.
		for (String s : "Copyright (c) 2013-2023 Example Vendor Corp, Sampletown, Examplestan and/or Example Vendor Holdings \nInc., Othertown, XX, and/or its subsidiaries and/or its affiliates and/or \ntheir licensors. \nUse, reproduction, transfer, publication or disclosure is prohibited except as \nspecifically provided for in your License Agreement with Example Vendor Corp."
				.split("\n")) {
			System.err.println(s);
		}
		System.err.println("");
		System.err.println("Usage: epl_coverage [ options ] file1.eplcoverage  [ file2.eplcoverage ... ]");
		System.err.println("");
		System.err.println("Where options include:");
		System.err.println("  -h --help                           Print usage");
		System.err.println("  -V --version                        Show product version");
		System.err.println("  -o --output  <dir>                  Directory in which to create output");
		System.err.println("     --source-encoding [local|UTF-8]  Assume that files without a BOM are in");
		System.err.println("                                      local encoding or UTF-8 (default UTF-8)");
		System.err.println();
		System.err.println("Filtering options: (can be specified multiple times)");
		System.err.println("  -i --include <pattern> EPL source files to include (defaults to **)");
		System.err.println("  -x --exclude <pattern> EPL source files to filter out (e.g. **/foo/Bar*.mon)");
		System.err.println();
		System.err.println("HTML report options:");
		System.err.println("  -s --source  <dir>     Search directory for locating any source files ");
		System.err.println("                         that were injected without specifying an absolute ");
		System.err.println("                         path that still exists. Can be specified multiple ");
		System.err.println("                         times.");
		System.err.println("     --title   <str>     Title to write into the HTML file");
	}
	
	/**
	 * Exit statuses are 0 for help, version or no input files, 1 for bad options, 2 when reading
	 * fails and 3 when writing fails; after a normal run main just returns.
	 */
	public static void main(String[] args) {

		CmdLineParser parser = new CmdLineParser();
		CmdLineParser.Option helpOpt = parser.addBooleanOption('h', "help");
		CmdLineParser.Option versionOpt = parser.addBooleanOption('V', "version");
		CmdLineParser.Option excludeOpt = parser.addStringOption('x', "exclude");
		CmdLineParser.Option includeOpt = parser.addStringOption('i', "include");
		CmdLineParser.Option outputOpt = parser.addStringOption('o', "output");
		CmdLineParser.Option sourceOpt = parser.addStringOption('s', "source");
		CmdLineParser.Option verbosityOpt = parser.addStringOption('v', "loglevel");
		CmdLineParser.Option titleOpt = parser.addStringOption("title");
		CmdLineParser.Option sourceEncodingOpt = parser.addStringOption("source-encoding");
		
		// On a parse error it prints usage and exits with status 1, so the parser is never used in
		// a half-parsed state.
		try {
			parser.parse(args);
		}
		catch (CmdLineParser.UnknownOptionException uoe) {
			logger.error("Unknown option: " + uoe.getOptionName());
			printUsage();
			System.exit(1);
		}
		catch (CmdLineParser.IllegalOptionValueException iove) {
			logger.error("Illegal value for option --" +iove.getOption().longForm()+": " + iove.getValue());
			printUsage();
			System.exit(1);
		}

		
		// Help and version are checked before --source-encoding and the input files, so they exit
		// with 0 even when those are bad or missing.
		if ((Boolean) parser.getOptionValue(helpOpt, Boolean.FALSE)) {
			printUsage();
			System.exit(0);
		}
		if ((Boolean) parser.getOptionValue(versionOpt, Boolean.FALSE)) {
			System.out.println(TOOL_VERSION);
			System.exit(0);
		}
		// The value defaults to utf8 and is compared in lower case, so UTF-8, utf-8 and utf8 all
		// select UTF-8 and LOCAL selects the platform encoding; any other value exits with status
		// 1.
		String sourceEncoding = ((String) parser.getOptionValue(sourceEncodingOpt));
		if (null==sourceEncoding) sourceEncoding="utf8";
		sourceEncoding = sourceEncoding.toLowerCase();
		boolean useLocalEncoding = false;
		if (sourceEncoding.equals("local")) {
			useLocalEncoding=true; 
		} else if (sourceEncoding.equals("utf-8") || sourceEncoding.equals("utf8")) {
			useLocalEncoding=false;
		} else {
			logger.error("Illegal value for option --source-encoding: "+sourceEncoding);
			printUsage();
			System.exit(1);		
		}

		// When given, the level is set both as the RALDEMEX_LOG_LEVEL system property and directly
		// on this class's logger.
		String verbosity = ((String) parser.getOptionValue(verbosityOpt));
		if (verbosity!=null) {
			System.setProperty("RALDEMEX_LOG_LEVEL", verbosity);
			logger.setThreshold(verbosity);
		}

		logger.debug("Called with arguments: "+String.join(" ", args));
		
		// Non-option arguments are coverage files or @response files; with none, usage is printed
		// and the exit status is 0, not an error.
		String[] inputFiles = parser.getRemainingArgs();
		if (inputFiles.length == 0) {
			printUsage();
			System.exit(0);
		}

		// These vectors are used with isEmpty and no null check, so an option given zero times
		// must come back as an empty vector.
		@SuppressWarnings("unchecked") Vector<String> excludes = (Vector<String>) parser.getOptionValues(excludeOpt);
		@SuppressWarnings("unchecked") Vector<String> includes = (Vector<String>) parser.getOptionValues(includeOpt);
		// Output goes to the current directory unless -o is given.
		String outputDir = (String) parser.getOptionValue(outputOpt, ".");
		
		CoverageToolMain main = new CoverageToolMain(
				new Coverage(includes, excludes, parser.getOptionValues(sourceOpt), useLocalEncoding),
				(String) parser.getOptionValue(titleOpt, "EPL Code Coverage"), useLocalEncoding);
		if (!includes.isEmpty()) logger.info("Source file include patterns: "+ includes);
		if (!excludes.isEmpty()) logger.info("Source file exclude patterns: "+ excludes);
		
		// Status 2 covers only failures that escape readFiles, such as an unreadable response
		// file; a bad coverage file is recorded and reading goes on.
		try {
			main.readFiles(inputFiles);
		} catch(IOException ioe) {
			logger.errorWithDebugStackTrace("Error reading files: ", ioe);
			System.exit(2);
		}
		// Any failure while writing output gives status 3.
		try {
			main.writeCoverage(outputDir);
		} catch(Exception e) {
			logger.errorWithDebugStackTrace("Error writing output: ", e);
			System.exit(3);
		}
		
	}

	/**
	 * Names of annotated pages this instance has already written, so two sources with the same
	 * base name get separate HTML files.
	 */
	private final Set<String> usedfilenames = new HashSet<String>();
	
	/**
	 * Formats whole-number percentages with US symbols whatever the default locale is.
	 */
	private final NumberFormat PERCENT_FORMAT;
	/**
	 * Long date and time in the default locale, used for the report timestamp and for each source
	 * file's modification time.
	 */
	private final DateFormat LONG_DATE_FORMAT = DateFormat.getDateTimeInstance(DateFormat.LONG,DateFormat.LONG);
	private final String title;
	private final boolean sourceUsesLocalEncoding;

	/**
	 * The title is trimmed before it is escaped into the HTML; allowing no fraction digits makes
	 * 66.67 print as 67.
	 */
	public CoverageToolMain(Coverage coverage, String title, boolean useLocalEncoding) {
		this.coverage = coverage;
		this.title = title.trim();
		this.sourceUsesLocalEncoding = useLocalEncoding;
	    PERCENT_FORMAT = NumberFormat.getNumberInstance(Locale.US);
	    PERCENT_FORMAT.setMaximumFractionDigits(0);
	}
	
	/** Read in a coverage file and add it to the coverage.
	 * 
	 * @param files a set of file names to read containing the coverage information (may be prefixed with @ if they are response files)
	 * @throws IOException if any of the files cannot be read
	 */
	public void readFiles(String[] files) throws IOException {
		// @ arguments are expanded first: each non-blank line of the response file, trimmed, is a
		// coverage file path. Expansion goes one level deep only, so a line that starts with @ is
		// taken as a plain path.
		List<String> coveragefiles = new ArrayList<String>();
		for (String c: files) {
			if (!c.startsWith("@")) {
				coveragefiles.add(c);
			} else {
				// The reader is closed in finally, so an IOException part-way through still
				// releases it; that exception leaves readFiles and ends the run.
				BufferedReader r = new BufferedReader(I18N.createReader(new File(c.substring(1)), false));
				try {
					String line ;
					while((line=r.readLine())!=null) {
						if (line.trim().length()>0) {
							coveragefiles.add(line.trim());
						}
					}
				} finally {
					r.close();
				}
			}
			
		}

		logger.info("Reading coverage information from " + coveragefiles.size() + " file(s)");
		// Each coverage file is read on its own: a failure is logged and stored in
		// coverage.errors, which later appear in the HTML index and the XML comment, and the next
		// file is still read.
		for (String s: coveragefiles) {
			try {
				logger.debug("Reading coverage file: " + s);
				coverage.readFile(s);
			} catch (Exception e) {
				coverage.errors.add("Failed to read file " +s+": "+ExceptionUtil.getMessageFromException(e));
				logger.errorWithDebugStackTrace("Failed to read file "+s+": ", e);
			}
		}
	}



	/**
	 * Example: 2 of 3 gives 66.67, which formats as 67, or 67% with the sign. A zero denominator,
	 * such as a file with no executable lines, gives - with the sign and an empty string without
	 * it.
	 */
	private  String formatPercentage(long numerator, long denominator, boolean percentsign) {
		if (denominator==0) return percentsign? "-":"";
		double pc =  (numerator*100.0)/denominator;
		return PERCENT_FORMAT.format(pc) + (percentsign? "%":"");
	}

	/** A rate from 0 to 1 for the XML report; with nothing valid it is 1, as Cobertura writes it. */
	private static String rate(long covered, long valid) {
		// Example: 3 covered of 4 valid gives 0.75, and 0 valid gives 1.0.
		return ""+(valid==0 ? 1.0 : 1.0*covered/valid);
	}

	/**
	 * Resolves both paths canonically, which removes .. and symlinks, then returns path relative
	 * to relativeTo; for example, relativeTo /w/out/.. and path /w/src/a.mon give src/a.mon. Any
	 * failure, such as paths on different roots, falls back to the path as given.
	 */
	private static String tryToRelativize(File path, String relativeTo) {
		try {
			return new File(relativeTo).getCanonicalFile().toPath().relativize(path.getCanonicalFile().toPath()).toString();
		} catch (Exception e) {
			return path.getPath();
		}
	}

	/**
	 * Order matters: the stylesheet is copied first, and mergeCoverageFiles must run before
	 * getCoverageFiles so that every output sees the merged data; the merged dump is written after
	 * the reports.
	 */
	public void writeCoverage(String outputDir) throws Exception {
		File outputDirFile = new File(outputDir);
		outputDirFile.mkdirs();
		// Later paths are built by joining strings, so the directory is made absolute once here.
		outputDir = outputDirFile.getAbsolutePath();
		
		logger.info("Writing coverage information to " + outputDir + " for "  + coverage.size() + " source file(s)");

		File cssFile = new File(outputDir, "coverage.css");
		// The stylesheet is a classpath resource copied over any existing file; if the resource is
		// missing, this step throws and the run ends with status 3.
		InputStream cssStream = getClass().getResourceAsStream("/coverage.css");
		try {
			Files.copy(cssStream, cssFile.toPath(),  StandardCopyOption.REPLACE_EXISTING);
		} finally {
			cssStream.close();
		}
		
		coverage.mergeCoverageFiles();
		List<CoverageFile> coverageFiles = coverage.getCoverageFiles();
		
		// One row per merged file: line and instruction percentages without the % sign (empty when
		// there is nothing to count), the executable line count, then the file name. Unlike the
		// HTML, rows are written even for sources that no longer exist.
		BufferedWriter writer = new BufferedWriter(I18N.createWriter(new File(outputDir+"/coverage_summary.csv"), false));
		try {
			writer.write("# %LinesCovered,%InstructionsCovered,ExecutableLines,SourcePath");
			writer.newLine();
			for (CoverageFile cf: coverageFiles) {
				writer.write(
						formatPercentage(cf.coveredLines(), cf.totalLines(), false) + ","+
								formatPercentage(cf.coveredInstructions(), cf.totalInstructions(), false)+","+
								cf.totalLines()+","+
								cf.getFilename());
				writer.newLine();
			}
		} finally {
			writer.close();
		}

		writeCoverageHtmlAndXml(outputDir, coverageFiles);
		
		// The merged data is written with the same .eplcoverage extension that the tool accepts as
		// input.
		writer = new BufferedWriter(I18N.createWriter(new File(outputDir, "merged.eplcoverage"), true));
		try {
			writer.write(coverage.dumpCoverageData());
		} finally {
			writer.close();
		}
		
	}

	/**
	 * & is replaced first, so the entities added for < and > are not escaped a second time.
	 */
	private static String xmlEscape(String text) {
		return text
			.replace("&", "&amp;")
			.replace("<", "&lt;")
			.replace(">", "&gt;")
		;
	}

	/**
	 * Builds a relative URI from the path with separators turned into '/', and the URI constructor
	 * percent-encodes characters such as spaces; for example, my dir\a.html becomes
	 * my%20dir/a.html. A syntax error is rethrown unchecked through ExceptionUtil.
	 */
	private static String uriEscape(File file) {
		try {
			return new URI(null,null,file.getPath().replace(File.separator, "/"),null).toString();
		} catch (URISyntaxException ex) {
			throw ExceptionUtil.propagateException(ex);
		}
	}
	
	/**
	 * Running totals for the index table and the XML header; add is called only for files whose
	 * row was written, so skipped or failed sources are not counted.
	 */
	private static class CoverageStats {
		long totalLines = 0;
		long totalCoveredLines = 0 ;
		long totalInstructions = 0 ;
		long totalCoveredInstructions = 0;
		long sourceFiles=0;
		public void add(CoverageFile cf) {
			totalLines += cf.totalLines();
			totalCoveredLines += cf.coveredLines();
			totalInstructions += cf.totalInstructions();
			totalCoveredInstructions += cf.coveredInstructions();
			sourceFiles++;
		}
	}

	/**
	 * Write the HTML file of the coverage including a link and a summary for each source file with the corresponding 
	 * files. Also write the XML significant for CI reporting.
	 * @param outputDir the directory in which coverage files are written
	 * @param coverageFiles the coverage information for the files
	 * @throws Exception if there is an exception writing to any of the files
	 */
	public void writeCoverageHtmlAndXml(String outputDir, List<CoverageFile> coverageFiles) throws Exception {
		// The index is written as UTF-8 to match its meta tag; the XML report is written from
		// inside this block after the HTML because it needs the totals gathered here.
		try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(outputDir, "index.html")), StandardCharsets.UTF_8))) {
			writer.write(
					"<!DOCTYPE html>\n"+
					"<!-- saved from url=(0014)about:internet -->\n"+
					"<html lang='en'>\n"+
					"<head><meta http-equiv='Content-Type' content='text/html;charset=UTF-8'>"+
					"<link type='text/css' rel='stylesheet' href='coverage.css'>"+
					"<title>"+xmlEscape(title)+"</title></head>\n"
					+ "<body>\n");
			writer.write("<h1>"+xmlEscape(title)+"</h1>\n");
			writer.write("<table class='coveragesummary'><thead><tr><th class='coveredlines'>Lines</th><th class='coveredinstructions'>Instructions</th><th class='sourcepath'>Source File</th></thead><tbody>\n");
			CoverageStats stats = new CoverageStats();

			String commonPrefix = "";
			// Each source is made relative to the parent of the output directory, with '/'
			// separators, so the common prefix is found the same way on every platform.
			List<String> relativizedCoverageFilenames = coverageFiles.stream().map(cf->tryToRelativize(cf.getFile(), outputDir+"/..").replace("\\", "/")).collect(Collectors.toList());
			// Example: src/a/x.mon and src/b/y.mon split into src, a, x.mon; src/ matches both and
			// is kept, and src/a/ fails, which stops the search with prefix src/.
			if (coverageFiles.size() > 1) {
				// find common prefix
				String[] firstFileParts = relativizedCoverageFilenames.get(0).split("/");
				// The loop stops before the last part, so the prefix never takes in a file name;
				// it is stored with platform separators because it is later stripped by length
				// from paths that use them.
				for (int i = 1; i < firstFileParts.length; ++i) {
					String proposedPrefix = String.join("/", Arrays.copyOf(firstFileParts, i)) + "/";
					
					if (!relativizedCoverageFilenames.stream().allMatch(f -> f.startsWith(proposedPrefix))) break;
					
					commonPrefix = proposedPrefix.replace("/", File.separator);
				}
				if (!commonPrefix.isEmpty()) {
					// Links to the shared folder by way of the output directory's parent, the same
					// base used for relativizing.
					writer.write("<p>Common path for all source files is <a href=\""+uriEscape(new File(outputDir+"/../"+commonPrefix))+"\">"+xmlEscape(commonPrefix)+"</a></p>");
				}
			}
			
			for (CoverageFile cf: coverageFiles) {
				String cvgFile;
				try {
					// Sources that no longer exist are skipped with no row and no error; an I/O
					// failure is recorded in coverage.errors, shown in the error list below, and
					// its row is left out.
					if (!cf.getFile().exists()) continue;
					cvgFile = writeAnnotatedSourceCoverageHtml(outputDir, cf);
				} catch(IOException ioe) {
					String e = "I/O error processing coverage for source file \"" + cf.getFile().getAbsolutePath()+"\": ";
					coverage.errors.add(e + ExceptionUtil.getMessageFromException(ioe));
					logger.errorWithDebugStackTrace(e, ioe);
					continue;
				}
				writer.write("<tr>");
				writer.write("<td class='coveredlines'>"+formatPercentage(cf.coveredLines(), cf.totalLines(), true)+"</td>");
				writer.write("<td class='coveredinstructions'>"+formatPercentage(cf.coveredInstructions(), cf.totalInstructions(), true)+"</td>");
				
				String filename = tryToRelativize(cf.getFile(), outputDir+"/..");
				
				writer.write("<td class='sourcepath'>");
				writer.write("<a href=\"");
				// cvgFile is a bare name in the output directory, so the link is relative to
				// index.html.
				writer.write( uriEscape(new File(cvgFile)));
				writer.write("\">");
				// Strips the common prefix by length; for example, with prefix src/, src/a/x.mon
				// is shown as a/x.mon.
				writer.write(xmlEscape(filename.substring(commonPrefix.length())));
				writer.write("</a>");
				writer.write("</td></tr>\n");
				
				stats.add(cf);
			}
			writer.write("<tr class='totals'>");
			writer.write("<td class='coveredlines'>"+formatPercentage(stats.totalCoveredLines, stats.totalLines, true)+"</td>");
			writer.write("<td class='coveredinstructions'>"+formatPercentage(stats.totalCoveredInstructions, stats.totalInstructions, true)+"</td>");
			writer.write("<td class='file'>Total</td></tr>\n");
			writer.write("</tbody></table>\n");
			// File and line counts use default-locale grouping, while percentages keep the US
			// format set in the constructor.
			NumberFormat FMT = NumberFormat.getNumberInstance(Locale.getDefault());
			FMT.setGroupingUsed(true);
			writer.write("<p class='statisticsummary'>Coverage report generated from <em class='statistic'>"+FMT.format(stats.sourceFiles)+"</em> source file(s), containing <em class='statistic'>"+FMT.format(stats.totalLines)+"</em> lines of executable code.</p>\n");
			logger.info("Coverage report generated for " + stats.sourceFiles + " source file(s)");
			// The list holds every message in coverage.errors, both from coverage files that
			// failed to read and from source pages that failed to write.
			if (coverage.errors.size()>0) {
				writer.write("<p class='errors'>Failed to generate information for " + coverage.errors.size() + " source file(s):</p><ul>\n");
				for (String e:coverage.errors) {
					writer.write("<li>"+xmlEscape(e)+"</li>\n");
				}
				writer.write("</ul>\n");
			}
			
			if (coverage.getUnusedSourceFiles()>0) {
				writer.write("<p class='errors'>Note that " + coverage.getUnusedSourceFiles() + " files found in the source search directories were never injected (see coverage log file for details).</p>\n");
			}
			
			writer.write("<hr><p class='datetime'>Report generated with Raldemex 10.15.4.1.560848 at " + LONG_DATE_FORMAT.format(new Date()) + ".</p>");

			writer.write("</body></html>\n");
			
			writeCoverageXML(outputDir, coverageFiles, stats);
		} 
	}
	/**
	 * Write the XML significant for CI reporting.
	 * @param outputDir the directory in which coverage files are written
	 * @param coverageFiles the coverage information for the files
	 * @param totals the stats for the coverage information
	 * @throws Exception if there is an exception writing to any of the files
	 */
	public void writeCoverageXML(String outputDir, List<CoverageFile> coverageFiles, CoverageStats totals) throws Exception {
		// Writes the XML report in the format named by the DTD comment below: all sources go in
		// one package named EPL, each source file becomes a class, and instruction counts are
		// reported in the branch attributes.
		try (BufferedOutputStream stream = new BufferedOutputStream(new FileOutputStream(new File(outputDir, "epl_coverage.xml")))) {
			XMLOutputFactory factory = XMLOutputFactory.newInstance();
			
			XMLStreamWriter w = factory.createXMLStreamWriter(stream);
			w.writeStartDocument();
			// Root attributes use the totals from the HTML pass, so they cover only sources whose
			// page was written, while the class elements below include every source that exists.
			w.writeStartElement("coverage");
			
			w.writeAttribute("complexity", "0"); // unknown
			w.writeAttribute("branch-rate", rate(totals.totalCoveredInstructions, totals.totalInstructions));
			w.writeAttribute("branches-covered", ""+totals.totalCoveredInstructions);
			w.writeAttribute("branches-valid", ""+totals.totalInstructions);
			w.writeAttribute("line-rate", rate(totals.totalCoveredLines, totals.totalLines));
			w.writeAttribute("lines-covered", ""+totals.totalCoveredLines);
			w.writeAttribute("lines-valid", ""+totals.totalLines);
			// The timestamp is milliseconds since the epoch at write time.
			w.writeAttribute("timestamp", String.valueOf(System.currentTimeMillis()));
			w.writeAttribute("version", "2.1.0");
			w.writeComment("\nGenerated by "+TOOL_VERSION+"\n");
			w.writeComment("\nFile format complies with https://raw.githubusercontent.com/cobertura/web/master/htdocs/xml/coverage-04.dtd\n");
			if (coverage.errors.size()>0) {
				w.writeComment("\n"+coverage.errors.size()+" non-fatal error(s) occurred during coverage reporting: "+coverage.errors.stream().map(e -> "\n   - "+e).collect(Collectors.joining()));
			}
			
			w.writeStartElement("sources");
			w.writeEndElement();
			w.writeStartElement("packages");
			w.writeStartElement("package");
			w.writeAttribute("name", "EPL");
			w.writeAttribute("branch-rate", rate(totals.totalCoveredInstructions, totals.totalInstructions));
			w.writeAttribute("line-rate", rate(totals.totalCoveredLines, totals.totalLines));
			w.writeAttribute("complexity", "0"); // unknown

			
			w.writeStartElement("classes"); // each source file is a class
			
			for (CoverageFile cf: coverageFiles) {
				logger.debug("Writing XML for "+cf.getFilename());
				// The newline is written before the existence check, so skipped sources still
				// leave a line break between elements.
				w.writeCharacters("\n");
				if (!cf.getFile().exists()) continue;
				w.writeStartElement("class");
				w.writeAttribute("branch-rate", rate(cf.coveredInstructions(), cf.totalInstructions()));
				w.writeAttribute("line-rate", rate(cf.coveredLines(), cf.totalLines()));
				w.writeAttribute("filename", cf.getFilename());
				// The class name is the path relative to the output directory's parent, with '/'
				// separators and every ../ removed; for example, ../src/a.mon becomes src/a.mon.
				w.writeAttribute("name", tryToRelativize(cf.getFile(), outputDir+"/..").replace('\\', '/').replace("../",""));
				
				w.writeEmptyElement("methods");
				
				w.writeStartElement("lines");

				// The lines with instruction data are copied into a new list, so sorting them into
				// natural order leaves the source set as it is.
				List<Integer> codeLines = new ArrayList<>(cf.getLineInstructions());
				codeLines.sort(null);  // might be unnecessary, but make the XML a bit nicer
				for (int line:codeLines) {
					int instructions = cf.getLineInstructions(line);
					// Lines with no instructions are left out.
					if (instructions==0) continue;
					int covered = cf.getLineCoveredInstructions(line);
					w.writeStartElement("line");
					w.writeAttribute("number", ""+line);
					// hits is only a 0 or 1 flag for whether any instruction on the line ran; it
					// is not a count.
					w.writeAttribute("hits", covered==0?"0":"1");
					// A line counts as a branch only when it is partly covered: with 1 of 3
					// instructions covered, integer division gives 33 and condition-coverage reads
					// 33% (1/3).
					boolean branch = covered>0 && covered<instructions;
					w.writeAttribute("branch", Boolean.toString(branch));
					if (branch) {
						// report instruction coverage as branch
						String percent = (100*covered/instructions)+"%";
						w.writeAttribute("condition-coverage", percent+" ("+covered+"/"+instructions+")");
						w.writeStartElement("conditions");
						w.writeStartElement("condition");
						w.writeAttribute("number", "0");
						w.writeAttribute("type", "jump");
						w.writeAttribute("coverage",percent);
						w.writeEndElement();
						w.writeEndElement();
					}
					
					w.writeEndElement();
				}

				// Closes lines, then the class element after it.
				w.writeEndElement();
				
				w.writeEndElement();
			}
			
			// Closes classes, package, packages and coverage, in that order.
			w.writeEndElement();
			w.writeEndElement();
			w.writeEndElement();
			w.writeEndElement();
			w.writeEndDocument();
			
			// The XML writer is closed before try-with-resources closes the underlying stream.
			w.close();
		}
	}
	
	
	private String writeAnnotatedSourceCoverageHtml(String outputDir,
			CoverageFile cf) throws IOException {
		// The page name is the base name with /, \ and : changed to _ and .html added; a repeated
		// name gets a counter, so a second Foo.mon becomes Foo.mon.2.html and a third
		// Foo.mon.3.html. The returned name is what the index links to.
		String writeFile = cf.getFile().getName().replace("/","_").replace("\\", "_").replace(":","_")+".html";
		if (usedfilenames.contains(writeFile)) {
			int i = 2;
			while (usedfilenames.contains(writeFile.replace(".html", "."+i+".html"))) i++;
			writeFile = writeFile.replace(".html", "."+i+".html");
		}
		// The name is recorded before writing, so a page that fails part-way still keeps its name
		// reserved.
		usedfilenames.add(writeFile);
		try
		(
				final BufferedWriter writer = new BufferedWriter(
						new OutputStreamWriter( 
								new FileOutputStream(new File(outputDir, writeFile)), 
								StandardCharsets.UTF_8));
							) {
			writer.write("<!DOCTYPE html>\n"
			+ "<!-- saved from url=(0014)about:internet -->\n"+
								"<html lang='en'><head><meta http-equiv='Content-Type' content='text/html;charset=UTF-8'>\n"+
								"<title>");
			writer.write(xmlEscape(cf.getFile().getName()+" - coverage"));
			writer.write("</title><link type='text/css' rel='stylesheet' href='coverage.css'></head><body>\n");
			writer.write("<h1>"+xmlEscape(cf.getFile().getName())+" - EPL Code Coverage</h1>\n");
			writer.write("<p>Source path: <a class='sourcepath' href=\"");
			// The source link is relative to the output directory, where this page is written, and
			// falls back to the raw path if relativizing fails.
			writer.write(uriEscape(new File(tryToRelativize(cf.getFile(), outputDir))));
			writer.write("\">"+xmlEscape(cf.getFile().getAbsolutePath())+"</a>");
			writer.write(" ");
			writer.write(" (last modified ");
			// lastModified returns 0 when the file's time cannot be read, which formats as the
			// epoch.
			writer.write(LONG_DATE_FORMAT.format(cf.getFile().lastModified()));
			writer.write(")</p>\n");
			writer.write("<p>");
			writer.write("<em class='statistic'>"+formatPercentage(cf.coveredLines(), cf.totalLines(), true)+"</em> of lines covered (fully or partially), ");
			writer.write("<em class='statistic'>"+formatPercentage(cf.coveredInstructions(), cf.totalInstructions(), true)+"</em> of instructions covered.");
			writer.write("</p>\n");

			writer.write("<table class='annotatedsource'>\n");
			
			// Source text is decoded according to --source-encoding: true is passed to
			// I18N.createReader unless local encoding was chosen.
			try (LineNumberReader reader = new LineNumberReader(I18N.createReader(cf.getFile(), !this.sourceUsesLocalEncoding))) {
				String line = reader.readLine();
				
				while (null != line) {
					// After readLine, getLineNumber gives the 1-based number of the line just
					// read.
					int lno = reader.getLineNumber();
					String coverageresult;
					// The checks go from strongest to weakest, so a fully covered line is never
					// shown as partly covered; lines that are neither covered nor code get nocode.
					if (cf.isCoveredCompletely(lno)) {
						coverageresult = "covered";
					} else if (cf.isCovered(lno)) {
						coverageresult = "partlycovered";
					} else if (cf.isCode(lno)) {
						coverageresult = "notcovered";
					} else {
						coverageresult = "nocode";
					}
					writer.write("<tr class='"+coverageresult+"'>");
					// Only notcovered and partlycovered lines get the (!) marker.
					writer.write("<td class='lineneedsattentiongutter'>"+(("notcovered".equals(coverageresult)||"partlycovered".equals(coverageresult))?"(!)":"")+"</td>");
					writer.write("<td class='linenumber'>"+lno+"</td>");
					writer.write("<td class='eplcode'><code>");
					
					// Keep indentation visible: spaces become non-breaking spaces and
					// each tab becomes 4 non-breaking spaces
					writer.write(xmlEscape(line).replace(" ", "&nbsp;").replace("\t", "&nbsp;&nbsp;&nbsp;&nbsp;"));
					writer.write("</code></td></tr>\n");
					line = reader.readLine();
				}
			}
			writer.write("</table></body></html>\n");
		}
		return writeFile;
	}

}
