package com.raldemex;

import com.raldemex.jmon.internal.JMonApplication;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Runs a main class in a child JVM on the tests' class path, as a user runs the programs. */
public class ChildJvm {
	public final int exitCode;
	public final String out;
	public final String err;

	private ChildJvm(int exitCode, String out, String err) {
		this.exitCode = exitCode;
		this.out = out;
		this.err = err;
	}

	/** @param args JVM options, the main class and its arguments. */
	public static ChildJvm run(String stdin, String... args) throws IOException, InterruptedException {
		List<String> command = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path")));
		command.addAll(Arrays.asList(args));
		File err = File.createTempFile("child", ".err");
		try {
			Process p = new ProcessBuilder(command).redirectError(err).start();
			try (OutputStream in = p.getOutputStream()) {
				in.write(stdin.getBytes(StandardCharsets.UTF_8));
			}
			String out = new String(JMonApplication.readAll(p.getInputStream()), StandardCharsets.UTF_8);
			int exitCode = p.waitFor();
			return new ChildJvm(exitCode, out, new String(Files.readAllBytes(err.toPath()), StandardCharsets.UTF_8));
		} finally {
			err.delete();
		}
	}

	/** Standard output's lines. */
	public List<String> lines() {
		return Arrays.asList(out.split("\\R"));
	}
}
