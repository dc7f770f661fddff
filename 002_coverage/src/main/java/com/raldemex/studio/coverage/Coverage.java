package com.raldemex.studio.coverage;

import com.raldemex.util.ExceptionUtil;
import com.raldemex.util.I18N;
import com.raldemex.util.Logger;

import java.io.File;
import java.io.IOException;
import java.io.LineNumberReader;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Collects coverage data from one or more coverage files and applies the include/exclude globs. It
 * then merges entries whose source contents match. The caches below live only as long as one
 * instance.
 */
public class Coverage {
	private static final Logger LOGGER = Logger.getLogger(Coverage.class);
	
	/**
	 * Key for one source position. Equality needs both the filename and the line, so it can key
	 * the mapping table and its sets.
	 */
	private static class FilenameLine {
		String filename;
		int line;
		public FilenameLine(String f, int l) {
			filename=f;
			line=l;
		}
		@Override
		public int hashCode() {
			return filename.hashCode()+line;
		}
		@Override
		public boolean equals(Object other) {
			if (other instanceof FilenameLine) {
				FilenameLine fl = (FilenameLine)other;
				return filename.equals(fl.filename) && line==fl.line;
			} else {
				return false;
			}
		}

	}
	
	/**
	 * Orders by filename with a US-locale collator, so sorted output does not depend on HashMap
	 * order or the platform locale.
	 */
	private static Comparator<CoverageFile> COMPARATOR = new Comparator<CoverageFile>() {
			@Override
			public int compare(CoverageFile o1, CoverageFile o2) {
				return Collator.getInstance(Locale.US).compare(o1.getFilename(), o2.getFilename());
			}
		};
	/** Virtual "map" from file source name (not including the CDP prefix or line number) to instances of CoverageFile. */
	final Map<String, CoverageFile> files = new HashMap<>();
	/** Map from filename to MD5 hash. */
	final Map<String, String> coveredMD5Hashes = new HashMap<>();
	
	/** Cache of which monitor files are included (if true) or excluded (null) from this coverage object. 
	 * This persists between different merged coverage files. 
	 * Files not in here have never been considered.
	 * the exclude/include list is not allowed to use "..", so the absolute path will always be all we need for matching.
	 * This map is absolute path to true when included in coverage report, or absolute path to null when not included.
	 */
	private final Map<String, Boolean> includedFiles = new HashMap<>();
	private final List<String> sourceSearchDirs;
	/**
	 * Maps a source position to the other positions that receive the same CODE/EXEC records. It is
	 * filled from MAPPING files, so a MAPPING file only affects COVERAGE files read after it.
	 */
	private final Map<FilenameLine, Set<FilenameLine>> mapping = new HashMap<>();
	private final List<PathMatcher> excludeMatchers;
	private final List<PathMatcher> includeMatchers;
	/** Whether to assume the sources in the sourceSearchDirs are encoded in the platform default encoding instead of UTF-8. */
	private final boolean sourceUsesLocalEncoding;

	/**
	 * @param includes
	 *            List of include filters, in Glob format as per FileSystem.getPathMatcher, must either be absolute paths or relative to the current working directory (cannot use .. in a relative path)
	 * @param excludes
	 *            List of exclude filters to not to save coverage data for
	 * @param sourceDirs
	 *            The list of locations where EPL source files are searched
	 *            for
	 */
	public Coverage(Collection<String> includes, Collection<String> excludes, List<String> sourceDirs, boolean useLocalEncoding) {
		this.sourceSearchDirs = sourceDirs;
		this.sourceUsesLocalEncoding = useLocalEncoding;
		this.excludeMatchers = new ArrayList<>();
		this.includeMatchers = new ArrayList<>();
		// mode and lastPattern only feed the error message. A bad glob ends the process with exit
		// code 1 instead of throwing to the caller.
		String mode = "excludes";
		String lastPattern = "?";
		try {
			for (String pattern: excludes) {
				lastPattern = pattern;
				this.excludeMatchers.add(createGlobMatcher(lastPattern));
			}
			mode = "includes";
			for (String pattern: includes) {
				lastPattern = pattern;
				this.includeMatchers.add(createGlobMatcher(lastPattern));
			}
		} catch (Exception e) {
			LOGGER.error("Invalid "+mode+" argument '"+lastPattern+"': "+ExceptionUtil.getMessageFromException(e));
			System.exit(1);
		}		
	}

