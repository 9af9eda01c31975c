/*
 * Points user.home at a temporary folder so the log lands in a known file, checks the line format
 * for text and for an exception, then checks that cleanLogFile deletes the file. The finally block
 * restores user.home for later tests.
 */
package com.belsaria.utilities;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LogUtilityTest {

	@TempDir
	Path home;

	@Test
	void logsLinesAndStackTracesToTheUserFileAndCleansIt() throws Exception {
		String userHome = System.getProperty("user.home");
		System.setProperty("user.home", home.toString());
		try {
			LogUtility logger = new LogUtility("[Test]");
			Path file = home.resolve(".talrarenJavaImporter").resolve("import.log");

			logger.log("first line");
			logger.log(new IllegalStateException("broken"));

			String text = Files.readString(file);
			// The first entry must show both timers at 0.000 seconds; (?s) lets .* span the stack
			// trace lines that follow.
			assertTrue(text.matches("(?s)\\( Delta: +0\\.000 secs - Tot: +0\\.000\\) \\[Test\\] - first line\n.*"), text);
			assertTrue(text.contains("[Test] - java.lang.IllegalStateException: broken\n\tat "), text);
			logger.cleanLogFile();
			assertFalse(Files.exists(file));
		} finally {
			System.setProperty("user.home", userHome);
		}
	}
}
