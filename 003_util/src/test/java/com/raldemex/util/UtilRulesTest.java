package com.raldemex.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UtilRulesTest {
	@TempDir Path tmp;

	private static String readLine(File f, boolean utf8) throws IOException {
		try (BufferedReader r = new BufferedReader(I18N.createReader(f, utf8))) {
			return r.readLine();
		}
	}

	@Test void readerSkipsUtf8BomAndReadsUtf8WhateverTheFlag() throws IOException {
		File bom = tmp.resolve("bom.txt").toFile();
		Files.write(bom.toPath(), "\uFEFFgrüße".getBytes(StandardCharsets.UTF_8));
		assertEquals("grüße", readLine(bom, true));
		assertEquals("grüße", readLine(bom, false));
		File plain = tmp.resolve("plain.txt").toFile();
		Files.write(plain.toPath(), "ab".getBytes(StandardCharsets.UTF_8));
		assertEquals("ab", readLine(plain, true));
		File empty = tmp.resolve("empty.txt").toFile();
		Files.write(empty.toPath(), new byte[0]);
		assertEquals(null, readLine(empty, false));
	}

	@Test void writerWritesUtf8WithoutBom() throws IOException {
		File f = tmp.resolve("out.txt").toFile();
		try (Writer w = I18N.createWriter(f, true)) {
			w.write("é");
		}
		assertEquals("é", new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
	}

	@Test void newLoggersTakeTheLogLevelProperty() {
		assertFalse(Logger.getLogger(Reader.class).debugEnabled());
		System.setProperty(Logger.LOG_LEVEL_PROPERTY, "debug");
		try {
			assertTrue(Logger.getLogger(Writer.class).debugEnabled());
		} finally {
			System.clearProperty(Logger.LOG_LEVEL_PROPERTY);
		}
		Logger quiet = Logger.getLogger();
		quiet.setThreshold("ERROR");
		assertFalse(quiet.warnEnabled());
	}

	@Test void exceptionMessages() {
		assertEquals("boom", ExceptionUtil.getMessageFromException(new IOException("boom")));
		assertEquals("java.io.IOException", ExceptionUtil.getMessageFromException(new IOException()));
		IllegalStateException unchecked = new IllegalStateException();
		assertTrue(ExceptionUtil.propagateException(unchecked) == unchecked);
		IOException checked = new IOException();
		assertTrue(ExceptionUtil.propagateException(checked).getCause() == checked);
	}
}