	/**
	 * Create a glob matcher in absolute form.
	 */
	PathMatcher createGlobMatcher(String path) {
		// Absolute patterns are canonicalized so they line up with the canonicalized filenames
		// that are later passed to shouldSkip.
		if (new File(path).isAbsolute()) {
			path = canonicalizePath(path);
		} else {
			if (path.replace("\\", "//").contains("/../")) {
				throw new IllegalArgumentException("Cannot use \"..\" in a relative include/exclude path");
			}
			// nothing to do if it's relative to the cwd and does not contain ..
		}
		return FileSystems.getDefault().getPathMatcher("glob:"+path.replace("\\", "/")); // always use forward slashes internally, because matchers don't like backslashes
	}

	/** skip based on exclude/includes lists. Results are cached in includedFiles. */
	private boolean shouldSkip(String srcFilename) {
		// The cached value is true when included and null when skipped. containsKey is needed
		// because a skipped file maps to null.
		if (includedFiles.containsKey(srcFilename)) {
			return (null==includedFiles.get(srcFilename));
		}
		
		Path pathOfFile = new File(srcFilename).getAbsoluteFile().toPath();
		boolean skip = false;
		int n = 0;
		// Excludes are checked first and win over includes. n only gives the 1-based rule number
		// for the debug log.
		for (PathMatcher exclude: excludeMatchers) {
			n++;
			if (exclude.matches(pathOfFile)) {
				skip = true;
				LOGGER.debug("Skipping file '"+pathOfFile+"' due to exclude rule #"+(n));
				break;
			}
		}
		// An empty include list means everything not excluded is included. Otherwise a file must
		// match at least one include.
		if (!skip && !this.includeMatchers.isEmpty()) {
			skip=true;
			for (PathMatcher include: this.includeMatchers) {
				if (include.matches(pathOfFile)) {
					skip = false;
					break;
				}
			}
			if (skip) {
				LOGGER.debug("Skipping file '"+pathOfFile+"' due to not matching any include rules");
			}
		}
		
		includedFiles.put(srcFilename, (skip)?null:true);
		return skip;
	}

	final Map<String, String> canonicalPathCache = new HashMap<>();
	/**
	 * Returns the canonical path with forward slashes, for example "C:\a\..\b.mon" gives
	 * "C:/b.mon". Results are cached per input string, including the absolute-path fallback, so
	 * each distinct string hits the filesystem at most once.
	 */
	String canonicalizePath(String srcFilename) {
		if (!canonicalPathCache.containsKey(srcFilename)) {
			try {
				canonicalPathCache.put(srcFilename, new File(srcFilename.replace("\\", "/")).getCanonicalPath().replace(File.separator, "/"));
			} catch (IOException e) {
				LOGGER.debug("Cannot canonicalize path: "+srcFilename+": "+e);
				canonicalPathCache.put(srcFilename, new File(srcFilename).getAbsolutePath().replace(File.separator, "/"));
				// Fall back to the absolute path rather than failing just because we can't canonicalize
			}
			LOGGER.trace("Canonicalized path to: "+canonicalPathCache.get(srcFilename));
		}
		return canonicalPathCache.get(srcFilename);
	}


