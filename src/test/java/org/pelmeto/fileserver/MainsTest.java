/*
 * Runs three command-line main methods with System.out redirected into a buffer, then checks the
 * captured text for a leading day/hour/minute/second duration line followed by a line holding 1,
 * and for a timing report listing three numbered stages.
 */
package org.pelmeto.fileserver;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.pelmeto.fileserver.util.HelperForWatch;
import org.pelmeto.fileserver.util.JodaTimeUtils;
import org.pelmeto.fileserver.util.StaticAttributeUtils;

/**
 * 命令行main方法
 */
class MainsTest {

	@Test
	void mainsPrintTheirLines() {
		PrintStream console = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			JodaTimeUtils.main(new String[0]);
			StaticAttributeUtils.main(new String[0]);
			HelperForWatch.main(new String[0]);
		} finally {
			// Restoring the console in finally keeps later tests printing to the real console even
			// if one of the mains throws.
			System.setOut(console);
		}
		String printed = out.toString(StandardCharsets.UTF_8);
		// With (?s) the dot also matches line breaks, and matches() needs the whole text to fit,
		// so the duration must be the very first output.
		assertTrue(printed.matches("(?s)\\d+天 \\d+小时 \\d+分钟 \\d+秒\\R1\\R.*"), printed);
		assertTrue(printed.matches("(?s).*\\[TIME WATCH\\] TestWatch\\d+ms: \\[DETAILS\\] 1:\\d+\\.0ms 2:\\d+\\.0ms 3:\\d+\\.0ms.*"), printed);
	}
}
