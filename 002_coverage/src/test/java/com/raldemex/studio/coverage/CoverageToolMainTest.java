package com.raldemex.studio.coverage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CoverageToolMainTest {
	@TempDir Path tmp;
	String dir;

	@BeforeEach void realPath() throws IOException {
		dir = tmp.toRealPath().toString().replace(File.separatorChar, '/');
	}

	private String write(String name, String... lines) throws IOException {
		Path p = tmp.resolve(name);
		Files.createDirectories(p.getParent());
		Files.write(p, (String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
		return p.toString();
	}

	private static String md5(String file) {
		return Coverage.calculateMD5(file, false);
	}

	private static Coverage coverage(List<String> includes, List<String> excludes, String... sourceDirs) {
		return new Coverage(includes, excludes, Arrays.asList(sourceDirs), false);
	}

	private static String summary(Coverage c) {
		c.mergeCoverageFiles();
		return c.getCoverageFiles().stream().map(f -> f.getFilename() + " " + f.coveredLines() + "/" + f.totalLines()
				+ " " + f.coveredInstructions() + "/" + f.totalInstructions()).collect(Collectors.joining("\n"));
	}

	@Test void reportFromCoverageAndResponseFiles() throws Exception {
		String a = write("src/A.mon", "monitor A {", "  action onload() {", "    on all E() { log \"x\"; }", "  }", "}");
		String b = write("src/b/B.mon", "monitor B {", "  action onload() {}", "}");
		String run1 = write("run1.eplcoverage", "COVERAGE,1",
				"CODE,2,1," + a, "CODE,3,2," + a, "CODE,3,3," + a, "EXEC,2,1," + a, "EXEC,3,2," + a, "CODE,-1,-1," + a + "," + md5(a));
		String run2 = write("run2.eplcoverage", "COVERAGE,1",
				"CODE,2,1," + b, "CODE,-1,-1," + b + "," + md5(b));
		String response = write("files.txt", "", "  " + run2 + "  ", "");
		String out = tmp.resolve("report").toString();

		CoverageToolMain.main(new String[] {"-o", out, "-s", tmp.resolve("src").toString(), "--title", "My <Report>", run1, "@" + response});

		assertEquals(Arrays.asList("# %LinesCovered,%InstructionsCovered,ExecutableLines,SourcePath",
				"100,67,2," + dir + "/src/A.mon", "0,0,1," + dir + "/src/b/B.mon"),
				Files.readAllLines(tmp.resolve("report/coverage_summary.csv")));
		String xml = new String(Files.readAllBytes(tmp.resolve("report/epl_coverage.xml")), StandardCharsets.UTF_8);
		assertTrue(xml.contains("lines-covered=\"2\" lines-valid=\"3\""), xml);
		assertTrue(xml.contains("branches-covered=\"2\" branches-valid=\"4\""), xml);
		assertTrue(xml.contains("<line number=\"3\" hits=\"1\" branch=\"true\" condition-coverage=\"50% (1/2)\">"), xml);
		assertTrue(xml.contains("name=\"src/b/B.mon\"><methods/><lines><line number=\"2\" hits=\"0\" branch=\"false\">"), xml);
		String index = new String(Files.readAllBytes(tmp.resolve("report/index.html")), StandardCharsets.UTF_8);
		assertTrue(index.contains("<h1>My &lt;Report&gt;</h1>") && index.contains("<a href=\"A.mon.html\">A.mon</a>"), index);
		assertFalse(index.contains("never injected"), index);
		String page = new String(Files.readAllBytes(tmp.resolve("report/A.mon.html")), StandardCharsets.UTF_8);
		assertTrue(page.contains("<tr class='partlycovered'><td class='lineneedsattentiongutter'>(!)</td><td class='linenumber'>3</td>"), page);
		assertTrue(Files.size(tmp.resolve("report/coverage.css")) > 0);

		Coverage merged = coverage(Collections.emptyList(), Collections.emptyList());
		merged.readFile(tmp.resolve("report/merged.eplcoverage").toString());
		assertEquals(dir + "/src/A.mon 2/2 2/3\n" + dir + "/src/b/B.mon 0/1 0/1", summary(merged));
	}

	@Test void unreadableCoverageFileIsListedAmongTheErrors() throws Exception {
		Coverage c = coverage(Collections.emptyList(), Collections.emptyList());
		CoverageToolMain main = new CoverageToolMain(c, "t", false);
		main.readFiles(new String[] {tmp.resolve("missing.eplcoverage").toString()});
		main.writeCoverage(tmp.resolve("report").toString());
		String index = new String(Files.readAllBytes(tmp.resolve("report/index.html")), StandardCharsets.UTF_8);
		assertTrue(index.contains("<li>Failed to read file " + tmp.resolve("missing.eplcoverage")), index);
	}

	@Test void excludeWinsOverIncludeAndCdpPrefixIsFilteredAndStripped() throws Exception {
		String cov = write("c.eplcoverage", "COVERAGE,1",
				"CODE,1,1," + dir + "/keep/A.mon", "CODE,1,1," + dir + "/keep/skip/B.mon", "CODE,1,1," + dir + "/other/C.qry",
				"CODE,1,1," + dir + "/lib.cdp/Inner.mon", "CODE,1,1," + dir + "/keep/skip.cdp/Hidden.mon");
		// A .cdp is filtered by its own path when read, and its entries by their stripped names when merged.
		Coverage c = coverage(Arrays.asList(dir + "/keep/**", "**/*.cdp", "**/Inner.mon"), Arrays.asList("**/skip/**", "**/skip.cdp"));
		c.readFile(cov);
		String cwd = new File("").getAbsoluteFile().toPath().toRealPath().toString().replace(File.separatorChar, '/');
		List<String> kept = Arrays.asList(summary(c).split("\n"));
		Collections.sort(kept);
		assertEquals(Arrays.asList(cwd + "/Inner.mon 0/1 0/1", dir + "/keep/A.mon 0/1 0/1").stream().sorted().collect(Collectors.toList()), kept);
	}

	@Test void mappingCopiesRecordsToTheMappedLines() throws Exception {
		String a = dir + "/A.mon";
		String map = write("m.eplcoverage", "MAPPING,1", a + ",2," + a + ",7", a + ",2," + a + ",8");
		String cov = write("c.eplcoverage", "COVERAGE,1", "CODE,2,1," + a, "EXEC,2,1," + a, "CODE,3,2," + a);
		Coverage c = coverage(Collections.emptyList(), Collections.emptyList());
		c.readFile(map);
		c.readFile(cov);
		assertEquals(a + " 3/4 3/4", summary(c));

		// Relative and CDP-prefixed names in a mapping resolve as the COVERAGE names do.
		String cwd = new File("").getAbsoluteFile().toPath().toRealPath().toString().replace(File.separatorChar, '/');
		Coverage relative = coverage(Collections.emptyList(), Collections.emptyList());
		relative.readFile(write("r.eplcoverage", "MAPPING,1", "lib.cdp/R.mon,2,R.mon,5"));
		relative.readFile(write("rc.eplcoverage", "COVERAGE,1", "CODE,2,1," + dir + "/lib.cdp/R.mon", "EXEC,2,1," + dir + "/lib.cdp/R.mon"));
		assertEquals(cwd + "/R.mon 2/2 2/2", summary(relative));
	}

	@Test void entriesAreMergedOntoSourceFilesByHashOrInCompatibilityModeByName() throws Exception {
		String src = write("src/A.mon", "monitor A {}");
		String hash = md5(src);
		Coverage byHash = coverage(Collections.emptyList(), Collections.emptyList(), tmp.resolve("src").toString());
		byHash.readFile(write("h.eplcoverage", "COVERAGE,1",
				"CODE,1,1,/build1/A.mon", "EXEC,1,1,/build1/A.mon", "CODE,-1,-1,/build1/A.mon," + hash,
				"CODE,1,1,/build2/A.mon", "CODE,2,2,/build2/A.mon", "CODE,-1,-1,/build2/A.mon,0123"));
		// Only the entry with the source's hash moves onto it; the other keeps its own path.
		assertEquals("/build2/A.mon 0/2 0/2\n" + dir + "/src/A.mon 1/1 1/1", summary(byHash));
		assertEquals(1, byHash.errors.size());

		Coverage byName = coverage(Collections.emptyList(), Collections.emptyList(), tmp.resolve("src").toString());
		byName.readFile(write("n.eplcoverage", "COVERAGE,1",
				"CODE,1,1,/build1/A.mon", "EXEC,1,1,/build1/A.mon", "CODE,1,1,/build2/A.mon"));
		assertEquals(dir + "/src/A.mon 1/1 1/1", summary(byName));
		assertTrue(byName.dumpCoverageData().endsWith("EXEC,1,1," + dir + "/src/A.mon\n"));
	}
}