	/** 
	 * Read the coverage and mapping data from a given coverage file.
	 *  
	 *  Any mapping files included in the input will be handled too. 
	 */
	public void readFile(String filename) throws IOException {
		// The first line is the file type header (COVERAGE... or MAPPING...). An empty file gives
		// a null header and a null first line, so the loop never runs.
		LineNumberReader reader = new LineNumberReader(I18N.createReader(new File(filename),false));
		try {
			String fileType = reader.readLine();
			String line = reader.readLine();
			
			while(line!=null) {
				if (!line.equals("")) {
					// A COVERAGE line is "TYPE,line,id,filename" with an optional fifth field. A
					// MAPPING line is "fromFile,fromLine,toFile,toLine".
					StringTokenizer tkn = new StringTokenizer(line, ",");
					if (fileType.startsWith("COVERAGE")) {
						String type = tkn.nextToken();
						if ("EXEC".equals(type) || "CODE".equals(type)) {
							int lineNumber = Integer.parseInt(tkn.nextToken());
							int id = Integer.parseInt(tkn.nextToken());
							String srcFilename = null;
							// A missing filename token throws. The next line must be read before
							// continue, or the loop would process the same line forever.
							try {
								srcFilename = tkn.nextToken();
							} catch (Exception ex) {
								// ignore blank source filename i.e. empty monitors
								line = reader.readLine();
								continue;
							}
							// For "dir/x.cdp/inner.mon", include/exclude is decided on
							// "dir/x.cdp/". Only "inner.mon" is kept as the source filename.
							String CDP_SUFFIX = ".cdp/";
							if (srcFilename.contains(CDP_SUFFIX)) {
								String cdp = srcFilename.substring(0, srcFilename.indexOf(CDP_SUFFIX)+CDP_SUFFIX.length());
								String mon = srcFilename.substring(srcFilename.indexOf(CDP_SUFFIX)+CDP_SUFFIX.length());
								if (shouldSkip(canonicalizePath(cdp))) { // canonicalize it here so we don't have to do it twice
									LOGGER.debug("Skipping CDP file: "+srcFilename);
									line = reader.readLine();
									continue;
								} else {
									LOGGER.trace("Removing CDP path from filename: "+srcFilename);
								}
								srcFilename=mon;
							}

							srcFilename = canonicalizePath(srcFilename);
							// A CODE record at line -1 carries the MD5 of the whole source file
							// instead of an instruction. An empty hash field is not stored.
							if (lineNumber==-1 && "CODE".equals(type)) {
								String md5Hash = tkn.nextToken();
								if (!md5Hash.isEmpty()) coveredMD5Hashes.put(srcFilename, md5Hash);
							} else {
								FilenameLine src = new FilenameLine(srcFilename, lineNumber);
								handleReport(src, id, type);
								// The record is also applied to every position that MAPPING data
								// links to this one.
								if (mapping.containsKey(src)) {
									for (FilenameLine target : mapping.get(src)) {
										handleReport(target, id, type);
									}
								}
							}
						} // else ignore unknown line
					} else if (fileType.startsWith("MAPPING")) {
						String fromFile = tkn.nextToken();
						if (fromFile.contains(".cdp")) { // strip any CDP prefix
							fromFile=fromFile.replaceAll(".*.cdp/","");
						}
						int fromLine= Integer.parseInt(tkn.nextToken());
						String toFile = tkn.nextToken();
						int toLine = Integer.parseInt(tkn.nextToken());
						// Canonicalized like the COVERAGE filenames, so that their lookups find it.
						FilenameLine src = new FilenameLine(canonicalizePath(fromFile), fromLine);
						// Repeated mappings collapse because the targets are kept in a set.
						if (!mapping.containsKey(src)) {
							mapping.put(src, new HashSet<FilenameLine>());
						}
						mapping.get(src).add(new FilenameLine(canonicalizePath(toFile), toLine));
					} else {
						LOGGER.error("Ignoring coverage file of unknown type: " + filename);
					}
					
				}
				line = reader.readLine();
			}
		} finally {
			reader.close();
		}
	}
	
	/**
	 * Errors are kept for the caller as well as logged.
	 */
	final List<String> errors = new ArrayList<>();
	
	private void error(String msg) {
		errors.add(msg);
		LOGGER.error(msg);
	}

	public int size() {
		return files.size();
	}

	private Set<String> foundSourceDirFilenamesUnused = new HashSet<>();
	public int getUnusedSourceFiles() {
		return foundSourceDirFilenamesUnused.size();
	}
	
	List<CoverageFile> getCoverageFiles() {
		List<CoverageFile> result = new ArrayList<>(files.values());
		Collections.sort(result, COMPARATOR);
		return result;
	}

