/*
 * Stand-in for the correlator host program, which can't be had here. It does the correlator's
 * part towards CorrelatorLogAppender and no more: it loads the correlator library (the stand-in
 * correlator.c), starts log4j2 with the configuration that -Dlog4j2.configurationFile names,
 * sets the log level to the correlator level number given as the first argument, then logs each
 * line of standard input, "LEVEL category message", at that level and category.
 */
import com.raldemex.correlator.CorrelatorLogAppender;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;

public class CorrelatorHost {
	public static void main(String[] args) throws IOException {
		System.loadLibrary("correlator");
		LogManager.getContext(false);
		CorrelatorLogAppender.setLogLevel(Integer.parseInt(args[0]));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null; ) {
			String[] parts = line.split(" ", 3);
			if (parts.length == 3) LogManager.getLogger(parts[1]).log(Level.toLevel(parts[0]), parts[2]);
		}
	}
}
