package com.raldemex.studio.coverage;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Coverage for one source file. It records which instruction ids exist per line (CODE) and which
 * ran (EXEC). Counts are of distinct ids, since ids are kept in sets.
 */
public class CoverageFile  {
	/** Map from line number to the instruction numbers on that line that actually ran */
	final Map<Integer, Set<Integer>> coveredLines = new HashMap<Integer, Set<Integer>>();
	/** Map from line number to the instruction numbers on that line */
	private final Map<Integer, Set<Integer>> isCodeLines = new HashMap<Integer, Set<Integer>>();
	
	private File file;
	private boolean cachedExists; // cache of file existence, to avoid lots of fileIO
	public CoverageFile(String filename) {
		setFile(filename==null?null:new File(filename));
	}

	public boolean isCovered(int lineNumber) {
		return coveredLines.containsKey(lineNumber);
	}

	public boolean isCoveredCompletely(int lineNumber) {
		// Expects every covered line to also have CODE entries, because isCodeLines.get is used
		// unchecked.
		return coveredLines.containsKey(lineNumber)
			&& coveredLines.get(lineNumber).size()==isCodeLines.get(lineNumber).size();
	}

	public boolean isCode(int lineNumber) {
		return isCodeLines.containsKey(lineNumber);
	}

	public Set<Integer> getLineInstructions() {
		return isCodeLines.keySet();
	}
	
	/** Get the number of bytecode instructions which are present at this line number */
	public int getLineInstructions(int lineNumber) {
		// Only for lines where isCode is true. Other lines have no entry.
		return isCodeLines.get(lineNumber).size();
	}
	
	/** Get the number of bytecode instructions which were actually executed at this line number */
	public int getLineCoveredInstructions(int lineNumber) {
		// An uncovered line counts as 0 instead of failing.
		return coveredLines.getOrDefault(lineNumber, Collections.emptySet()).size();
	}

	/** Get the total number of lines containing code. */
	public int totalLines() {
		return isCodeLines.size();
	}
	
	/** Get the number of executed lines. */
	public int coveredLines() {
		return coveredLines.size();
	}
	
	/** Get the number of instructions. */
	public long totalInstructions() {
		return countInstructions(isCodeLines);
	}
	
	/** Get the number of executed instructions. */
	public long coveredInstructions() {
		return countInstructions(coveredLines);
	}

	/** Returns whether this is a valid file which can be included in the coverage report. */
	public boolean isValid() {
		// Valid needs at least one CODE record and a file to be set.
		return totalInstructions() > 0 && totalLines() > 0 && getFilename()!=null;
	}
	
	/** Get the filename as a convenient string. Note that comparison of instances of CoverageFile should use getFile instead!
	 * Null if no file has been set.
	 * The returned string uses Unix separators.
	 */
	public String getFilename() {
		return (file==null)?null:file.getPath().replace('\\','/');
	}
	public File getFile() {
		return file;
	}
	/** Set/unset the file - may be null. */
	public void setFile(File newFile) {
		this.file = newFile;
		// Existence is checked once here. Later changes on disk are not seen by exists().
		this.cachedExists = this.file!=null && this.file.exists();
	}

	private static long countInstructions(Map<Integer, Set<Integer>> data) {
		long r = 0;
		for (Set<Integer> instructions: data.values()) {
			r += instructions.size();
		}
		return r;
	}
	
	/** @param id the bytecode instruction id. */
	public CoverageFile record(String type, int lineNumber, int id) {
		// Any type other than "EXEC" is recorded as code.
		if (type.equals("EXEC"))
			populate(coveredLines, lineNumber, id);
		else
			populate(isCodeLines, lineNumber, id);
		return this;
	}

	private void populate(Map<Integer, Set<Integer>> map, int lineNumber, int id) {
		if (!map.containsKey(lineNumber)) {
			map.put(lineNumber, new HashSet<Integer>());
		}
		map.get(lineNumber).add(id);
	}
	
	/** Whether the CoverageFile's path existed at the time that it was set. */
	public boolean exists() {
		return this.cachedExists;
	}
	
	/** Whether this CoverageFile contains the same coverable instructions as the specified one - if so they should be able to be merged with the method addCoverageDataFrom. */
	public boolean hasSameInstructionsAs(CoverageFile other) {
		// Only the line-to-id sets of CODE data are compared. EXEC data plays no part.
		return (this.isCodeLines.equals(other.isCodeLines));
	}
	
	/** Take some coverage data from this file (presumably an alternative instance) and add it to this CoverageFile.
	 * This is idempotent - the same coverage data can be added multiple times, but will only be recorded once.
	 * @throws RuntimeException if the supplied other file is not a CoverageFile that corresponds with this one - see {@link CoverageFile#hasSameInstructionsAs(CoverageFile)}.
	 * */
	public void addCoverageDataFrom(CoverageFile other) {
		if (!this.hasSameInstructionsAs(other)) throw new RuntimeException("Unexpected mismatch in instructions from supposedly binary identical files "+this+" and "+other);
		for (Map.Entry<Integer, Set<Integer>> line: other.coveredLines.entrySet()) {
			// The set union makes repeated merges of the same data idempotent.
			coveredLines.computeIfAbsent(line.getKey(), l -> new HashSet<>()).addAll(line.getValue());
		}
	}

	String coveredLinesToString() {
		return coveredLines.toString();
	}
	
	public String getCoverageData() {
		StringBuilder sb = new StringBuilder();
		// Emits one line per id, with all CODE lines before EXEC lines. Order within each group
		// follows HashMap iteration.
		for (Integer l: isCodeLines.keySet()) {
			for (Integer i: isCodeLines.get(l)) {
				sb.append("CODE,");
				sb.append(l.toString());
				sb.append(",");
				sb.append(i.toString());
				sb.append(",");
				sb.append(getFilename());
				sb.append("\n");
			}
		}
		for (Integer l: coveredLines.keySet()) {
			for (Integer i: coveredLines.get(l)) {
				sb.append("EXEC,");
				sb.append(l.toString());
				sb.append(",");
				sb.append(i.toString());
				sb.append(",");
				sb.append(getFilename());
				sb.append("\n");
			}
		}
		return sb.toString();
	}
	
	@Override
	public String toString() {
		// Requires a file to be set.
		return file.getPath().replace('\\','/')+"(covered="+coveredLinesToString()+")";
	}
	
}