	public String dumpCoverageData() {
		StringBuilder sb = new StringBuilder();
		List<CoverageFile> fileList = getCoverageFiles();
		// readFile treats this first line as the file type, so it must start with COVERAGE for a
		// written file to be read back.
		sb.append("COVERAGE_RALDEMEX_EPL,10.15.4.1.560848,# Generated by Raldemex coverage tool. Internal file format subject to change at any time.\n");
		// coverage summary
		for (CoverageFile cf : fileList) {
			sb.append(cf.getCoverageData());
		}
		
		// MD5 hashes are right at the end
		for (CoverageFile cf : fileList) {
			String hash = coveredMD5Hashes.get(cf.getFilename());
			if (hash!=null) {
				sb.append("CODE,-1,-1,"+cf.getFilename()+","+hash+"\n");
			}
		}
		
		// This only checks the case where hashes were known and files were written but no hash
		// line came out. It is skipped in compatibility mode.
		if (!sb.toString().contains("CODE,-1,") && !coveredMD5Hashes.isEmpty() && !fileList.isEmpty() && !noHashesCompatibilityMode) {
			LOGGER.error("Internal error - failed to write any MD5 hashes to merged coverage file; data is: "+coveredMD5Hashes);
		}
		return sb.toString();
	}
	
	/** Record a coverage point. */
	private void handleReport(FilenameLine fl, int id, String type) {
		String srcFilename = fl.filename;
		int lineNumber = fl.line;

		// A CoverageFile is created on the first record for a filename.
		if (!files.containsKey(srcFilename)) {
			files.put(srcFilename, new CoverageFile(srcFilename));
		}

		files.get(srcFilename).record(type, lineNumber, id);
	}
	
	private boolean noHashesCompatibilityMode = false;
	/**
	 * This key matches coverage data to source-directory files. Examples are "<md5>:foo.mon", or
	 * just "foo.mon" without a hash. Same-named files in different directories share a key
	 * whenever the hashes match or are absent.
	 */
	String getKeyForFile(String monFilename, String md5Hash) {
		if (noHashesCompatibilityMode || md5Hash==null) {
			// key by filename (without path) only
			return new File(monFilename).getName();
		} else {
			// key by MD5 hash of the contents but also including the filename
			return md5Hash+":"+new File(monFilename).getName();
		}
	}
	
