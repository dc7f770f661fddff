package com.raldemex.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Readers and writers of text files, in UTF-8 or in the platform's default charset.
 */
public class I18N {

	private I18N() {}

	private static Charset charset(boolean utf8) {
		return utf8 ? StandardCharsets.UTF_8 : Charset.defaultCharset();
	}

	/**
	 * Opens <code>file</code> for reading. A file that starts with a UTF-8 BOM is read as UTF-8,
	 * without the BOM, whatever <code>utf8</code> says; any other file is read as UTF-8 when
	 * <code>utf8</code> is true, else in the platform's default charset.
	 */
	public static Reader createReader(File file, boolean utf8) throws IOException {
		InputStream in = new BufferedInputStream(new FileInputStream(file));
		try {
			in.mark(3);
			byte[] bom = new byte[3];
			int n = 0;
			for (int r; n < 3 && (r = in.read(bom, n, 3 - n)) != -1; ) n += r;
			if (n == 3 && bom[0] == (byte)0xEF && bom[1] == (byte)0xBB && bom[2] == (byte)0xBF) {
				utf8 = true;
			} else {
				in.reset();
			}
			return new InputStreamReader(in, charset(utf8));
		} catch (IOException e) {
			in.close();
			throw e;
		}
	}

	/**
	 * Opens <code>file</code> for writing, replacing it, in UTF-8 when <code>utf8</code> is true,
	 * else in the platform's default charset. No BOM is written.
	 */
	public static Writer createWriter(File file, boolean utf8) throws IOException {
		return new OutputStreamWriter(new FileOutputStream(file), charset(utf8));
	}
}