	/** Merge coverage data according to any --source-search-dir and save the source files. */
	public void mergeCoverageFiles() {
		List<CoverageFile> sortedFiles = new ArrayList<>(files.values());
		Collections.sort(sortedFiles, COMPARATOR);
		// One valid file without a hash switches every file to name-only keys. That keeps both
		// sides of the lookup comparable.
		noHashesCompatibilityMode = false;
		for (CoverageFile f: sortedFiles) {
			if (!f.isValid()) continue;
			if (coveredMD5Hashes.get(f.getFilename())==null) {
				LOGGER.warn("Falling back to compatibility mode as MD5 hash not found for '"+f.getFilename()+"'; consider upgrading the version of the correlator that generated the coverage files");
				noHashesCompatibilityMode = true;
				break;
			}
		}

		// Key (see getKeyForFile) -> filename of the first matching source dir file
		Map<String, String> foundSourceDirFilenamesByKey = new HashMap<>();
		Map<String, Boolean> foundSourceDirFilenamesByName = new HashMap<>(); // true if we've already logged a warning for this filename
		for (String searchdirString : sourceSearchDirs) {
			for (String srcFile : findSourcesUnderDir(searchdirString)) {
				srcFile = canonicalizePath(srcFile);
				// putIfAbsent keeps the first match. Search dirs go in their given order and each
				// dir's files are sorted, so the choice is deterministic.
				foundSourceDirFilenamesByKey.putIfAbsent(getKeyForFile(srcFile, calculateMD5(srcFile, sourceUsesLocalEncoding)), srcFile);
				// false means no "same name, different contents" warning has been logged yet for
				// this name.
				foundSourceDirFilenamesByName.put(new File(srcFile).getName(), false);
			}
		}
		foundSourceDirFilenamesUnused.addAll(foundSourceDirFilenamesByKey.values());

		Map<String, CoverageFile> mergedCoverage = new LinkedHashMap<>();
		for (CoverageFile f : sortedFiles) {
			if (!f.isValid()) {
				error("Ignoring invalid coverage data for source file that has no instructions: "+f.getFilename());
				continue;
			}
			
			// find the nicest filename - we prefer identical content (by hash) + same filename from source dir
			String key = getKeyForFile(f.getFilename(), coveredMD5Hashes.get(f.getFilename()));
			String filenameFromSourceDir = foundSourceDirFilenamesByKey.get(key);

			CoverageFile alreadyAdded = mergedCoverage.get(key);
			if (alreadyAdded!=null) {
				// Identical instructions under one key are merged into the first file seen, and f
				// itself is dropped.
				if (alreadyAdded.hasSameInstructionsAs(f)) {
					// merge overlapping coverage
					alreadyAdded.addCoverageDataFrom(f);
					// An existing path is preferred over a missing one when merging.
					if (!alreadyAdded.exists() && f.exists()) {
						LOGGER.debug("Rewriting to use filename that exists instead of one that does not: "+alreadyAdded.getFilename()+" -> "+f.getFilename());
						alreadyAdded.setFile(f.getFile());
						continue;
					} else {
						LOGGER.debug("Merging coverage data between EPL files with same contents: "+f.getFilename()+" -> "+alreadyAdded.getFilename());
						continue;
					}
				} else {
					// Same key but different instructions, so keep them apart under a distinct key
					LOGGER.info("Coverage files with same name have different instructions - treating as separate files: "+f.getFilename()+" and "+alreadyAdded.getFilename());
					// The identity hash prefix gives a key distinct from the plain one. The
					// source-dir filename is dropped, so this file keeps its own path.
					key = f.hashCode() + ":" + key;
					filenameFromSourceDir = null;
				}
			}
			
			// move path if appropriate
			if (filenameFromSourceDir != null) { // would only be non-null if not already added
				foundSourceDirFilenamesUnused.remove(filenameFromSourceDir);
				if (!filenameFromSourceDir.equals(f.getFilename())) { 
					LOGGER.debug("Rewriting to use filename with same hash from the source dir: "+f.getFilename()+" -> "+filenameFromSourceDir);
					
					// The hash is carried over to the new filename, because dumpCoverageData looks
					// hashes up by getFilename.
					coveredMD5Hashes.putIfAbsent(filenameFromSourceDir, coveredMD5Hashes.get(f.getFilename()));
					f.setFile(new File(filenameFromSourceDir));
				}				
			} else {
				
				// does it fail settings?
				if (shouldSkip(f.getFilename())) {
					Boolean loggedSourceWithSameName = foundSourceDirFilenamesByName.get(new File(f.getFilename()).getName());
					if (loggedSourceWithSameName==Boolean.FALSE) {
						foundSourceDirFilenamesByName.put(new File(f.getFilename()).getName(), true);
						LOGGER.warn("Skipped path has the same filename but different binary contents to a file in one of the source directories: "+f.getFilename());
					}
					continue;
				}
			}
			
			
			mergedCoverage.put(key, f);
		}

		// We have now decided what set of files to include in the merged coverage report
		// and where each file will be found
		files.clear();
		for (CoverageFile f : mergedCoverage.values()) {
			if (!f.exists()) {
				error("Cannot find source file: \""+f.getFile().getAbsolutePath()+"\"");
			}
			files.put(f.getFilename(), f);
		}
		
		List<String> foundSourceDirFilenamesUnusedSorted = new ArrayList<>(foundSourceDirFilenamesUnused);
		Collections.sort(foundSourceDirFilenamesUnusedSorted);
		for (String f : foundSourceDirFilenamesUnusedSorted) {
			LOGGER.warn("File from source directory was never injected: "+new File(f).getAbsolutePath());
		}
	}

	/** Find all the .mon and .qry files under this searchdir that are not skipped by the include/exclude rules. */
	List<String> findSourcesUnderDir(String searchdirString) {
		List<String> files = new ArrayList<>();
		long time = System.currentTimeMillis();
		File searchdir = new File(canonicalizePath(searchdirString));
		LOGGER.info("Searching source directory: "+searchdir.getPath());

		try {
			if (!searchdir.exists()) throw new IOException("Directory does not exist");
			Files.walkFileTree(searchdir.toPath(), new FileVisitor<Path> () {
				@Override
				public FileVisitResult visitFile(Path p, BasicFileAttributes attrs) throws IOException {
					if (!(p.toString().endsWith(".mon") || p.toString().endsWith(".qry"))) {
						return FileVisitResult.CONTINUE;
					}
					File f = new File(canonicalizePath(p.toFile().getAbsolutePath())); // dereference symlinks
					if (shouldSkip(f.getPath())) return FileVisitResult.CONTINUE;
					files.add(f.getPath());
					
					
					return FileVisitResult.CONTINUE;
				}
				@Override
				public FileVisitResult visitFileFailed(Path dir, IOException e) throws IOException {
					// May be bad symlink or permission issues
					LOGGER.warn("  Failed to visit source path "+dir+": "+ExceptionUtil.getMessageFromException(e));
					return FileVisitResult.CONTINUE;
				}
				@Override
				public FileVisitResult postVisitDirectory(Path dir, IOException e) throws IOException {
					return FileVisitResult.CONTINUE;
				}
				@Override
				public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
					for (PathMatcher exclude: Coverage.this.excludeMatchers) {
						if (exclude.matches(dir) || exclude.matches(dir.resolve("___some_fake_subdir_to_match_slash_double_star_suffix"))) {
							LOGGER.info("  Ignoring excluded source directory: "+dir);
							return FileVisitResult.SKIP_SUBTREE;
						}
					}
					return FileVisitResult.CONTINUE;
				}
			});
			// This is integer division, so a search under one second logs 0.
			time = (System.currentTimeMillis() - time)/1000;
			LOGGER.info("  Found " + files.size() + " source files in " + time + " seconds");
		} catch (IOException e) {
			LOGGER.errorWithDebugStackTrace("Failed to search source directory '"+searchdir + "': ", e);
			this.errors.add("Source directory could not be searched: " + ExceptionUtil.getMessageFromException(e));
		}
		
		// for consistent ordering in logs and part of ensuring deterministic output
		Collections.sort(files);
		for (String f: files) {
			LOGGER.debug("  " + f);
		}
		return files;
	}
	
	/**Read bytes from the file path; if they start with a UTF-8 BOM then don't include the BOM.
	If the sources use the local encoding and it's not UTF-8, convert the contents to UTF-8.
	*/
	static byte[] readBytesFromFile(Path filePath, boolean sourceUsesLocalEncoding) throws IOException {
		byte fileContent[] = Files.readAllBytes(filePath);
		// A file with a BOM is returned straight away, with no encoding conversion.
		if (fileContent.length>=3 && fileContent[0]==(byte)0xEF && fileContent[1]==(byte)0xBB && fileContent[2]==(byte)0xBF) {
			//skip BOM present in UTF-8 encoded files
			return Arrays.copyOfRange(fileContent, 3, fileContent.length);
		}
		// Content is re-encoded so the hash is over UTF-8 bytes whatever the platform default
		// charset is.
		if (sourceUsesLocalEncoding && !Charset.defaultCharset().equals(StandardCharsets.UTF_8)) {
			return (new String(fileContent, Charset.defaultCharset())).getBytes(StandardCharsets.UTF_8);
		}
		return fileContent;
	}
	
	static String calculateMD5(String path, boolean sourceUsesLocalEncoding) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(readBytesFromFile(Paths.get(path), sourceUsesLocalEncoding));
			// %032x keeps leading zeros, so the result is always 32 hex digits. A digest starting
			// with byte 0x0a gives "0a...".
			return String.format("%032x", new BigInteger(1,md.digest())); // 1 means force unsigned / positive
		} catch (NoSuchAlgorithmException ex) {
			throw new RuntimeException(ex); // should never happen
		} catch (IOException ex) {
			LOGGER.error("Cannot calculate hash of source file '"+path+"': "+ExceptionUtil.getMessageFromException(ex));
			// On a read failure the file still gets a key, built from this non-hex value.
			return "???";
		}
	}
	
}
